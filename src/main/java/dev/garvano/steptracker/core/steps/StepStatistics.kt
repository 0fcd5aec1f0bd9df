/*
 * Computes step statistics from a daily history: the current streak, records and period totals,
 * estimates of walking time, distance and energy, the shortfall to a goal, and the next milestone.
 * records builds a date map with byDay, which rejects duplicate dates, and reuses that map for the
 * week and month totals. summary uses a measured distance or energy only when it is positive.
 * Otherwise it falls back to step-based estimates, and energy is derived from whichever distance
 * was chosen.
 */
package dev.garvano.steptracker.core.steps

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.ceil
import kotlin.math.floor

/**
 * 連続達成日数の算出では、当日が [goal] に達していれば当日から含め、未達なら昨日から数える。
 */
object StepStatistics {
    /**
     * 歩数の累積マイルストーン。これらを超えた後は [nextMilestone] が
     * 10,000,000 歩ごとに補う。
     */
    val stepMilestones: List<Long> = listOf(
        100_000,
        300_000,
        500_000,
        1_000_000,
        2_000_000,
        3_000_000,
        5_000_000,
        10_000_000,
    )

    /**
     * A goal of zero or less gives 0. Missing or null days count as 0 steps, so any gap ends the
     * streak. Example: goal 8000, today 5000, yesterday 9000, the day before 8000, the day before
     * that missing: counting starts yesterday and gives 2.
     */
    fun currentStreak(history: List<DailySteps>, goal: Int, now: LocalDate): Int {
        if (goal <= 0) return 0
        val byDay = byDay(history)
        var day = now
        if ((byDay[day] ?: 0) < goal) day = day.minusDays(1)
        var streak = 0
        while ((byDay[day] ?: 0) >= goal) {
            streak++
            day = day.minusDays(1)
        }
        return streak
    }

    /**
     * bestDay skips future dates and days with zero or null steps, and is null if none are left.
     * weekTotal covers the seven days ending on now, and monthTotal runs from the first of now's
     * month.
     */
    fun records(history: List<DailySteps>, goal: Int, now: LocalDate): StepRecords {
        val byDay = byDay(history)
        return StepRecords(
            currentStreak = currentStreak(history, goal, now),
            bestDay = history
                .filter { it.date <= now && (it.steps ?: 0) > 0 }
                .maxByOrNull { it.steps ?: 0 },
            weekTotal = recordsTotal(now, byDay, now.minusDays(6)),
            monthTotal = recordsTotal(now, byDay, now.withDayOfMonth(1)),
        )
    }

    /** [start] から [end] までの合計歩数。記録の無い日があれば null。 */
    private fun recordsTotal(
        end: LocalDate,
        byDay: Map<LocalDate, Int?>,
        start: LocalDate,
    ): Long? {
        // The loop includes both ends, so start now minus 6 gives 7 days. A missing date or null
        // steps makes the whole total null through the elvis return.
        val days = ChronoUnit.DAYS.between(start, end)
        var total = 0L
        for (offset in 0..days) {
            total += byDay[start.plusDays(offset)]?.toLong() ?: return null
        }
        return total
    }

    /**
     * Duplicate dates throw IllegalArgumentException instead of being overwritten silently by
     * associate.
     */
    private fun byDay(history: List<DailySteps>): Map<LocalDate, Int?> {
        require(history.map { it.date }.distinct().size == history.size) {
            "One step record per date is required"
        }
        return history.associate { it.date to it.steps }
    }

    /** 歩行速度 110 歩/分に基づく概算値（四捨五入）。 */
    fun estimatedWalkingMinutes(steps: Int): Int = floor(steps / 110.0 + 0.5).toInt()

    /** 身長の 45% を歩幅とした概算値。 */
    fun estimatedDistanceMeters(steps: Int, heightCm: Double): Double =
        steps * (heightCm * 0.45 / 100)

    /** 体重と距離（km）に係数 1.036 を掛けた概算値。 */
    fun estimatedEnergyKcal(distanceMeters: Double, weightKg: Double): Double =
        weightKg * distanceMeters / 1_000 * 1.036

    /** [strideMeters] は歩幅（メートル）。 */
    fun distanceMeters(steps: Int, strideMeters: Double): Double = steps * strideMeters

    /** 目標未達時のみ、不足歩数とその消費のための概算歩行時間を返す。 */
    fun remainingToGoal(steps: Int, goal: Int): RemainingToGoal? = if (goal > 0 && steps < goal) {
        // Negative steps are clamped to 0, so the remainder never exceeds goal. Example: goal
        // 8000, steps 5000 gives 3000 steps and ceil(27.27) = 28 minutes.
        val remainingSteps = goal - steps.coerceAtLeast(0)
        RemainingToGoal(remainingSteps, ceil(remainingSteps / 110.0).toInt())
    } else {
        null
    }

    /** [totalSteps] を初めて超えるマイルストーンを返す。 */
    fun nextMilestone(totalSteps: Long): Long = stepMilestones.firstOrNull { it > totalSteps } ?: run {
        // Past the list, this rounds up to the next multiple strictly above the total: 10,000,000
        // gives 20,000,000 and 23,400,000 gives 30,000,000. Overflow throws ArithmeticException.
        val majorStep = 10_000_000L
        Math.multiplyExact(Math.addExact(totalSteps / majorStep, 1L), majorStep)
    }

    fun summary(
        steps: Int?,
        measuredDistanceMeters: Double?,
        measuredEnergyKcal: Double?,
        measuredFloors: Double?,
        heightCm: Double,
        weightKg: Double,
    ): ActivitySummary {
        // A measured value of zero or less is treated as absent.
        val measuredDistance = measuredDistanceMeters?.takeIf { it > 0.0 }
        val distance = measuredDistance ?: steps?.let {
            StepStatistics.estimatedDistanceMeters(it, heightCm)
        }
        val measuredEnergy = measuredEnergyKcal?.takeIf { it > 0.0 }
        val energy = measuredEnergy ?: distance?.let {
            StepStatistics.estimatedEnergyKcal(it, weightKg)
        }

        // flightsClimbed rounds half up. When there are no steps and no measured distance,
        // distance is null but the source is still reported as Estimated.
        return ActivitySummary(
            distanceMeters = distance,
            activeEnergyKcal = energy,
            walkingMinutes = steps?.let(StepStatistics::estimatedWalkingMinutes),
            flightsClimbed = measuredFloors?.let { floor(it + 0.5).toInt() },
            distanceSource = if (measuredDistance != null) {
                DistanceSource.Measured
            } else {
                DistanceSource.Estimated
            },
            isEnergyEstimated = measuredEnergy == null,
            isStepsUnavailable = steps == null,
        )
    }

    data class RemainingToGoal(val steps: Int, val minutes: Int)
}
