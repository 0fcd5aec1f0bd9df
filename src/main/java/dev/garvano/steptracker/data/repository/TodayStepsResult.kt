/*
 * Today's step reading is either Available, with count, source, partial-day and recording flags
 * plus a timestamp, or Unavailable with a reason.
 */
package dev.garvano.steptracker.data.repository

import java.time.Instant

sealed interface TodayStepsResult {
    data class Available(
        val steps: Int,
        val source: TodayStepsSource,
        val isPartialDay: Boolean,
        val backgroundRecordingActive: Boolean,
        val updatedAt: Instant,
    ) : TodayStepsResult

    data class Unavailable(val reason: StepsUnavailableReason) : TodayStepsResult
}
