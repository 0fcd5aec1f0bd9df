/*
 * Maps a history period to a half-open date window and label for the weight chart; callers test
 * dates with contains.
 */
package dev.garvano.steptracker.ui.weight

import dev.garvano.steptracker.core.history.HistoryPeriod
import java.time.LocalDate

/** DAY と WEEK は直近 30 日のローリング表示になる。 */
data class WeightDisplayRange(
    val start: LocalDate,
    val end: LocalDate, // 排他的
    val label: String,
) {
    /**
     * Start is inclusive and end exclusive, so a date equal to end falls outside.
     */
    fun contains(date: LocalDate): Boolean = !date.isBefore(start) && date.isBefore(end)

    companion object {
        fun of(period: HistoryPeriod, anchor: LocalDate, today: LocalDate): WeightDisplayRange = when (period) {
            HistoryPeriod.DAY, HistoryPeriod.WEEK -> {
                // End is tomorrow so today is included; the 30 days end today regardless of
                // anchor.
                val end = today.plusDays(1L)
                WeightDisplayRange(end.minusDays(30L), end, "直近 30 日")
            }
            HistoryPeriod.MONTH -> {
                val firstOfMonth = anchor.withDayOfMonth(1)
                // Covers the anchor's month and the one before: an anchor in March spans 1
                // February up to 1 April.
                val start = firstOfMonth.minusMonths(1L)
                val end = firstOfMonth.plusMonths(1L)
                WeightDisplayRange(start, end, "${start.monthValue}\u301c${anchor.monthValue} 月")
            }
            HistoryPeriod.YEAR -> {
                val start = LocalDate.of(anchor.year, 1, 1)
                WeightDisplayRange(start, LocalDate.of(anchor.year + 1, 1, 1), "${anchor.year} 年")
            }
        }
    }
}
