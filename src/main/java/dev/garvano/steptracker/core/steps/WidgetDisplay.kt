/*
 * Turns a stored snapshot into widget content. If the snapshot is absent, or was updated on a
 * different local day in zone, the result is Unavailable. Otherwise the week is shifted to today
 * through WeekWindow and each slot is labelled with its short Japanese weekday name. The goal
 * comes from the caller, not the snapshot.
 */
package dev.garvano.steptracker.core.steps

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/**
 * [WidgetSnapshot] をウィジェット描画用の [WidgetContent] に構成する純粋関数。
 */
object WidgetDisplay {

    /**
     * @param snapshot 保存済みのスナップショット（無ければ null）
     * @param goal ウィジェットの表示時点での歩数目標
     * @param now 表示時刻
     */
    @Suppress("ReturnCount")
    fun content(
        snapshot: WidgetSnapshot?,
        goal: Int,
        now: Instant,
        zone: ZoneId,
    ): WidgetContent {
        if (snapshot == null) return WidgetContent.Unavailable
        val today = now.atZone(zone).toLocalDate()
        if (snapshot.updatedAt.atZone(zone).toLocalDate() != today) return WidgetContent.Unavailable

        // Only same-day snapshots reach this point, so the label built below always takes the time
        // form. The date form appears only when updatedLabel is called directly.
        val shifted = WeekWindow.shifted(snapshot.week, snapshot.weekLastDay, snapshot.todaySteps, today)
        val days = shifted.week.indices.map { index ->
            WeekWindow.date(index, shifted.week.size, shifted.lastDay)
                .dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.JAPANESE)
        }
        return WidgetContent.Steps(
            steps = snapshot.todaySteps,
            goal = goal,
            updatedLabel = updatedLabel(snapshot.updatedAt, now, zone),
            week = shifted.week,
            weekLabels = days,
        )
    }

    /** 当日なら時刻（「8:42 更新」）、前日以前なら日付（「7/17 更新」）。 */
    fun updatedLabel(updatedAt: Instant, now: Instant, zone: ZoneId): String {
        val at = updatedAt.atZone(zone)
        return if (at.toLocalDate() == now.atZone(zone).toLocalDate()) {
            timeFormatter.format(at)
        } else {
            dayFormatter.format(at)
        }
    }

    /**
     * H, M and d are not zero-padded, which gives labels such as 8:42 and 7/17.
     */
    private val timeFormatter = DateTimeFormatter.ofPattern("H:mm 更新")
    private val dayFormatter = DateTimeFormatter.ofPattern("M/d 更新")
}
