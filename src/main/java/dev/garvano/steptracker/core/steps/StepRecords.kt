package dev.garvano.steptracker.core.steps

/**
 * StepRecords holds the computed records: the current streak, the best day,
 * and the week and month totals, each of the latter possibly absent.
 */
data class StepRecords(
    val currentStreak: Int,
    val bestDay: DailySteps?,
    val weekTotal: Long?,
    val monthTotal: Long?,
)
