/*
 * Holds the weight screen's state as one immutable value, with a default for every field. Two
 * derived properties pass the chosen energy weight source, the latest entry and the settings
 * weight to EnergyWeight, so the weight used for energy figures is recomputed from those three
 * fields.
 */
package dev.garvano.steptracker.ui.weight

import dev.garvano.steptracker.core.weight.EnergyWeight
import dev.garvano.steptracker.core.weight.EnergyWeightSource
import dev.garvano.steptracker.core.weight.WeightEntry
import dev.garvano.steptracker.core.weight.WeightForecast
import dev.garvano.steptracker.core.weight.WeightPoint

/**
 * Being a data class, a change is made with copy, which keeps every other field as it was.
 */
data class WeightUiState(
    val initialized: Boolean = false,
    val entries: List<WeightEntry> = emptyList(),
    val averages: List<WeightPoint> = emptyList(),
    val latest: WeightEntry? = null,
    val weekOverWeekDeltaKg: Double? = null,
    val bmi: Double? = null,
    val forecast: WeightForecast.Outcome? = null,
    val averageSteps: Double = 8000.0,
    val averageStepDays: Int = 0,
    val averageStepsComplete: Boolean = false,
    val strideMeters: Double = 0.7,
    val healthConnectAvailable: Boolean = false,
    val healthConnectReadGranted: Boolean = false,
    val healthConnectWriteGranted: Boolean = false,
    val healthConnectHistoryAvailable: Boolean = false,
    val healthConnectHistoryGranted: Boolean = false,
    val writeToHealthConnect: Boolean = true,
    val showsForecast: Boolean = true,
    val heightCm: Double = 165.0,
    val settingWeightKg: Double = 60.0,
    val energyWeightSource: EnergyWeightSource = EnergyWeightSource.LATEST_RECORD,
    val bodyMetricsEntered: Boolean = false,
    val weightGoalKg: Double = 0.0,
    val promptDismissed: Boolean = false,
    val forecastHintDismissed: Boolean = false,
    val isRefreshingHealthConnect: Boolean = false,
    val permissionRequest: WeightPermissionRequest = WeightPermissionRequest.None,
    val notice: String? = null
) {
    /**
     * This is a getter, not a constructor property, so it is recomputed on each read and takes no
     * part in equals, hashCode or copy.
     */
    val effectiveWeightKg: Double
        get() = EnergyWeight.effectiveKg(energyWeightSource, latest, settingWeightKg)

    /**
     * This reads the same source and latest entry as effectiveWeightKg, so the two stay in step
     * after any copy.
     */
    val isUsingRecordedWeight: Boolean
        get() = EnergyWeight.isUsingRecorded(energyWeightSource, latest)
}
