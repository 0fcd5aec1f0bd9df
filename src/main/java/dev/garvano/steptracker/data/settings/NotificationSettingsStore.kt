/*
 * Keeps the step tracker's notification preferences and reminder bookkeeping in a Preferences
 * DataStore reached through the application context. The settings flow turns the stored values
 * into NotificationSettings and supplies defaults for keys that were never written, and load takes
 * one snapshot of that flow. Each setter edits a single key. The last-notified goal day and the
 * two pending reminder times are read once from the current data rather than observed. All keys
 * are declared in Keys, so reads and writes always share the same names.
 */
package dev.garvano.steptracker.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import dev.garvano.steptracker.core.reminder.ReminderRule
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class NotificationSettingsStore(context: Context) {
    /**
     * Using applicationContext means the store never holds on to a shorter-lived Context that a
     * caller may pass in.
     */
    private val dataStore: DataStore<Preferences> = context.applicationContext.notificationPreferences

    /**
     * Missing keys fall back to goal notifications on, both reminders off and a weight reminder
     * time of 7 * 60 = 420. The rules string is passed to ReminderRule.decode as null until
     * setReminderRules has run once.
     */
    val settings: Flow<NotificationSettings> = dataStore.data.map { preferences ->
        NotificationSettings(
            goalEnabled = preferences[Keys.goalEnabled] ?: true,
            reminderEnabled = preferences[Keys.reminderEnabled] ?: false,
            reminderRules = ReminderRule.decode(preferences[Keys.reminderRules]),
            weightReminderEnabled = preferences[Keys.weightReminderEnabled] ?: false,
            weightReminderMinutes = preferences[Keys.weightReminderMinutes] ?: (7 * 60),
        )
    }

    /**
     * Suspends until the DataStore emits, then returns that single snapshot without staying
     * subscribed.
     */
    suspend fun load(): NotificationSettings {
        return settings.first()
    }

    /**
     * Returns the Preferences snapshot after the edit, which holds every stored key and not just
     * this one.
     */
    suspend fun setGoalEnabled(value: Boolean): Preferences {
        return dataStore.edit { preferences ->
            preferences[Keys.goalEnabled] = value
        }
    }

    suspend fun setReminderEnabled(value: Boolean): Preferences {
        return dataStore.edit { preferences ->
            preferences[Keys.reminderEnabled] = value
        }
    }

    suspend fun setReminderRules(rules: List<ReminderRule>): Preferences {
        return dataStore.edit { preferences ->
            preferences[Keys.reminderRules] = ReminderRule.encode(rules)
        }
    }

    suspend fun setWeightReminderEnabled(value: Boolean): Preferences {
        return dataStore.edit { preferences ->
            preferences[Keys.weightReminderEnabled] = value
        }
    }

    suspend fun setWeightReminderMinutes(value: Int): Preferences {
        return dataStore.edit { preferences ->
            preferences[Keys.weightReminderMinutes] = value
        }
    }

    /**
     * The day is stored as a Long epoch-day count, and ofEpochDay turns it back into a LocalDate.
     * Returns null if no goal notification day has been recorded.
     */
    suspend fun lastGoalNotifiedDay(): LocalDate? {
        return dataStore.data.first()[Keys.lastGoalNotifiedDay]?.let(LocalDate::ofEpochDay)
    }

    suspend fun setLastGoalNotifiedDay(day: LocalDate): Preferences {
        return dataStore.edit { preferences ->
            preferences[Keys.lastGoalNotifiedDay] = day.toEpochDay()
        }
    }

    suspend fun pendingStepReminderAt(): LocalDateTime? = readTime(Keys.pendingStepReminderAt)

    suspend fun pendingWeightReminderAt(): LocalDateTime? = readTime(Keys.pendingWeightReminderAt)

    /**
     * Unlike the other setters, these return Unit rather than the edited Preferences.
     */
    suspend fun setPendingStepReminderAt(value: LocalDateTime?) = writeTime(Keys.pendingStepReminderAt, value)

    suspend fun setPendingWeightReminderAt(value: LocalDateTime?) = writeTime(Keys.pendingWeightReminderAt, value)

    // Unparseable stored values are treated as absent.
    private suspend fun readTime(key: Preferences.Key<String>): LocalDateTime? {
        val raw = dataStore.data.first()[key] ?: return null
        // Values are written with LocalDateTime.toString in ISO form, which parse reads back
        // exactly.
        return runCatching { LocalDateTime.parse(raw) }.getOrNull()
    }

    // A null value clears the stored time.
    private suspend fun writeTime(key: Preferences.Key<String>, value: LocalDateTime?) {
        dataStore.edit { preferences ->
            if (value != null) preferences[key] = value.toString() else preferences.remove(key)
        }
    }

    /**
     * These strings are the names written to storage. Renaming one makes earlier stored values
     * unreachable, so reads would fall back to the defaults.
     */
    private object Keys {
        val goalEnabled = booleanPreferencesKey("goal_enabled")
        val reminderEnabled = booleanPreferencesKey("reminder_enabled")
        val reminderRules = stringPreferencesKey("reminder_rules")
        val weightReminderEnabled = booleanPreferencesKey("weight_reminder_enabled")
        val weightReminderMinutes = intPreferencesKey("weight_reminder_minutes")
        val lastGoalNotifiedDay = longPreferencesKey("last_goal_notified_day")
        val pendingStepReminderAt = stringPreferencesKey("pending_step_reminder_at")
        val pendingWeightReminderAt = stringPreferencesKey("pending_weight_reminder_at")
    }
}
