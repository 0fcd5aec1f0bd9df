package dev.garvano.steptracker.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore per process for the "app_settings" file.
 */
private val Context.appSettingsPreferences: DataStore<Preferences> by preferencesDataStore(name = "app_settings")
