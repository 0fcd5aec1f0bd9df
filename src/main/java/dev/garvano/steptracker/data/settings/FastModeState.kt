/*
 * Holds one day's step-tracking snapshot: its boundary, base counts, sensor baseline and recording
 * flag.
 */
package dev.garvano.steptracker.data.settings

import java.time.LocalDate

data class FastModeState(
    val day: LocalDate,
    val boundaryEpochMillis: Long,
    val baseSteps: Long,
    val partialDay: Boolean,
    val sensorBaselineRaw: Long?,
    val sensorBaseSteps: Long,
    val lastDisplayedSteps: Long,
    val backgroundRecordingActive: Boolean,
)
