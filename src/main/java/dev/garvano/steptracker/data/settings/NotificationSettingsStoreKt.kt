/*
 * Gives every Context a notificationPreferences extension backed by one Preferences DataStore file
 * named notification_settings.
 */
@file:JvmName("NotificationSettingsStoreKt")

package dev.garvano.steptracker.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps a single DataStore for this file and reuses it for each later read.
 */
internal val Context.notificationPreferences: DataStore<Preferences> by preferencesDataStore(
    name = "notification_settings",
)
