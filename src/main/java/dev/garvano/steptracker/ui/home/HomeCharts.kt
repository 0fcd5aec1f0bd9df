/*
 * Draws three step-count cards for the home screen: a 24-hour chart, a seven-day bar chart and a
 * calendar heatmap. Each card composable works out its summary text and axis scale from its input
 * lists, then hands drawing to a private DrawScope function or to HeatCell. Both Canvas charts
 * call drawStepAxis first, which draws the grid and returns the left edge of the plot. valueY and
 * barCenterX then turn step counts and hour indexes into pixels. Days or hours with null steps are
 * drawn differently from zero: a gray mark or pale cell rather than nothing or an outlined cell.
 */
package dev.garvano.steptracker.ui.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.garvano.steptracker.core.steps.DailySteps
import dev.garvano.steptracker.core.steps.HourlySteps
import dev.garvano.steptracker.core.steps.StepAxis
import dev.garvano.steptracker.ui.MainichiTheme
import dev.garvano.steptracker.ui.components.AppCard
import java.text.NumberFormat
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.util.Locale

/** 軸ラベル列の固定幅。 */
private val axisLabelWidth = 30.dp

/** 数値を 1,000 区切りで表示する。 */
private fun formatSteps(value: Number): String = NumberFormat.getIntegerInstance(Locale.JAPAN).format(value)

/** [value] に対応する y 座標(`top`=上端が最大値、`bottom`=下端が 0)。 */
private fun DrawScope.valueY(
    top: Float,
    bottom: Float,
    scale: StepAxis.Scale,
    value: Long,
): Float = bottom - (bottom - top) * value.toFloat() / scale.upper.toFloat()

/** 時間帯バー(index 0..23)の中心 x。チャート下端の時刻ラベルもこれでそろえる。 */
private fun DrawScope.barCenterX(
    plotLeft: Float,
    slot: Float,
    index: Float,
): Float = plotLeft + slot * (index + 0.5f)

/**
 * 目盛り付き `Y` 軸を描き、子チャートのプロット領域の左端 x を返す。
 *
 * - 目盛り行は実線。
 * - 目盛り値は左側にだけ表示する。
 */
private fun DrawScope.drawStepAxis(
    scale: StepAxis.Scale,
    measurer: TextMeasurer,
    theme: MainichiTheme,
    top: Float,
    bottom: Float,
): Float {
    // The label column width is used twice: grid lines start at it, and it is returned as the
    // plot's left edge. Tick labels are right-aligned 4dp to its left.
    val labelWidthPx = axisLabelWidth.toPx()
    val labelStyle = TextStyle(color = theme.textSecondary, fontSize = 10.sp)
    for (tick in scale.ticks) {
        // Uses the same mapping as valueY, so tick 0 sits on bottom and tick scale.upper sits on
        // top. Example: top 6, bottom 112, upper 10000, tick 5000 gives y = 112 - 106 * 0.5 = 59.
        val y = bottom - (bottom - top) * tick.toFloat() / scale.upper.toFloat()
        drawLine(
            color = theme.border,
            start = Offset(labelWidthPx, y),
            end = Offset(size.width, y),
            strokeWidth = 1.dp.toPx(),
        )
        // Each label is centred vertically on its grid line by subtracting half of the measured
        // height.
        val result = measurer.measure(StepAxis.label(tick), labelStyle)
        drawText(
            result,
            topLeft = Offset(
                x = labelWidthPx - result.size.width - 4.dp.toPx(),
                y = y - result.size.height / 2f,
            ),
        )
    }
    // Callers use this x as plotLeft, so bars and curves never overlap the label column.
    return labelWidthPx
}

/** 点線の水平線(目標線・平均線)。 */
private fun DrawScope.drawDashedRule(
    y: Float,
    left: Float,
    color: Color,
) {
    // A 3dp dash followed by a 3dp gap, from left to the canvas's right edge, with the same 1dp
    // width as the grid.
    val intervals = floatArrayOf(3.dp.toPx(), 3.dp.toPx())
    drawLine(
        color = color,
        start = Offset(left, y),
        end = Offset(size.width, y),
        strokeWidth = 1.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(intervals, 0f),
    )
}

