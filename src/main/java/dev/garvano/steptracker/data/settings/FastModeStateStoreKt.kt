/*
 * Declares the preferences DataStore named fast_mode_state, read through
 * Context.applicationContext by FastModeStateStore.
 */
@file:JvmName("FastModeStateStoreKt")

package dev.garvano.steptracker.data.settings

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.fastModeStateDataStore by preferencesDataStore(name = "fast_mode_state")
