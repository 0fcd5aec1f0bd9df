/*
 * Tests pure step arithmetic: records and streaks over a month of daily counts, a daily summary
 * that falls back to estimates, the steps left to the goal, lifetime milestones, and the chart
 * axis scale and labels. The may helper builds days 1 to 15 of the month with 5,000 steps each and
 * 12,000 today, optionally with one unknown day. The expected totals are derived from that data.
 */
package dev.garvano.steptracker.core.steps

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class StepStatisticsTest {
    private val today = LocalDate.of(2024, 5, 15)

    /** May 1 to today: 5000 a day, 12000 today, with [nullOn] left unknown. */
    private fun may(nullOn: LocalDate? = null) = (0L..14L).map { offset ->
        val date = today.withDayOfMonth(1).plusDays(offset)
        // Unknown days stay null rather than 0, so totals can tell a gap from a day with no
        // walking.
        DailySteps(date, if (date == nullOn) null else if (date == today) 12_000 else 5_000)
    }

    @Test
    fun recordsAndStreak() {
        val records = StepStatistics.records(may(), goal = 5_000, now = today)
        // Every day meets 5,000, so the streak is all 15 days; the week is 6 × 5,000 + 12,000 =
        // 42,000 and the month is 14 × 5,000 + 12,000 = 82,000.
        assertEquals(StepRecords(15, DailySteps(today, 12_000), 42_000L, 82_000L), records)
        // An unknown day inside the month leaves the week total but drops the month total.
        val gap = StepStatistics.records(may(nullOn = today.minusDays(10)), goal = 5_000, now = today)
        assertEquals(42_000L, gap.weekTotal)
        assertNull(gap.monthTotal)
        // The gap ten days back limits the streak to the ten days after it.
        assertEquals(10, gap.currentStreak)
        // An unmet today counts from yesterday; a goal of 0 gives no streak.
        assertEquals(1, StepStatistics.currentStreak(may(), goal = 6_000, now = today))
        assertEquals(0, StepStatistics.currentStreak(may(), goal = 0, now = today))
        val unmetToday = may().dropLast(1) + DailySteps(today, 100)
        // Today's 100 is under the goal, yet the 14 earlier days still count.
        assertEquals(14, StepStatistics.currentStreak(unmetToday, goal = 5_000, now = today))
        // Two entries for the same date are rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            StepStatistics.currentStreak(may() + DailySteps(today, 1), goal = 5_000, now = today)
        }
    }

    @Test
    fun summaryUsesMeasuredValuesOrEstimates() {
        // With no measured distance, distance comes from height: 11,000 steps × 170 cm × 0.0045 =
        // 8,415 m; energy is weight × km × 1.036.
        val estimated = StepStatistics.summary(11_000, null, 0.0, 3.4, heightCm = 170.0, weightKg = 60.0)
        assertEquals(8_415.0, estimated.distanceMeters!!, 1e-9)
        assertEquals(60.0 * 8.415 * 1.036, estimated.activeEnergyKcal!!, 1e-9)
        assertEquals(100, estimated.walkingMinutes)
        // The fractional 3.4 passed fourth comes back as 3 flights.
        assertEquals(3, estimated.flightsClimbed)
        assertEquals(DistanceSource.Estimated, estimated.distanceSource)
        assertEquals(true, estimated.isEnergyEstimated)
        assertEquals(false, estimated.isStepsUnavailable)

        val measured = StepStatistics.summary(11_000, 5_000.0, null, null, heightCm = 170.0, weightKg = 60.0)
        assertEquals(DistanceSource.Measured, measured.distanceSource)
        // The measured 5,000 m replaces the estimate in the energy figure: 60 × 5.0 × 1.036.
        assertEquals(60.0 * 5.0 * 1.036, measured.activeEnergyKcal!!, 1e-9)
        // Without a fourth argument there is no flight count.
        assertNull(measured.flightsClimbed)

        val none = StepStatistics.summary(null, null, null, null, heightCm = 170.0, weightKg = 60.0)
        // With no steps every derived value is null and steps are flagged as unavailable.
        assertEquals(listOf(null, null, null), listOf(none.distanceMeters, none.activeEnergyKcal, none.walkingMinutes))
        assertEquals(true, none.isStepsUnavailable)
    }

    @Test
    fun remainingToGoalAndMilestones() {
        // The second field is 14 for 1,500 steps left and 1 for 100, so even a small remainder
        // gives at least 1.
        assertEquals(StepStatistics.RemainingToGoal(1_500, 14), StepStatistics.remainingToGoal(6_500, 8_000))
        // A negative count is treated as no progress, so the whole goal remains.
        assertEquals(StepStatistics.RemainingToGoal(100, 1), StepStatistics.remainingToGoal(-5, 100))
        // A goal already met, or a zero goal, gives null.
        assertNull(StepStatistics.remainingToGoal(8_000, 8_000))
        assertNull(StepStatistics.remainingToGoal(0, 0))

        // Starting from zero, the first milestone is 100,000; after 100,000 it is 300,000; 10
        // million leads to 20 million, and 23.4 million leads to 30 million.
        assertEquals(100_000L, StepStatistics.nextMilestone(0))
        assertEquals(300_000L, StepStatistics.nextMilestone(100_000))
        assertEquals(20_000_000L, StepStatistics.nextMilestone(10_000_000))
        assertEquals(30_000_000L, StepStatistics.nextMilestone(23_400_000))
    }

    @Test
    fun stepAxisScaleAndLabels() {
        // 9,847 rounds up to 10,000, split into five steps of 2,000; 2,400 gets a top of 2,500 in
        // steps of 500.
        assertEquals(StepAxis.Scale(10_000, listOf(0L, 2_000, 4_000, 6_000, 8_000, 10_000)), StepAxis.scale(9_847))
        assertEquals(8_000L, StepAxis.scale(7_400).upper)
        assertEquals(StepAxis.Scale(2_500, listOf(0L, 500, 1_000, 1_500, 2_000, 2_500)), StepAxis.scale(2_400))
        // Zero falls back to the 10,000 scale.
        assertEquals(StepAxis.scale(10_000), StepAxis.scale(0))
        // Labels change unit at 10,000 and at 1,000 and show at most one decimal; 19,990 gets the
        // same label as 20,000, and 800 stays plain.
        assertEquals(
            listOf("0", "2万", "1.5万", "2万", "3千", "2.5千", "800"),
            listOf(0L, 20_000, 15_000, 19_990, 3_000, 2_500, 800).map(StepAxis::label),
        )
    }
}