/**
 * The width to the right of the axis is split into 24 equal slots, one per hour. Example: canvas
 * width 810px and plotLeft 90px give slot = 30px, and hour 9 is centred at 90 + 30 * 9.5 = 375.
 */
private fun DrawScope.drawHourlyChart(
    scale: StepAxis.Scale,
    measurer: TextMeasurer,
    theme: MainichiTheme,
    isToday: Boolean,
    currentHour: Int,
    goal: Int,
    expanded: Boolean,
    stepsByHour: Map<Int, Int?>,
    cumulative: List<Pair<Int, Long>>,
) {
    val topPad = 6.dp.toPx()
    val topY = topPad
    // The bottom 18dp is kept clear for the hour labels drawn below bottomY.
    val bottomY = size.height - 18.dp.toPx()
    val plotLeft = drawStepAxis(scale, measurer, theme, topY, bottomY)
    val slot = (size.width - plotLeft) / 24f
    val barWidth = 6.dp.toPx()

    // まだ来ていない時間帯を薄く塗って「経過時間」を示す(今日だけ)。
    if (isToday && currentHour < 23) {
        // Shades from the slot after the current hour to the right edge. Example: currentHour 9
        // starts at plotLeft + 10 * slot and spans 14 slots. The caller passes 23 for past days,
        // and the condition skips that case, so nothing is shaded.
        drawRect(
            color = theme.border.copy(alpha = 0.45f),
            topLeft = Offset(plotLeft + (currentHour + 1) * slot, topY),
            size = Size((23 - currentHour) * slot, bottomY - topY),
        )
    }
    // 目標線(累計タブのみ)。
    if (expanded && goal > 0) {
        // In cumulative mode the caller's axis includes the goal, so this line stays inside the
        // plot.
        val goalY = valueY(topY, bottomY, scale, goal.toLong())
        drawDashedRule(
            y = goalY,
            left = plotLeft,
            color = theme.achieved.copy(alpha = 0.7f),
        )
    }
    if (!expanded) {
        // 時間帯別。歩数のある時間は角丸バー、欠測は灰色の短い線。
        val dot = 2.dp.toPx()
        for (hour in 0..23) {
            val cx = barCenterX(plotLeft, slot, hour.toFloat())
            val barX = cx - barWidth / 2f
            // Gives null both for hours missing from the map and for hours whose value is null;
            // the two look the same here.
            val steps = stepsByHour[hour]
            when {
                // A missing hour gets a gray baseline mark only up to the current hour. Later
                // hours stay blank under the shading.
                steps == null ->
                    if (hour <= currentHour) {
                        drawLine(
                            color = theme.textSecondary.copy(alpha = 0.6f),
                            start = Offset(barX, bottomY - dot),
                            end = Offset(barX + barWidth, bottomY - dot),
                            strokeWidth = dot,
                            cap = StrokeCap.Round,
                        )
                    }
                // Hours with zero steps match no branch and draw nothing.
                steps > 0 -> {
                    val barTop = valueY(topY, bottomY, scale, steps.toLong())
                    drawRoundRect(
                        color = theme.accentStart,
                        topLeft = Offset(barX, barTop),
                        size = Size(barWidth, bottomY - barTop),
                        cornerRadius = CornerRadius(3.dp.toPx()),
                    )
                }
            }
        }
    } else if (cumulative.isNotEmpty()) {
        // 累計タブ。グラデーション塗り + 線。
        val line = Path()
        val area = Path()
        // cumulative holds one (hour, running total) pair per hour from 0, so x only increases and
        // the path is a left-to-right polyline.
        cumulative.forEachIndexed { index, (hour, total) ->
            val x = barCenterX(plotLeft, slot, hour.toFloat())
            val y = valueY(topY, bottomY, scale, total)
            if (index == 0) {
                line.moveTo(x, y)
                // The fill path begins on the baseline under the first point, then rises to it, so
                // its left side is vertical.
                area.moveTo(x, bottomY)
                area.lineTo(x, y)
            } else {
                line.lineTo(x, y)
                area.lineTo(x, y)
            }
        }
        // Drops back to the baseline under the last point. The fill therefore ends at currentHour
        // and does not reach the right edge.
        area.lineTo(
            x = barCenterX(plotLeft, slot, cumulative.last().first.toFloat()),
            y = bottomY,
        )
        area.close()
        // The gradient runs over the full plot height, so its opacity depends on pixel height, not
        // on the curve's top.
        drawPath(
            path = area,
            brush = Brush.verticalGradient(
                colors = listOf(
                    theme.accentStart.copy(alpha = 0.45f),
                    theme.accentStart.copy(alpha = 0.02f),
                ),
                startY = topY,
                endY = bottomY,
            ),
        )
        // The line is stroked after the fill so it draws on top of the gradient's edge.
        drawPath(line, color = theme.accentStart, style = Stroke(2.5f.dp.toPx(), cap = StrokeCap.Round))
    }
    // 下に 0 時/6 時/12 時/18 時の時刻ラベル。
    val timeStyle = TextStyle(color = theme.textSecondary, fontSize = 11.sp)
    // Each label is centred on its hour's bar centre by subtracting half of the measured width.
    for (hour in listOf(0, 6, 12, 18)) {
        val result = measurer.measure("${hour}時", timeStyle)
        drawText(
            result,
            topLeft = Offset(
                x = barCenterX(plotLeft, slot, hour.toFloat()) - result.size.width / 2f,
                y = bottomY + 3.dp.toPx(),
            ),
        )
    }
}

