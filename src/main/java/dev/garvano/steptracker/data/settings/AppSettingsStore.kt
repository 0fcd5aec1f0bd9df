/*
 * Persists user settings in a Preferences DataStore named app_settings. Each setting is a Flow
 * mapped from the same data and written by a suspend setter through edit. Missing values fall back
 * to defaults, and the goal is clamped both when written and when read, so an out-of-range stored
 * value still comes out within bounds.
 */
package dev.garvano.steptracker.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dev.garvano.steptracker.core.steps.DistanceUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate keeps a single DataStore per process for this name, and it is always reached
 * through the application context.
 */
private val Context.appSettingsPreferences: DataStore<Preferences> by preferencesDataStore(name = "app_settings")

/**
 * Stores user-editable application settings, separated from sensor/runtime state.
 */
class AppSettingsStore(context: Context) {
    private val dataStore: DataStore<Preferences> =
        context.applicationContext.appSettingsPreferences

    // Emits null until a theme is saved; this store applies no default theme.
    val themeName: Flow<String?> = dataStore.data.map { it[Keys.themeName] }

    /** Configured daily goal; missing value in preferences maps to [DEFAULT_GOAL_STEPS]. */
    val goalSteps: Flow<Int> = dataStore.data.map { preferences ->
        preferences[Keys.goalSteps]
            ?.let { clampGoal(it) }
            ?: DEFAULT_GOAL_STEPS
    }

    // Stays false until dismissActivityHint writes true, and nothing here clears it again.
    val activityHintDismissed: Flow<Boolean> =
        dataStore.data.map { it[Keys.activityHintDismissed] ?: false }

    /** Distance display unit, resolved from the stored name by [DistanceUnit.fromName]. */
    val distanceUnit: Flow<DistanceUnit> = dataStore.data.map { preferences ->
        DistanceUnit.fromName(preferences[Keys.distanceUnit])
    }

    suspend fun setThemeName(name: String) {
        dataStore.edit { it[Keys.themeName] = name }
    }

    /**
     * Persists daily goal, coerced to [MIN_GOAL_STEPS]..[MAX_GOAL_STEPS].
     */
    suspend fun setGoalSteps(value: Int) {
        dataStore.edit { prefs -> prefs[Keys.goalSteps] = clampGoal(value) }
    }

    suspend fun dismissActivityHint() {
        dataStore.edit { it[Keys.activityHintDismissed] = true }
    }

    suspend fun setDistanceUnit(unit: DistanceUnit) {
        // Stores the enum name, which distanceUnit turns back into a value through fromName.
        dataStore.edit { it[Keys.distanceUnit] = unit.name }
    }

    private object Keys {
        val themeName = stringPreferencesKey("theme_name")
        /**
         * Renaming any key string would leave values saved under the old name unread.
         */
        val goalSteps = intPreferencesKey("goal_steps")
        val activityHintDismissed = booleanPreferencesKey("activity_hint_dismissed")
        val distanceUnit = stringPreferencesKey("distance_unit")
    }

    companion object {
        const val DEFAULT_GOAL_STEPS = 8_000
        const val MIN_GOAL_STEPS = 1_000
        const val MAX_GOAL_STEPS = 50_000
        const val GOAL_STEP = 1_000

        /**
         * Example: 500 becomes 1000, 60000 becomes 50000, and 12000 stays unchanged.
         */
        fun clampGoal(value: Int): Int = value.coerceIn(MIN_GOAL_STEPS, MAX_GOAL_STEPS)
    }
}
