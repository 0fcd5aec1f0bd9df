/*
 * Decides one history row's goal status as a pure function. Day views, non-positive goals, missing
 * steps and future dates give NOT_JUDGED. Each period then picks a target and a current flag,
 * which are compared with the row's steps.
 */
package dev.garvano.steptracker.core.history

import java.time.LocalDateTime
import java.time.YearMonth
import kotlin.math.max

/**
 * 1 行ぶんの目標達成状況を判定する。
 *
 * 純関数として切り出し、時刻は引数で受け取る。
 *
 * @param periodTotal その行が属する期間の合計歩数。Week / Month では 0 以下なら記録なしと判定する
 *                    （Year では使わない）。
 * @param now いま。現在の 1 日 / 期間（達成中 / 継続中）を出すための基準。
 *            週 / 月は [java.time.LocalDate]、年は [YearMonth] として比べる。
 */
fun goalStatus(
    point: HistoryPoint,
    period: HistoryPeriod,
    goal: Int,
    periodTotal: Long,
    now: LocalDateTime,
): GoalStatus {
    if (period == HistoryPeriod.DAY) return GoalStatus.NOT_JUDGED
    if (goal <= 0) return GoalStatus.NOT_JUDGED

    val total = point.steps ?: return GoalStatus.NOT_JUDGED
    if (point.date.isAfter(now.toLocalDate())) return GoalStatus.NOT_JUDGED

    val today = now.toLocalDate()

    // 目標: 週 / 月は goal そのもの、年は goal × その月の日数（当月は今日までの日数）。
    val (target, isCurrent) = when (period) {
        // Never reached after the earlier DAY check; it makes the when exhaustive.
        HistoryPeriod.DAY -> return GoalStatus.NOT_JUDGED
        HistoryPeriod.WEEK, HistoryPeriod.MONTH -> {
            // Week and month test the whole period's total, not the row, so a zero-step day inside
            // an active week is still judged.
            if (periodTotal <= 0) return GoalStatus.NO_RECORD
            goal.toLong() to (point.date == today)
        }
        HistoryPeriod.YEAR -> {
            if (total <= 0) return GoalStatus.NO_RECORD
            val month = YearMonth.from(point.date)
            // 「現在の期間」＝いま属している年月かどうか。先月も「今年」なので年だけでは判定できない。
            val isCurrent = month == YearMonth.from(today)
            // 当月の目標は経過日数ぶんだけ（1 日目は goal×1 で開始、上限は月日数）。
            // 当月は今日まで、それ以外の過去の月はその月の日数だけ目標とする。
            val days = if (isCurrent) today.dayOfMonth else month.lengthOfMonth()
            (goal.toLong() * max(days, 1)) to isCurrent
        }
    }

    val reached = total >= target
    return when {
        // Current rows never become ACHIEVED or NOT_ACHIEVED, so they stay out of the success
        // ratio.
        isCurrent && reached -> GoalStatus.ACHIEVING_NOW
        isCurrent -> GoalStatus.BEHIND_NOW
        reached -> GoalStatus.ACHIEVED
        else -> GoalStatus.NOT_ACHIEVED
    }
}