/**
 * 時間帯チャートのカード。「時間帯別 / 累計」タブで 24h の見せ方を切り替える
 * (既定は `時間帯別`)。
 *
 * @param title タブ行の左に出す見出し。null なら見出しを出さない。
 */
@Composable
fun HourlyStepsCard(
    hours: List<HourlySteps>,
    goal: Int,
    date: LocalDate,
    theme: MainichiTheme,
    title: String? = "今日の推移",
) {
    // false shows the per-hour bars and true shows the cumulative curve. rememberSaveable keeps
    // the choice across recreation.
    var expanded by rememberSaveable { mutableStateOf(false) }
    val isToday = date == LocalDate.now()
    // Past dates use 23, so cumulative covers the whole day and no hours are shaded.
    val currentHour = if (isToday) LocalTime.now().hour else 23
    // If the list repeats an hour, associate keeps the last entry.
    val stepsByHour = hours.associate { it.hour to it.steps }
    // 現在時刻までの累計。チャートとサマリの両方がこれを使う。
    val cumulative = run {
        // Null steps add 0 to the running total. Example: 7→300, 8→null, 9→1200 gives (7,300),
        // (8,300), (9,1500).
        var total = 0L
        (0..currentHour).map { hour ->
            total += stepsByHour[hour] ?: 0
            hour to total
        }
    }

    // 1 行サマリ。スクリーンリーダーはチャートの説明としてもここを読む。
    val summary = when {
        // maxByOrNull returns the first hour with the highest count. Hours with zero or null steps
        // are filtered out first, so an empty result falls through to the 'no record' text.
        !expanded -> hours
            .filter { (it.steps ?: 0) > 0 }
            .maxByOrNull { it.steps!! }
            ?.let { "${it.hour} 時が最多 ${formatSteps(it.steps!!)} 歩" }
            ?: if (isToday) "今日はまだ歩数が記録されていません" else "この日の歩数は記録されていません"
        else -> {
            // The last running total is the day's total up to currentHour, or 0 if there is no
            // entry.
            val total = cumulative.lastOrNull()?.second ?: 0L
            // The first hour whose running total reaches the goal. takeIf stops a goal of 0 from
            // matching hour 0. Example: with goal 1000 and the totals above, reachedAt is 9.
            val reachedAt = cumulative.firstOrNull { it.second >= goal }?.first?.takeIf { goal > 0 }
            when {
                reachedAt != null -> "${reachedAt} 時に目標を達成しました"
                total > 0 -> {
                    // This branch runs when the goal was not reached, or when goal ≤ 0. A goal ≤ 0
                    // makes remaining ≤ 0 and shows the achieved text.
                    val remaining = goal - total
                    if (remaining > 0) "目標まであと ${formatSteps(remaining)} 歩" else "目標を達成しました"
                }
                isToday -> "今日はまだ歩数が記録されていません"
                else -> "この日の歩数は記録されていません"
            }
        }
    }

    // The cumulative scale covers the larger of the top running total and the goal, so the goal
    // line fits. Bar mode scales only to the largest single hour.
    val axis = if (expanded) {
        StepAxis.scale(maxOf(cumulative.maxOfOrNull { it.second } ?: 0L, goal.toLong()))
    } else {
        StepAxis.scale(hours.maxOfOrNull { (it.steps ?: 0).toLong() } ?: 0L)
    }
    // Remembered so one measurer is reused across recompositions by both axis and hour labels.
    val measurer = rememberTextMeasurer()

    AppCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            if (title != null) {
                Text(
                    text = title,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
            } else {
                // Keeps the segmented tabs pushed to the right when there is no title.
                Spacer(Modifier.weight(1f))
            }
            SingleChoiceSegmentedButtonRow(Modifier.width(170.dp)) {
                SegmentedButton(
                    selected = !expanded,
                    onClick = { expanded = false },
                    shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
                    label = { Text("時間帯別") },
                )
                SegmentedButton(
                    selected = expanded,
                    onClick = { expanded = true },
                    shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
                    label = { Text("累計") },
                )
            }
        }

        // Screen readers hear the mode prefix followed by the same summary shown below the chart.
        val chartDescription = (if (expanded) "累計歩数の推移。" else "時間帯別の歩数。") + summary
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(130.dp)
                .semantics { contentDescription = chartDescription },
        ) {
            drawHourlyChart(
                scale = axis,
                measurer = measurer,
                theme = theme,
                isToday = isToday,
                currentHour = currentHour,
                goal = goal,
                expanded = expanded,
                stepsByHour = stepsByHour,
                cumulative = cumulative,
            )
        }
        Text(summary, fontSize = 13.sp, color = theme.textSecondary)
    }
}

