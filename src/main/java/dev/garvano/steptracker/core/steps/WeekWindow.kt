/*
 * Keeps a fixed-length list of daily steps aligned to today. shifted moves the window forward by
 * the days elapsed since lastDay, and date maps an index back to its calendar day using the
 * lastDay that shifted returns.
 */
package dev.garvano.steptracker.core.steps

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * ウィジェットの週窓。保存した窓末尾の日付（lastDay）と当日の差分だけ窓をずらし、
 * 間の歩数が分からない日は [Shifted.week] に null として補う。
 */
object WeekWindow {

    data class Shifted(val week: List<Int?>, val lastDay: LocalDate)

    @Suppress("ReturnCount")
    fun shifted(
        week: List<Int?>,
        lastDay: LocalDate?,
        todaySteps: Int,
        today: LocalDate,
    ): Shifted {
        if (week.isEmpty()) return Shifted(emptyList(), today)
        /**
         * With no lastDay, or a gap of zero or less (same day or clock moved back), only the last
         * slot is replaced with today's steps.
         */
        if (lastDay == null) return Shifted(week.dropLast(1) + todaySteps, today)

        val gap = ChronoUnit.DAYS.between(lastDay, today)
        if (gap <= 0) return Shifted(week.dropLast(1) + todaySteps, today)

        /**
         * Example: size 7 and a gap of 3 add two nulls plus today, and takeLast keeps 7. The
         * padding is capped at the size, so a long gap leaves only nulls before today.
         */
        val filledDays = (gap - 1).toInt()
        val appended = week + List(minOf(filledDays, week.size)) { null } + todaySteps
        return Shifted(appended.takeLast(week.size), today)
    }

    /** [Shifted.week] の [index] に対応する暦日（末尾が当日）。 */
    fun date(index: Int, count: Int, lastDay: LocalDate): LocalDate = lastDay.minusDays((count - 1 - index).toLong())
}
