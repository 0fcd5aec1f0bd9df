/*
 * Persists a fast-mode session as a FastModeState in a preferences DataStore and rebuilds it on
 * demand. load reads one snapshot and returns null unless day, boundary and base steps are all
 * stored; save writes every field in one edit. The recording-start stamp lives outside the state
 * object: save never writes it, so it outlasts saves until clearSession removes it with the
 * session keys.
 */
package dev.garvano.steptracker.data.settings

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import java.time.Instant
import java.time.LocalDate

class FastModeStateStore(
    context: Context,
) {
    private val dataStore = context.applicationContext.fastModeStateDataStore

    suspend fun load(): FastModeState? {
        val preferences = dataStore.data.first()
        // Optional fields fall back in a chain: a missing sensor base takes base steps, and
        // missing last displayed steps take that resolved sensor base, so storing only base 500
        // yields 500 for both; a malformed day string makes LocalDate.parse throw rather than
        // return null.
        val day = preferences[Keys.day]?.let(LocalDate::parse) ?: return null
        val boundaryEpochMillis = preferences[Keys.boundaryEpochMillis] ?: return null
        val baseSteps = preferences[Keys.baseSteps] ?: return null
        val sensorBaseSteps = preferences[Keys.sensorBaseSteps] ?: baseSteps
        val lastDisplayedSteps = preferences[Keys.lastDisplayedSteps] ?: sensorBaseSteps
        return FastModeState(
            day = day,
            boundaryEpochMillis = boundaryEpochMillis,
            baseSteps = baseSteps,
            partialDay = preferences[Keys.partialDay] ?: false,
            sensorBaselineRaw = preferences[Keys.sensorBaselineRaw],
            sensorBaseSteps = sensorBaseSteps,
            lastDisplayedSteps = lastDisplayedSteps,
            backgroundRecordingActive = preferences[Keys.backgroundRecordingActive] ?: false,
        )
    }

    suspend fun save(state: FastModeState) {
        dataStore.edit { preferences ->
            preferences[Keys.day] = state.day.toString()
            preferences[Keys.boundaryEpochMillis] = state.boundaryEpochMillis
            preferences[Keys.baseSteps] = state.baseSteps
            preferences[Keys.partialDay] = state.partialDay
            preferences[Keys.sensorBaseSteps] = state.sensorBaseSteps
            preferences[Keys.lastDisplayedSteps] = state.lastDisplayedSteps
            preferences[Keys.backgroundRecordingActive] = state.backgroundRecordingActive
            val sensorBaselineRaw = state.sensorBaselineRaw
            // Removing the key on null stops load from returning a baseline left over from an
            // earlier save.
            if (sensorBaselineRaw != null) {
                preferences[Keys.sensorBaselineRaw] = sensorBaselineRaw
            } else {
                preferences.remove(Keys.sensorBaselineRaw)
            }
        }
    }

    /**
     * Also drops the recording-start stamp, so the next markRecordingStartedAtIfAbsent call stores
     * a fresh moment.
     */
    suspend fun clearSession() {
        dataStore.edit { preferences ->
            preferences.remove(Keys.day)
            preferences.remove(Keys.boundaryEpochMillis)
            preferences.remove(Keys.baseSteps)
            preferences.remove(Keys.partialDay)
            preferences.remove(Keys.sensorBaselineRaw)
            preferences.remove(Keys.sensorBaseSteps)
            preferences.remove(Keys.lastDisplayedSteps)
            preferences.remove(Keys.backgroundRecordingActive)
            preferences.remove(Keys.recordingStartedAt)
        }
    }

    /**
     * The stored moment recording started, or null if none has been stored.
     */
    suspend fun recordingStartedAt(): Instant? =
        dataStore.data.first()[Keys.recordingStartedAt]?.let(Instant::ofEpochMilli)

    /**
     * Stamps [now] as the recording-start moment only when none exists yet and
     * returns the stored value.
     */
    suspend fun markRecordingStartedAtIfAbsent(now: Instant): Instant {
        // The read and conditional write share one edit transaction, so the first caller's now is
        // kept and every later call returns it; edit hands back the updated preferences, from
        // which the stored value is read.
        val stored = dataStore.edit { preferences ->
            preferences[Keys.recordingStartedAt]
                ?: now.toEpochMilli().also { preferences[Keys.recordingStartedAt] = it }
        }[Keys.recordingStartedAt]
        // The fallback to now only applies if the key is absent after the edit.
        return Instant.ofEpochMilli(stored ?: now.toEpochMilli())
    }

    /**
     * These key names are the persisted format; renaming one leaves the old value unread and load
     * treats the field as missing.
     */
    private object Keys {
        val day = stringPreferencesKey("day")
        val boundaryEpochMillis = longPreferencesKey("boundary_epoch_millis")
        val baseSteps = longPreferencesKey("base_steps")
        val partialDay = booleanPreferencesKey("partial_day")
        val sensorBaselineRaw = longPreferencesKey("sensor_baseline_raw")
        val sensorBaseSteps = longPreferencesKey("sensor_base_steps")
        val lastDisplayedSteps = longPreferencesKey("last_displayed_steps")
        val backgroundRecordingActive = booleanPreferencesKey("background_recording_active")
        val recordingStartedAt = longPreferencesKey("recording_started_at")
    }
}