/**
 * ホームの「直近 7 日」カード。
 *
 * 縦軸を持つ週次バー。目標線と週の平均線を点線で重ねる。達成日のバーは `achieved`、それ以外は
 * テーマの `accentStart` で、今日のバーだけ濃く描く。棒をタップするとその日を [onSelectDay] に渡す。
 */
@Composable
fun WeeklyStepsCard(
    week: List<DailySteps>,
    goal: Int,
    theme: MainichiTheme,
    onSelectDay: (LocalDate) -> Unit,
) {
    // Null days are dropped, so the average and the achieved count use only recorded days.
    // Example: [8000, null, 6000, 0] gives recorded 3 and average 14000 / 3 = 4666 by integer
    // division.
    val stepsList = week.mapNotNull { it.steps }
    val recorded = stepsList.size
    val average = if (recorded == 0) 0 else stepsList.sum() / recorded
    // Counts recorded days at or above the goal. It stays 0 when goal is 0 or less.
    val reached = if (goal > 0) stepsList.count { it >= goal } else 0
    val description =
        "1 日平均 ${formatSteps(average)} 歩 ・ 目標達成 $reached 日 ・ 棒をタップすると詳細"
    // The axis must cover both the highest day and the goal so neither goes off the plot.
    val axis = StepAxis.scale(maxOf((stepsList.maxOrNull() ?: 0).toLong(), goal.toLong()))
    val measurer = rememberTextMeasurer()
    // Read at composition and compared with each day's date to pick the bar's opacity and the bold
    // weekday label.
    val today = LocalDate.now()

    AppCard(title = "直近 7 日") {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp)
                .semantics {
                    contentDescription = "直近 7 日間の歩数。$description"
                }
                .pointerInput(week) {
                    // pointerInput is keyed on week, so the handler restarts with the new list
                    // whenever week changes.
                    detectTapGestures { offset ->
                        // 描画と同じ列幅で、タップ位置から日を求める。
                        val plotLeft = axisLabelWidth.toPx()
                        if (week.isEmpty() || offset.x < plotLeft) return@detectTapGestures
                        // Example: width 900px, plotLeft 90px and 7 days give slot ≈ 115.7. A tap
                        // at x = 400 gives 310 / 115.7 ≈ 2.68, which is index 2. getOrNull returns
                        // null for an index past the last day.
                        val slot = (size.width - plotLeft) / week.size
                        week.getOrNull(((offset.x - plotLeft) / slot).toInt())?.let { onSelectDay(it.date) }
                    }
                },
        ) {
            drawWeeklyChart(
                week = week,
                goal = goal,
                average = average,
                scale = axis,
                measurer = measurer,
                theme = theme,
                today = today,
            )
        }
        Text(
            text = description,
            fontSize = 13.sp,
            color = theme.textSecondary,
        )
        // The explanation of the gray mark appears only when at least one day has null steps.
        if (week.any { it.steps == null }) {
            Text(
                text = "短い灰色の印は、読めない日です(0 歩とは区別しています)。",
                fontSize = 12.sp,
                color = theme.textSecondary,
            )
        }
    }
}

