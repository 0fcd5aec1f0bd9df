package dev.garvano.steptracker.core.weight

import kotlin.math.abs

/**
 * Effect of walking extra steps per day: the daily energy cost, its monthly
 * fat equivalent, and the resulting shift of the equilibrium weight.
 */
object WeightStepChange {
    data class Result(
        val kcalPerDay: Double,
        val monthFatGrams: Double,
        val equilibriumShiftKg: Double,
    )

    fun compute(
        coefficients: WeightDynamics.Coefficients,
        weightKg: Double,
        currentSteps: Double,
        extraSteps: Double,
    ): Result {
        /**
         * Negative extraSteps yields a negative cost, and the monthly fat figure takes its
         * magnitude.
         */
        val perDayCost = coefficients.gamma * extraSteps * weightKg
        val intakeNow = WeightDynamics.planIntake(coefficients, weightKg, currentSteps)
        /**
         * Removing more steps than are currently walked clamps to zero steps.
         */
        val stepsAfter = maxOf(currentSteps + extraSteps, 0.0)
        val targetNow = coefficients.d(stepsAfter)
        return Result(
            kcalPerDay = perDayCost,
            monthFatGrams = WeightStatistics.fatGrams(abs(perDayCost) * 30),
            equilibriumShiftKg = intakeNow / targetNow - weightKg,
        )
    }
}
