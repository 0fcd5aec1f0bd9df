/*
 * Draws a step history as a Compose Canvas bar chart with a separate two-color legend. Points get
 * equal-width slots to the right of a fixed Y-axis gutter. The tap handler repeats the same slot
 * arithmetic as the drawing code, so a tap resolves to the point drawn under it. Drawing runs in a
 * fixed order: tick lines and labels, then the in-progress band, then the dashed goal line, then
 * the bars, then the thinned X labels. Later layers paint over earlier ones. Per-period sizes,
 * label thinning and the future check are small `when` lookups keyed on `HistoryPeriod`.
 */
package dev.garvano.steptracker.ui.history

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.garvano.steptracker.core.history.GoalStatus
import dev.garvano.steptracker.core.history.HistoryPeriod
import dev.garvano.steptracker.core.history.HistoryPoint
import dev.garvano.steptracker.core.history.goalStatus
import dev.garvano.steptracker.core.steps.StepAxis
import dev.garvano.steptracker.ui.MainichiTheme
import java.time.DayOfWeek
import java.time.LocalDateTime

/** Y軸ラベルを描く左の留保幅 */
private val AXIS_WIDTH = 30.dp

/**
 * 期間ごとに粒度を変える推移グラフ。細い丸角バーで歩数を示し、進行中の期間を背の帯で強調し、
 * 目標を点線で示す。
 *
 * バーの色は [goalStatus] の判定から [barColor] で決める。読み上げ説明は [description] として
 * Canvas 自身の `contentDescription` に載せる。棒をタップすると [onTapPoint] に該当の点を渡す。
 */