/**
 * 直近 7 日のチャート。読めなかった日は短い灰色の線、歩数のある日は角丸バーで描き、
 * 目標線と平均線を点線で重ねる。
 */
private fun DrawScope.drawWeeklyChart(
    week: List<DailySteps>,
    goal: Int,
    average: Int,
    scale: StepAxis.Scale,
    measurer: TextMeasurer,
    theme: MainichiTheme,
    today: LocalDate,
) {
    val topPad = 12.dp.toPx()
    val labelBand = 18.dp.toPx()
    val topY = topPad
    val bottomY = size.height - labelBand

    val plotLeft = drawStepAxis(scale, measurer, theme, topY, bottomY)
    // The axis is drawn even for an empty week. Returning here avoids dividing by zero in slot.
    if (week.isEmpty()) return
    val slot = (size.width - plotLeft) / week.size

    if (goal > 0) {
        val goalY = valueY(topY, bottomY, scale, goal.toLong())
        drawDashedRule(
            y = goalY,
            left = plotLeft,
            color = theme.achieved.copy(alpha = 0.7f),
        )
        // 目標ラベルは線の右端に小さく書く。
        val goalLabel = measurer.measure(
            text = "目標",
            style = TextStyle(color = theme.achieved, fontSize = 10.sp),
        )
        // The label is right-aligned to the canvas edge and sits just above the goal line.
        drawText(
            goalLabel,
            topLeft = Offset(
                x = size.width - goalLabel.size.width,
                y = goalY - goalLabel.size.height,
            ),
        )
    }
    // With no recorded steps the average is 0 and no average line is drawn.
    if (average > 0) {
        drawDashedRule(
            y = valueY(topY, bottomY, scale, average.toLong()),
            left = plotLeft,
            color = theme.textSecondary.copy(alpha = 0.7f),
        )
    }

    val barWidth = 18.dp.toPx()
    val dot = 2.dp.toPx()
    week.forEachIndexed { index, day ->
        val left = plotLeft + index * slot + (slot - barWidth) / 2f
        val isToday = day.date == today
        val steps = day.steps
        // A null day gets a gray baseline mark. A zero day draws no bar, only its weekday label.
        if (steps == null) {
            // 読めなかった日は 0 歩と分けて短い灰色の印だけ。
            drawLine(
                color = theme.textSecondary.copy(alpha = 0.6f),
                start = Offset(left, bottomY - dot),
                end = Offset(left + barWidth, bottomY - dot),
                strokeWidth = dot,
                cap = StrokeCap.Round,
            )
        } else if (steps > 0) {
            // A day counts as achieved only when the goal is positive and the steps reach it. Such
            // bars use the achieved colour instead of accentStart.
            val achieved = goal > 0 && steps >= goal
            val color = if (achieved) theme.achieved else theme.accentStart
            val barTop = valueY(topY, bottomY, scale, steps.toLong())
            // Today's bar is drawn fully opaque and other days at 60% alpha.
            drawRoundRect(
                color = color.copy(alpha = if (isToday) 1f else 0.6f),
                topLeft = Offset(left, barTop),
                size = Size(barWidth, bottomY - barTop),
                cornerRadius = CornerRadius(5.dp.toPx()),
            )
        }
        // 棒の下に曜日を置く(今日は太字)。
        val name = weekdayNarrow(day.date.dayOfWeek)
        val textColor = if (isToday) theme.textPrimary else theme.textSecondary
        val weight = if (isToday) FontWeight.Bold else FontWeight.Normal
        val result = measurer.measure(
            text = name,
            style = TextStyle(color = textColor, fontSize = 11.sp, fontWeight = weight),
        )
        // The weekday label is centred under the bar using the measured text width.
        drawText(
            result,
            topLeft = Offset(
                x = left + barWidth / 2f - result.size.width / 2f,
                y = bottomY + 3.dp.toPx(),
            ),
        )
    }
}

