/*
 * Persists the signals that decide when to ask for an app review and lets ReviewPolicy judge them.
 * recordAppOpen counts distinct days opened, markAsked stamps the last prompt time, and
 * markOpenedWriteReview sets a lasting flag. isEligible reads all three together.
 */
package dev.garvano.steptracker.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import dev.garvano.steptracker.core.review.ReviewPolicy
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.flow.first

class ReviewPromptStore(context: Context) {
    /**
     * Built from applicationContext, so the store does not hold on to the Context it was given.
     */
    private val dataStore: DataStore<Preferences> = context.applicationContext.reviewPreferences

    suspend fun recordAppOpen(today: LocalDate = LocalDate.now()) {
        dataStore.edit { preferences ->
            val lastOpenDay = preferences[Keys.lastOpenDay]
            // Only the first open of a day counts. With no stored day, the open always counts.
            // Example: opens on epoch days 100, 100 and 101 give a count of 2.
            if (lastOpenDay == today.toEpochDay()) return@edit
            preferences[Keys.lastOpenDay] = today.toEpochDay()
            preferences[Keys.openDayCount] = (preferences[Keys.openDayCount] ?: 0) + 1
        }
    }

    suspend fun isEligible(now: Instant = Instant.now()): Boolean {
        // Reads one snapshot, so every value comes from the same state. Keys never written fall
        // back to 0, false or null.
        val preferences = dataStore.data.first()
        return ReviewPolicy.isEligible(
            openDayCount = preferences[Keys.openDayCount] ?: 0,
            openedWriteReview = preferences[Keys.openedWriteReview] ?: false,
            lastAskedAt = preferences[Keys.lastAskedAt]?.let(Instant::ofEpochMilli),
            now = now,
        )
    }

    suspend fun markAsked(now: Instant = Instant.now()) {
        dataStore.edit { preferences ->
            preferences[Keys.lastAskedAt] = now.toEpochMilli()
        }
    }

    suspend fun markOpenedWriteReview() {
        dataStore.edit { preferences ->
            preferences[Keys.openedWriteReview] = true
        }
    }

    private object Keys {
        val openDayCount = intPreferencesKey("open_day_count")
        val lastOpenDay = longPreferencesKey("last_open_day")
        /**
         * Kept as epoch milliseconds and turned back into an Instant on read.
         */
        val lastAskedAt = longPreferencesKey("last_asked_at")
        val openedWriteReview = booleanPreferencesKey("opened_write_review")
    }
}
