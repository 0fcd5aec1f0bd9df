package dev.garvano.steptracker.core.steps

import java.time.LocalDate

/**
 * 1日平均の予想やプラン集計で使う日付窓の境界。
 */
object StepAverageDays {
    /** 予想の1日平均を取る窓の集計開始日（含む）。 */
    fun forecastStart(today: LocalDate, days: Int): LocalDate = today.minusDays(days.toLong())
    /** プランの集計終了日（含まず）。今日を超えない。 */
    fun planEndExclusive(end: LocalDate, today: LocalDate): LocalDate =
        minOf(end.plusDays(1), today)
    /** 予想の1日平均を取る窓の集計終了日（含まず）。当日は集計に混ぜない。 */
    fun forecastEndExclusive(today: LocalDate): LocalDate = today
}
