/*
 * Holds one day's step count, where null means no value and negatives are rejected.
 */
package dev.garvano.steptracker.core.steps

import java.time.LocalDate

data class DailySteps(
    val date: LocalDate,
    val steps: Int?,
) {
    init {
        require(steps == null || steps >= 0)
    }
}
