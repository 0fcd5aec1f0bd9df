/*
 * Holds activity figures, and any of them may be null. Distance counts as estimated for every
 * source except Measured, Stride included.
 */
package dev.garvano.steptracker.core.steps

data class ActivitySummary(
    val distanceMeters: Double?,
    val activeEnergyKcal: Double?,
    val walkingMinutes: Int?,
    val flightsClimbed: Int?,
    val distanceSource: DistanceSource,
    val isEnergyEstimated: Boolean,
    val isStepsUnavailable: Boolean,
) {
    val isDistanceEstimated: Boolean
        get() = !distanceSource.isMeasured
}
