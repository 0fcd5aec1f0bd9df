/*
 * Gathers what the step UI shows into one value: the chosen mode and whether a choice was made,
 * availability and grant flags for activity recognition, Health Connect and recording, today's
 * total, hours and activity, recent and history days, saved and all-time figures, refresh state, a
 * pending permission request and a notice.
 */
package dev.garvano.steptracker.ui.steps

import dev.garvano.steptracker.core.steps.DailySteps
import dev.garvano.steptracker.core.steps.HourlySteps
import dev.garvano.steptracker.data.healthconnect.HealthConnectAvailability
import dev.garvano.steptracker.data.healthconnect.HealthConnectStepDataSource
import dev.garvano.steptracker.data.recording.RecordingAvailability
import dev.garvano.steptracker.data.repository.DailyStepsArchive
import dev.garvano.steptracker.data.repository.StepMode
import dev.garvano.steptracker.data.repository.TodayStepsResult

/**
 * All fields are read-only and defaulted, so the no-argument instance means nothing is known yet:
 * not initialized, Fast mode, no grants, both sources Unavailable, no readings and empty lists;
 * changes come through copy(), and equality compares every field.
 */
data class Gate3StepUiState(
    val initialized: Boolean = false,
    val mode: StepMode = StepMode.Fast,
    val didChooseMode: Boolean = false,
    val fastModeSupported: Boolean = true,
    val activityRecognitionGranted: Boolean = false,
    val healthConnectAvailability: HealthConnectAvailability = HealthConnectAvailability.Unavailable,
    val healthConnectStepsGranted: Boolean = false,
    val recordingAvailability: RecordingAvailability = RecordingAvailability.Unavailable,
    val today: TodayStepsResult? = null,
    val todayHours: List<HourlySteps> = emptyList(),
    val recentDays: List<DailySteps> = emptyList(),
    val historyDays: List<DailySteps> = emptyList(),
    val activityPermissionsGranted: Set<String> = emptySet(),
    val backgroundReadAvailable: Boolean = false,
    val backgroundReadGranted: Boolean = false,
    val todayActivity: HealthConnectStepDataSource.ActivityReading? = null,
    val allTime: HealthConnectStepDataSource.AllTimeSteps? = null,
    val savedSteps: DailyStepsArchive.Summary? = null,
    val history: Gate3HistoryUiState = Gate3HistoryUiState(),
    val isRefreshing: Boolean = false,
    val permissionRequest: StepPermissionRequest = StepPermissionRequest.None,
    val notice: String? = null,
)