/**
 * 3 か月のヒートマップ。
 * 色の濃さは `当日歩数 / 期間の最大値` で決める。
 * 達成日には角の小さな点で `achieved` を重ね、色だけでなく形でも示す。
 * マスをタップするとその日を [onSelectDay] に渡す。
 */
@Composable
fun HeatmapCard(
    history: List<DailySteps>,
    goal: Int,
    theme: MainichiTheme,
    onSelectDay: (LocalDate) -> Unit,
) {
    // Null days count as 0, and the result is at least 1 so HeatCell's division is defined.
    // Example: an all-zero history gives 1.
    val maxSteps = maxOf(history.maxOfOrNull { it.steps ?: 0 } ?: 1, 1)
    val zeroCount = history.count { it.steps == 0 }
    val nullCount = history.count { it.steps == null }
    // 0 歩の日の数を伝える一文。
    val summary = when {
        // Empty history gives an empty summary, and the text below is then skipped.
        history.isEmpty() -> ""
        // With no zero days but some null days, only the tap hint is shown.
        zeroCount == 0 && nullCount > 0 -> "マスをタップするとその日の詳細が開きます。"
        zeroCount == 0 -> "この期間は毎日歩数が記録されています。マスをタップするとその日の詳細が開きます。"
        else -> "${history.size} 日のうち $zeroCount 日は歩数が 0 でした。枠だけのマスがその日です。" +
            "マスをタップするとその日の詳細が開きます。"
    }
    // 列を 日〜土 に揃える(最初の週の曜日より前を空マスで埋める)。
    val leadingBlanks = history.firstOrNull()?.date?.dayOfWeek?.value?.rem(7) ?: 0
    val cells: List<DailySteps?> = List(leadingBlanks) { null } + history
    // 月が変わる最初の日。そのマスには月を表示する。
    val monthStarts: Set<LocalDate> = buildSet {
        // The first history entry is always marked because lastMonth starts null. After that, each
        // day whose month differs from the previous day's is marked.
        var lastMonth: Int? = null
        for (day in history) {
            val month = day.date.monthValue
            if (lastMonth == null || month != lastMonth) add(day.date)
            lastMonth = month
        }
    }

    AppCard(title = "この 3 か月") {
        // 曜日ヘッダー(7 列固定。マス側の幅と必ず一致させる)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Seven weighted columns with 4dp gaps, the same layout as the week rows, so headers
            // line up with cells.
            for (label in listOf("日", "月", "火", "水", "木", "金", "土")) {
                Text(
                    text = label,
                    fontSize = 10.sp,
                    color = theme.textSecondary,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // 週ごとの行(1 行 7 マス)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The last chunk can hold fewer than 7 cells. getOrNull returns null for the missing
            // slots, which stay as empty boxes.
            for (week in cells.chunked(7)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    for (i in 0 until 7) {
                        val day = week.getOrNull(i)
                        // Every slot gets a fixed-size box, including leading blanks, so columns
                        // keep equal widths.
                        Box(Modifier.weight(1f).height(26.dp), contentAlignment = Alignment.TopStart) {
                            if (day != null) {
                                HeatCell(day, day.date in monthStarts, maxSteps, goal, theme, onSelectDay)
                            }
                        }
                    }
                }
            }
        }
        // 凡例(色だけに頼らない: 0 歩のマスは枠線で表す)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("少", fontSize = 13.sp, color = theme.textSecondary)
            // Uses the same alpha range as the cells, 0.15 to 1.0. Step 0 gives 0.15 and step 4
            // gives 0.15 + 0.85 = 1.0.
            for (step in 0..4) {
                Box(
                    Modifier
                        .size(14.dp)
                        .background(
                            theme.accentStart.copy(alpha = step / 4f * 0.85f + 0.15f),
                            RoundedCornerShape(3.dp),
                        ),
                )
            }
            Text("多", fontSize = 13.sp, color = theme.textSecondary)
            Spacer(Modifier.weight(1f))
            // An outlined swatch for the zero-step cell style, so zero days are told apart by
            // shape and not only by colour.
            Box(Modifier.size(14.dp).border(1.dp, theme.border, RoundedCornerShape(3.dp)))
            Text("0 歩", fontSize = 13.sp, color = theme.textSecondary)
        }
        if (summary.isNotEmpty()) {
            Text(summary, fontSize = 13.sp, color = theme.textSecondary)
        }
        // The note on unreadable days appears only when some day has null steps.
        if (nullCount > 0) {
            Text(
                "薄い灰色のマスは、Health Connect から読めない日です(30 日より前の記録を読む許可が無いとき" +
                    "など)。",
                fontSize = 12.sp,
                color = theme.textSecondary,
            )
        }
    }
}

