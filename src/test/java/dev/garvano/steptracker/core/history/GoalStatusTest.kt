/*
 * Checks how goalStatus grades one history row against the daily step goal, using the view period,
 * the period's total and a fixed current time. The status helper wraps each case in a HistoryPoint
 * and supplies a default goal and period total, so each assertion changes one input. Week and
 * month rows are judged per day and year rows per month. Rows in the past are kept apart from the
 * current day or month, which get in-progress statuses.
 */
package dev.garvano.steptracker.core.history

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class GoalStatusTest {
    /**
     * Noon on a Wednesday in the middle of the month, so today and the current month stay fixed;
     * the year test depends on today being day 15.
     */
    private val now = LocalDate.of(2024, 5, 15).atTime(12, 0)

    /**
     * periodTotal defaults to 1, so a zero-step row counts as a miss rather than as no record;
     * passing 0 shows the difference.
     */
    private fun status(date: LocalDate, steps: Long?, period: HistoryPeriod, goal: Int = 8_000, periodTotal: Long = 1) =
        goalStatus(HistoryPoint(date, steps), period, goal, periodTotal, now)

    @Test
    fun weekAndMonthRowsAgainstTheDailyGoal() {
        val today = now.toLocalDate()
        val yesterday = today.minusDays(1)
        assertEquals(GoalStatus.ACHIEVED, status(yesterday, 8_000, HistoryPeriod.WEEK))
        assertEquals(GoalStatus.NOT_ACHIEVED, status(yesterday, 7_999, HistoryPeriod.MONTH))
        assertEquals(GoalStatus.NOT_ACHIEVED, status(yesterday, 0, HistoryPeriod.WEEK))
        // A zero-step day reads as NO_RECORD only when the whole period's total is also zero.
        assertEquals(GoalStatus.NO_RECORD, status(yesterday, 0, HistoryPeriod.WEEK, periodTotal = 0))
        assertEquals(GoalStatus.ACHIEVING_NOW, status(today, 8_000, HistoryPeriod.WEEK))
        assertEquals(GoalStatus.BEHIND_NOW, status(today, 100, HistoryPeriod.WEEK))
        // Not judged: the day view, no goal, no data, a future row.
        assertEquals(GoalStatus.NOT_JUDGED, status(yesterday, 9_000, HistoryPeriod.DAY))
        assertEquals(GoalStatus.NOT_JUDGED, status(yesterday, 9_000, HistoryPeriod.WEEK, goal = 0))
        assertEquals(GoalStatus.NOT_JUDGED, status(yesterday, null, HistoryPeriod.WEEK))
        assertEquals(GoalStatus.NOT_JUDGED, status(today.plusDays(1), 9_000, HistoryPeriod.WEEK))
    }

    @Test
    fun yearRowsAgainstTheGoalTimesTheMonthsDays() {
        val april = LocalDate.of(2024, 4, 1)
        // April has 30 days, so its target is 30 × 8,000 = 240,000; one step less is a miss.
        assertEquals(GoalStatus.ACHIEVED, status(april, 240_000, HistoryPeriod.YEAR))
        assertEquals(GoalStatus.NOT_ACHIEVED, status(april, 239_999, HistoryPeriod.YEAR))
        assertEquals(GoalStatus.NO_RECORD, status(april, 0, HistoryPeriod.YEAR))
        // The current month counts only the days up to today (15).
        val may = LocalDate.of(2024, 5, 1)
        // The current month's target is 15 × 8,000 = 120,000, and meeting it gives an in-progress
        // status, not ACHIEVED.
        assertEquals(GoalStatus.ACHIEVING_NOW, status(may, 120_000, HistoryPeriod.YEAR))
        assertEquals(GoalStatus.BEHIND_NOW, status(may, 119_999, HistoryPeriod.YEAR))
        // NO_RECORD rows are left out of the ratio, and an in-progress success still counts as
        // reaching the goal.
        assertEquals(listOf(false, true), listOf(GoalStatus.NO_RECORD.countsInRatio, GoalStatus.ACHIEVING_NOW.isReaching))
    }
}
