package dev.garvano.steptracker.data.settings

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/** Local Preferences DataStore for the weight & energy preferences. */
private val Context.weightSettingsPreferences by preferencesDataStore(name = "weight_settings")
