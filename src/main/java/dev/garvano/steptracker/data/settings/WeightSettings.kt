package dev.garvano.steptracker.data.settings

import dev.garvano.steptracker.core.weight.EnergyWeightSource

/**
 * Weight & energy display preferences.
 */
data class WeightSettings(
    /** User-facing Health Connect write opt-in. */
    val writeToHealthConnect: Boolean,
    /** Whether the trend forecast is visible. */
    val showsForecast: Boolean,
    /** Body height in cm. */
    val heightCm: Double,
    /** Body weight in kg. */
    val weightKg: Double,
    /** Which weight the calories-burned estimate uses. */
    val energyWeightSource: EnergyWeightSource,
    /** Whether the body metrics have been entered. */
    val bodyMetricsEntered: Boolean,
    /** Stride length in meters. */
    val strideMeters: Double,
    /** Current body-weight goal in kg. */
    val weightGoalKg: Double,
    /** The weight onboarding hint has been dismissed. */
    val promptDismissed: Boolean,
    /** The trend-forecast visibility hint has been dismissed. */
    val forecastHintDismissed: Boolean,
    /** The Health Connect write permission has been declined. */
    val writePermissionDeclined: Boolean,
)
