/*
 * Persists a WeightPlanSettings value in the "weight_plan_settings" Preferences DataStore and
 * rebuilds it on demand. load reads one snapshot and maps each key to a field, filling absent keys
 * with defaults. save writes every field in one edit. Calibration dates are stored as epoch-day
 * longs, and both methods share the same Keys names.
 */
package dev.garvano.steptracker.data.settings

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.time.LocalDate
import kotlinx.coroutines.flow.first

/**
 * Local Preferences DataStore for the weight plan/calibration.
 *
 * A missing key/file reads as "no plan" ([WeightPlanSettings]).
 */
class WeightPlanSettingsStore(context: Context) {
    /**
     * Going through applicationContext means that every store instance, whichever Context built
     * it, reaches the same process-wide DataStore for this file.
     */
    private val dataStore = context.applicationContext.weightPlanPreferences

    suspend fun load(): WeightPlanSettings {
        // first() returns the current snapshot and stops collecting, so each load gives a one-off
        // value and later saves show up only on the next call.
        val p = dataStore.data.first()
        // Missing numeric keys read as 0.0, except planHorizonDays, which reads as 182.0.
        return WeightPlanSettings(
            hasPlan = p[Keys.hasPlan] ?: false,
            calibrationStartDate = p[Keys.calibrationStartEpochDay]?.let(LocalDate::ofEpochDay),
            calibrationEndDate = p[Keys.calibrationEndEpochDay]?.let(LocalDate::ofEpochDay),
            calibrationIntakeKcal = p[Keys.calibrationIntakeKcal] ?: 0.0,
            calibrationSteps = p[Keys.calibrationSteps] ?: 0.0,
            calibrationStepsIsManual = p[Keys.calibrationStepsIsManual] ?: false,
            maintenanceKcalPerDay = p[Keys.maintenanceKcalPerDay] ?: 0.0,
            planIntakeKcal = p[Keys.planIntakeKcal] ?: 0.0,
            planSteps = p[Keys.planSteps] ?: 0.0,
            planHorizonDays = p[Keys.planHorizonDays] ?: 182.0,
        )
    }

    suspend fun save(value: WeightPlanSettings) {
        // All writes in this block commit together, so load never sees a plan that is only half
        // saved.
        dataStore.edit { p ->
            p[Keys.hasPlan] = value.hasPlan
            val start = value.calibrationStartDate
            // A null date removes its key instead of storing a sentinel, and load turns the
            // missing key back into null. A non-null date round-trips exactly through toEpochDay
            // and ofEpochDay.
            if (start != null) p[Keys.calibrationStartEpochDay] = start.toEpochDay()
            else p.remove(Keys.calibrationStartEpochDay)
            val end = value.calibrationEndDate
            if (end != null) p[Keys.calibrationEndEpochDay] = end.toEpochDay()
            else p.remove(Keys.calibrationEndEpochDay)
            // Numbers are written even when they are 0.0, so a saved 0.0 and a missing key load as
            // the same value.
            p[Keys.calibrationIntakeKcal] = value.calibrationIntakeKcal
            p[Keys.calibrationSteps] = value.calibrationSteps
            p[Keys.calibrationStepsIsManual] = value.calibrationStepsIsManual
            p[Keys.maintenanceKcalPerDay] = value.maintenanceKcalPerDay
            p[Keys.planIntakeKcal] = value.planIntakeKcal
            p[Keys.planSteps] = value.planSteps
            p[Keys.planHorizonDays] = value.planHorizonDays
        }
    }

    /**
     * These string names are what sits on disk. Renaming one makes the value saved under the old
     * name read back as its default.
     */
    private object Keys {
        val hasPlan = booleanPreferencesKey("has_plan")
        val calibrationStartEpochDay = longPreferencesKey("calibration_start_epoch_day")
        val calibrationEndEpochDay = longPreferencesKey("calibration_end_epoch_day")
        val calibrationIntakeKcal = doublePreferencesKey("calibration_intake_kcal")
        val calibrationSteps = doublePreferencesKey("calibration_steps")
        val calibrationStepsIsManual = booleanPreferencesKey("calibration_steps_is_manual")
        val maintenanceKcalPerDay = doublePreferencesKey("maintenance_kcal_per_day")
        val planIntakeKcal = doublePreferencesKey("plan_intake_kcal")
        val planSteps = doublePreferencesKey("plan_steps")
        val planHorizonDays = doublePreferencesKey("plan_horizon_days")
    }
}

private val Context.weightPlanPreferences by preferencesDataStore(name = "weight_plan_settings")