@Composable
fun HistoryPeriodChart(
    points: List<HistoryPoint>,
    period: HistoryPeriod,
    goal: Int,
    theme: MainichiTheme,
    description: String,
    onTapPoint: (HistoryPoint) -> Unit,
) {
    val measurer = rememberTextMeasurer()
    // The clock is read once per composition; `now` goes to `goalStatus` and its date `today` goes
    // to `isFuture`, so both see the same instant.
    val now = LocalDateTime.now()
    val today = now.toLocalDate()
    // Null steps count as zero in this total, which is handed unchanged to every `goalStatus`
    // call.
    val confirmedTotal = points.sumOf { it.steps ?: 0L }
    val statuses = points.map { goalStatus(it, period, goal, confirmedTotal, now) }
    // 表示スケールは対象期間の最大歩数と goal の大きい方
    val dataMax = points.maxOfOrNull { it.steps ?: 0L } ?: 0L
    // With dataMax 7200 and goal 8000, lineMax becomes 8000, so the goal line stays inside the
    // scaled range.
    val lineMax = if (goal > 0) maxOf(dataMax, goal.toLong()) else dataMax
    val scale = StepAxis.scale(lineMax)
    val (barDp, bandDp) = barAndBandWidth(period)

    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(200.dp)
            // 説明は Canvas 自身に載せる
            .semantics { contentDescription = description }
            .pointerInput(points, period) {
                detectTapGestures { offset ->
                    val axisPx = AXIS_WIDTH.toPx()
                    // Taps in the axis gutter are ignored, and so are taps on an empty list, which
                    // also keeps the division below from dividing by zero.
                    if (points.isEmpty() || offset.x < axisPx) return@detectTapGestures
                    val slot = (size.width - axisPx) / points.size
                    // With a width of 330 px, a 30 px gutter and 7 points, each slot is about 42.9
                    // px; a tap at x = 200 gives 170 / 42.9 ≈ 3.97, so index 3. The `coerceIn`
                    // clamps a tap at the far right edge, where the ratio can reach `points.size`.
                    val index = ((offset.x - axisPx) / slot).toInt().coerceIn(0, points.size - 1)
                    onTapPoint(points[index])
                }
            },
    ) {
        val topPad = 6.dp.toPx()
        val bottom = size.height - 18.dp.toPx()
        val axisPx = AXIS_WIDTH.toPx()

        // Y軸の目盛線とラベル
        val axisStyle = TextStyle(color = theme.textSecondary, fontSize = 10.sp)
        for (tick in scale.ticks) {
            // Maps a tick linearly from `bottom` (value 0) up to `topPad` (value `scale.upper`);
            // with bottom 182, topPad 6 and upper 10000, tick 5000 lands at 182 − 176 × 0.5 = 94.
            val y = bottom - (bottom - topPad) * tick / scale.upper
            drawLine(
                color = theme.border,
                start = Offset(axisPx, y),
                end = Offset(size.width, y),
                strokeWidth = 1.dp.toPx(),
            )
            // The label is right-aligned 4 dp left of the gutter edge and vertically centered on
            // its tick line.
            val label = measurer.measure(StepAxis.label(tick), axisStyle)
            drawText(
                textLayoutResult = label,
                topLeft = Offset(
                    x = axisPx - label.size.width - 4.dp.toPx(),
                    y = y - label.size.height / 2f,
                ),
            )
        }

        // Ticks are still drawn for an empty list; the return comes before `slot`, which would
        // otherwise divide by zero.
        if (points.isEmpty()) return@Canvas
        val slot = (size.width - axisPx) / points.size
        fun centerOf(index: Int) = axisPx + slot * (index + 0.5f)
        fun yFor(v: Long) = bottom - (bottom - topPad) * v / scale.upper

        // 進行中の期間を背で示す帯。幅は slot を上限とする
        val currentIndex = statuses.indexOfFirst { it.isInProgress }
        // `indexOfFirst` means only the first in-progress point gets a band, even if several
        // statuses report `isInProgress`.
        if (currentIndex >= 0) {
            // Clamping to the slot keeps the band from spilling into neighbors; for example, 31
            // MONTH points in 300 px give slots of about 9.7 px, which is narrower than 11 dp on
            // most densities.
            val bandPx = minOf(bandDp.toPx(), slot)
            drawRect(
                color = theme.accentStart.copy(alpha = 0.12f),
                topLeft = Offset(centerOf(currentIndex) - bandPx / 2f, topPad),
                size = Size(bandPx, bottom - topPad),
            )
        }

        // 目標の点線。goal<=0 では引かない
        if (goal > 0) {
            drawLine(
                color = theme.achieved.copy(alpha = 0.7f),
                start = Offset(axisPx, yFor(goal.toLong())),
                end = Offset(size.width, yFor(goal.toLong())),
                strokeWidth = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 3.dp.toPx())),
            )
        }

        // バー本体。記録なしの過去期間は短い横線、歩数のある期間は状態色の丸角バー
        val barPx = minOf(barDp.toPx(), slot * 0.8f)
        // Each bar is at most 80% of its slot, which leaves a visible gap between neighboring
        // bars.
        points.forEachIndexed { i, p ->
            val cx = centerOf(i)
            val left = cx - barPx / 2f
            val s = p.steps
            // There are three cases: null steps draw a dash only for past periods, zero steps draw
            // nothing, and positive steps draw a bar.
            if (s == null) {
                // 記録のない過去期間は中立の短い横線（未来期間は何も描かない）
                if (!isFuture(p, period, today)) {
                    // The dash sits 2 dp above the baseline so its rounded caps do not overlap the
                    // X-label area.
                    val y = bottom - 2.dp.toPx()
                    drawLine(
                        color = theme.textSecondary.copy(alpha = 0.6f),
                        start = Offset(left, y),
                        end = Offset(left + barPx, y),
                        strokeWidth = 2.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                }
            } else if (s > 0) {
                val barTop = yFor(s)
                // Bars grow up from the shared baseline, using the same `yFor` mapping as the goal
                // line so the two can be compared.
                val h = bottom - barTop
                val barSize = Size(barPx, h)
                val corner = CornerRadius(4.dp.toPx())
                drawRoundRect(
                    color = barColor(statuses[i], theme),
                    topLeft = Offset(left, barTop),
                    size = barSize,
                    cornerRadius = corner,
                )
            }
        }

        // X軸ラベル（粒度ごとに間引く）
        val labelStyle = TextStyle(color = theme.textSecondary, fontSize = 11.sp)
        // `xLabel` returns null for points that should stay unlabeled, so DAY charts draw no X
        // labels at all.
        points.forEachIndexed { i, p ->
            val text = xLabel(p, period) ?: return@forEachIndexed
            val label = measurer.measure(text, labelStyle)
            drawText(
                textLayoutResult = label,
                topLeft = Offset(centerOf(i) - label.size.width / 2f, bottom + 3.dp.toPx()),
            )
        }
    }
}