/**
 * Draws one heatmap day. Null steps get a pale gray fill, zero gets a 1dp outline, and positive
 * counts get accentStart at an alpha scaled by steps / maxSteps. Text turns white above a 0.55
 * fraction, and a small achieved dot marks goal days. Every cell is clickable, null days included.
 * Example: 6000 steps with maxSteps 12000 gives fraction 0.5, alpha 0.15 + 0.425 = 0.575, and
 * secondary-colour text.
 */
@Composable
private fun HeatCell(
    steps: DailySteps,
    isMonthStart: Boolean,
    maxSteps: Int,
    goal: Int,
    theme: MainichiTheme,
    onSelectDay: (LocalDate) -> Unit,
) {
    val raw = steps.steps
    // Null counts as 0 here. Null cells do not use the fraction for colour, but the text colour
    // check uses the same ratio.
    val fraction = (raw ?: 0).toFloat() / maxSteps
    val shape = RoundedCornerShape(5.dp)
    val target = steps.date
    val description =
        "${target.monthValue}月${target.dayOfMonth}日 " +
            when (raw) {
                null -> "読めない日"
                // 0 歩の日と読めない日は言葉でも分ける。
                0 -> "歩数の記録なし"
                else -> "${raw} 歩"
            }
    // Shared by all three styles, so clicks and the spoken description work for every cell.
    val base = Modifier
        .fillMaxWidth()
        .height(26.dp)
        .clickable { onSelectDay(target) }
        .semantics { contentDescription = description }
    val cellModifier = when {
        raw == null -> base
            .background(theme.textSecondary.copy(alpha = 0.12f), shape)
        raw == 0 -> base
            .border(width = 1.dp, color = theme.border, shape = shape)
        else -> base
            .background(theme.accentStart.copy(alpha = 0.15f + 0.85f * fraction), shape)
    }
    Box(modifier = cellModifier, contentAlignment = Alignment.Center) {
        // 月の変わり目セルには `M月`、他は日付を書く。
        // 濃いセル(fraction > 0.55)では文字を白にする。
        Text(
            text = if (isMonthStart) "${target.monthValue}月" else target.dayOfMonth.toString(),
            fontSize = if (isMonthStart) 8.sp else 9.sp,
            fontWeight = if (isMonthStart) FontWeight.Bold else FontWeight.Normal,
            color = when {
                (raw ?: 0).toFloat() / maxSteps > 0.55f -> Color.White
                else -> theme.textSecondary
            },
            maxLines = 1,
        )
        // 達成日は角の点で `achieved` を重ねる(色だけでなく形でも伝える)
        if (raw != null && goal > 0 && raw >= goal) {
            // Placed in the top-right corner with 2dp padding. It is drawn only when steps are
            // recorded, the goal is positive and the goal is reached.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(2.dp)
                    .size(4.dp)
                    .background(theme.achieved, CircleShape),
            )
        }
    }
}

/**
 * Maps each day to the one-character weekday used in the weekly chart's labels, the same
 * characters as the heatmap header.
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
