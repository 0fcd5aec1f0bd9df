package dev.garvano.steptracker.core.history

import java.time.LocalDate

/**
 * 1 行 = 1 単位ぶんの歩数。期間ごとに意味単位が変わる。
 *
 *  - DAY (24-hour view): 1 時間ぶん。`hour = 0..23`。
 *  - WEEK (7 days):      1 日ぶん。
 *  - MONTH (1 暦月):    各日。
 *  - YEAR  (1 年):       各月。
 *
 * @param date この行が属する暦日。
 * @param hour 時間単位の行での時刻（0..23）。それ以外は `null`。
 */
data class HistoryPoint(
    val date: LocalDate,
    /**
     * 歩数。`null` = データなし（「あった 0 歩」と区別して扱うため残す）。`0` は「0 歩の記録」。
     */
    val steps: Long?,
    val hour: Int? = null,
) {
    /**
     * Rejects negative steps and hours outside 0..23 with IllegalArgumentException at
     * construction; null passes both checks.
     */
    init {
        if (steps != null) require(steps >= 0)
        if (hour != null) require(hour in 0..23)
    }
}
