/*
 * Gives every Context a reviewPreferences extension backed by a Preferences DataStore file named
 * review_prompt.
 */
@file:JvmName("ReviewPromptStoreKt")

package dev.garvano.steptracker.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * ReviewPromptStore reaches this through applicationContext.
 */
internal val Context.reviewPreferences: DataStore<Preferences> by preferencesDataStore(
    name = "review_prompt",
)
