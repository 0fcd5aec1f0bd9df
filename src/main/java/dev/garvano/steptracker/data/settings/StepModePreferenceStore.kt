/*
 * Stores the step mode, and whether the user has picked one, in a Preferences DataStore reached
 * through the application context. load reads one snapshot and turns missing or unknown values
 * into defaults, while save writes both keys in a single edit.
 */
package dev.garvano.steptracker.data.settings

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dev.garvano.steptracker.data.repository.StepMode
import kotlinx.coroutines.flow.first

private val Context.stepModePreferences by preferencesDataStore(name = "step_mode_preferences")

class StepModePreferenceStore(context: Context) {
    private val dataStore = context.applicationContext.stepModePreferences

    suspend fun load(): StepModePreferences {
        val preferences = dataStore.data.first()
        // The stored name is matched against the entry names, so an unknown name, such as one left
        // by a renamed entry, falls back to Fast instead of throwing.
        val mode = preferences[Keys.mode]?.let { value ->
            StepMode.entries.firstOrNull { it.name == value } ?: StepMode.Fast
        } ?: StepMode.Fast
        val didChooseMode = preferences[Keys.didChooseMode] ?: false
        return StepModePreferences(mode = mode, didChooseMode = didChooseMode)
    }

    // A plain save(mode) also marks the mode as chosen.
    suspend fun save(mode: StepMode, didChooseMode: Boolean = true) {
        dataStore.edit { preferences ->
            preferences[Keys.mode] = mode.name
            preferences[Keys.didChooseMode] = didChooseMode
        }
    }

    private object Keys {
        val mode = stringPreferencesKey("mode")
        val didChooseMode = booleanPreferencesKey("did_choose_mode")
    }
}