/** 達成の有無の凡例 */
@Composable
fun HistoryChartLegend(theme: MainichiTheme) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // These swatches repeat `barColor`'s colors for ACHIEVED and NOT_ACHIEVED, so the legend
        // matches the bars.
        LegendItem(theme.achieved, "目標達成", theme)
        LegendItem(theme.accentStart.copy(alpha = 0.6f), "未達成", theme)
    }
}

@Composable
private fun LegendItem(color: Color, label: String, theme: MainichiTheme) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(12.dp).background(color, RoundedCornerShape(2.dp)),
        )
        Text(label, color = theme.textSecondary, fontSize = 13.sp)
    }
}

/** 達成状態からバーの色を決める */
private fun barColor(status: GoalStatus, theme: MainichiTheme): Color = when (status) {
    // In-progress statuses reuse the colors of their final counterparts; only NO_RECORD and
    // NOT_JUDGED get the full-opacity accent.
    GoalStatus.ACHIEVED, GoalStatus.ACHIEVING_NOW -> theme.achieved
    GoalStatus.NOT_ACHIEVED, GoalStatus.BEHIND_NOW -> theme.accentStart.copy(alpha = 0.6f)
    GoalStatus.NO_RECORD, GoalStatus.NOT_JUDGED -> theme.accentStart
}

/** 期間ごとのバー幅と進行中期間の背帯幅 */
private fun barAndBandWidth(period: HistoryPeriod): Pair<Dp, Dp> = when (period) {
    // Each pair is (bar, band); the band is 6–8 dp wider so it frames the bar. Both widths are
    // later clamped to the slot.
    HistoryPeriod.DAY -> 6.dp to 12.dp
    HistoryPeriod.WEEK -> 18.dp to 26.dp
    HistoryPeriod.MONTH -> 5.dp to 11.dp
    HistoryPeriod.YEAR -> 14.dp to 22.dp
}

/** 点が未来の期間かを判定する（年は月単位で比較） */
private fun isFuture(point: HistoryPoint, period: HistoryPeriod, today: java.time.LocalDate): Boolean {
    val d = point.date
    return when (period) {
        // YEAR points are compared by month, so a point dated later in the current month still
        // counts as not future and gets its no-record dash.
        HistoryPeriod.YEAR -> java.time.YearMonth.from(d).isAfter(java.time.YearMonth.from(today))
        else -> d.isAfter(today)
    }
}

/**
 * 日付からX軸ラベルを出す（粒度ごとに間引き、日は無ラベル）。
 */
private fun xLabel(point: HistoryPoint, period: HistoryPeriod): String? = when (period) {
    HistoryPeriod.DAY -> null
    HistoryPeriod.WEEK -> weekdayNarrow(point.date.dayOfWeek)
    // Only days 1, 8, 15, 22 and 29 get labels.
    HistoryPeriod.MONTH -> point.date.dayOfMonth.takeIf { (it - 1) % 7 == 0 }?.toString()
    // Only odd months (1, 3, 5, 7, 9 and 11) get labels, with the 月 suffix.
    HistoryPeriod.YEAR -> point.date.monthValue.takeIf { it % 2 == 1 }?.let { "${it}月" }
}

/**
 * Maps each weekday to its one-character Japanese name, used for WEEK labels.
 */
private fun weekdayNarrow(day: DayOfWeek): String = when (day) {
    DayOfWeek.MONDAY -> "月"
    DayOfWeek.TUESDAY -> "火"
    DayOfWeek.WEDNESDAY -> "水"
    DayOfWeek.THURSDAY -> "木"
    DayOfWeek.FRIDAY -> "金"
    DayOfWeek.SATURDAY -> "土"
    DayOfWeek.SUNDAY -> "日"
}
