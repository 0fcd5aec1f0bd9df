/*
 * Holds one hour's step count, where the hour must be 0–23 and steps must be null or non-negative.
 */
package dev.garvano.steptracker.core.steps

data class HourlySteps(
    val hour: Int,
    val steps: Int?,
) {
    init {
        require(hour in 0..23)
        require(steps == null || steps >= 0)
    }
}
