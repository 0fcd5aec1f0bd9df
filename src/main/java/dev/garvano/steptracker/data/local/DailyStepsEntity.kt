/*
 * Defines the Room row for one day's step count. The primary key is epochDay, so each day holds at
 * most one row.
 */
package dev.garvano.steptracker.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** アプリが記録した日別歩数。 */
@Entity(tableName = "daily_steps")
data class DailyStepsEntity(
    @PrimaryKey val epochDay: Long,
    val steps: Long,
    val source: String,
    val partial: Boolean,
    val updatedAtEpochMillis: Long,
) {
    /**
     * These are the named source strings used for step rows.
     */
    companion object {
        const val SOURCE_RECORDING = "recording"
        const val SOURCE_FAST_MODE = "fast_mode"
        const val SOURCE_LEFT_FAST_MODE = "left_fast_mode"
    }
}
