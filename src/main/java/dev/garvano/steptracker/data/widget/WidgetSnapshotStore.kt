/*
 * Stores the step widget's snapshot in a Preferences DataStore and reads it back. load returns
 * null unless both today's count and the update time are present, while the week and its last day
 * are optional. saveToday writes only the count and time and leaves any stored week as it is. save
 * writes all four keys in one edit.
 */
package dev.garvano.steptracker.data.widget

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dev.garvano.steptracker.core.steps.WidgetSnapshot
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.flow.first

private val Context.widgetSnapshotPreferences by preferencesDataStore(
    name = "widget_snapshot",
)

class WidgetSnapshotStore(context: Context) {
    private val dataStore = context.applicationContext.widgetSnapshotPreferences

    suspend fun load(): WidgetSnapshot? {
        val prefs = dataStore.data.first()
        // A snapshot needs both of these keys, so a missing value for either one makes load return
        // null.
        val todaySteps = prefs[Keys.todaySteps] ?: return null
        val updatedAt = prefs[Keys.updatedAt]?.let(Instant::ofEpochMilli) ?: return null
        // A stored last day that fails to parse becomes null instead of throwing.
        return WidgetSnapshot(
            todaySteps,
            updatedAt,
            decodeWeek(prefs[Keys.week]),
            prefs[Keys.weekLastDay]?.let { raw ->
                runCatching { LocalDate.parse(raw) }.getOrNull()
            },
        )
    }

    suspend fun saveToday(steps: Int, updatedAt: Instant) {
        dataStore.edit { prefs ->
            prefs[Keys.todaySteps] = steps
            prefs[Keys.updatedAt] = updatedAt.toEpochMilli()
        }
    }

    suspend fun save(
        steps: Int,
        updatedAt: Instant,
        week: List<Int?>,
        lastDay: LocalDate,
    ) {
        dataStore.edit { prefs ->
            prefs[Keys.todaySteps] = steps
            prefs[Keys.updatedAt] = updatedAt.toEpochMilli()
            // Nulls become empty tokens, so [5, null, 7] is stored as "5,,7".
            prefs[Keys.week] = week.joinToString(separator = ",") { value -> value?.toString().orEmpty() }
            prefs[Keys.weekLastDay] = lastDay.toString()
        }
    }

    private fun decodeWeek(raw: String?): List<Int?> {
        // "5,,7" decodes to [5, null, 7]. An empty string decodes to an empty list, so a week
        // holding one null reads back as empty.
        if (raw.isNullOrEmpty()) return emptyList()
        return raw.split(",").map { token -> token.toIntOrNull() }
    }

    private object Keys {
        val todaySteps = intPreferencesKey("today_steps")
        val updatedAt = longPreferencesKey("updated_at")
        val week = stringPreferencesKey("week")
        val weekLastDay = stringPreferencesKey("week_last_day")
    }
}
