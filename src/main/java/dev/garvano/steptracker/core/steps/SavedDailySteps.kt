/*
 * Combines Health Connect data with step totals this app saved locally. Saved days can move the
 * record start earlier, and they fill past days without a Health Connect record, both in day lists
 * and in all-time sums. backfillDays lists the recent past days a caller may fill. Days that
 * Health Connect recorded, and today, keep their Health Connect values in merge and
 * allTimeAddition, so callers must pass the recorded-date set and today to both.
 */
package dev.garvano.steptracker.core.steps

import java.time.LocalDate

/**
 * Health Connect に記録の無い日の歩数を、このアプリがローカル保存した
 * 履歴で補うための純粋ロジック。日付セットと集計だけを扱う。
 */
object SavedDailySteps {
    /** 保存歩数で補完する対象として遡る日数（暦日）。 */
    const val RECORDING_RETENTION_DAYS: Long = 10

    /**
     * Health Connect から得た記録開始日へ、保存歩数の最古日を反映する。
     * 保存歩数が無ければ Health Connect の値をそのまま返す。
     */
    fun recordStart(
        healthConnect: StepRecordStart,
        firstSavedDay: LocalDate?,
    ): StepRecordStart {
        val saved = firstSavedDay ?: return healthConnect
        return when (healthConnect) {
            is StepRecordStart.Since -> StepRecordStart.Since(minOf(healthConnect.date, saved))
            StepRecordStart.NoRecords -> StepRecordStart.Since(saved)
            // Unknown stays Unknown even when saved days exist.
            StepRecordStart.Unknown -> StepRecordStart.Unknown
        }
    }

    /** 全期間の合計に上乗せする保存分の日数と歩数合計。 */
    data class AllTimeAddition(
        val days: Int,
        val steps: Long,
    )

    /**
     * 全期間の合計へ加える保存分の寄与。
     * [saved]（日→歩数）のうち [today] より前で、かつ [recordedDates] に含まれない日だけを計上する。
     */
    fun allTimeAddition(
        saved: Map<LocalDate, Int>,
        recordedDates: Set<LocalDate>,
        today: LocalDate,
    ): AllTimeAddition {
        /**
         * Saved days that Health Connect also recorded are dropped so they are not counted twice,
         * and today is left out as well.
         */
        val rest = saved.filterKeys { it.isBefore(today) && it !in recordedDates }
        return AllTimeAddition(days = rest.size, steps = rest.values.sumOf { it.toLong() })
    }

    /**
     * 日付境界を越えた日の確定合計。最終表示値を下限にし、
     * 既に表示できた総数を減らさない。負の値にはしない。
     */
    fun finishedDayTotal(lastDisplayed: Long, baseSteps: Long, recordedAfterBoundary: Long?): Long =
        maxOf(lastDisplayed, maxOf(baseSteps + (recordedAfterBoundary ?: 0L), 0L))

    /**
     * [today] の [RECORDING_RETENTION_DAYS] 日前と記録開始日の遅い方から、[today] の前日までの日付。
     * 記録開始日が null なら空を返す。取得済みかどうかの判定は呼び出し側に残す。
     */
    fun backfillDays(today: LocalDate, recordingStartedOn: LocalDate?): List<LocalDate> {
        // Example: with the record start nine days ago and a retention of 10 days, earliest is the
        // record start, so the result runs from there to yesterday, nine days in all. The list
        // never holds more than 10 days, and it is empty when the start is today or later.
        val earliest = maxOf(today.minusDays(RECORDING_RETENTION_DAYS), recordingStartedOn ?: return emptyList())
        val out = ArrayList<LocalDate>()
        var day = earliest
        while (day.isBefore(today)) {
            out.add(day)
            day = day.plusDays(1)
        }
        return out
    }

    /**
     * [today] より前で Health Connect に記録の無い日について、[saved] に保存歩数があれば
     * その値で [DailySteps] の歩数を置き換える。HC で記録のある日・今日は触らない。
     * [saved] が空なら入力をそのまま返す。
     */
    fun merge(
        days: List<DailySteps>,
        recordedDates: Set<LocalDate>,
        saved: Map<LocalDate, Int>,
        today: LocalDate,
    ): List<DailySteps> {
        // Returns the same list instance when nothing is saved.
        if (saved.isEmpty()) return days
        return days.map { day ->
            val savedSteps = saved[day.date]
            // Only past days without a Health Connect record take the saved value. The list keeps
            // its order and length.
            if (savedSteps != null && day.date.isBefore(today) && day.date !in recordedDates) {
                day.copy(steps = savedSteps)
            } else {
                day
            }
        }
    }
}
