/*
 * Draws a weight-history chart with an optional forecast overlay, and a card that estimates the
 * effect of walking more or fewer steps. WeightChartCard filters entries to the display range and
 * picks a forecast result: the current one, or one recomputed as of the range start when the range
 * ends on or before today. It sorts that result into a ForecastChartState, builds prediction
 * curves, and derives axis bounds and legend entries from them. It then paints everything on a
 * Canvas through xFor and yFor, with tab-dependent controls below. The step offset is passed in as
 * extraSteps and only changed through onExtraSteps from StepSlider, so the chart and
 * StepChangeCard read the same value.
 */
package dev.garvano.steptracker.ui.weight

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.garvano.steptracker.core.weight.WeightDynamics
import dev.garvano.steptracker.core.weight.WeightForecast
import dev.garvano.steptracker.core.weight.WeightStepChange
import dev.garvano.steptracker.ui.MainichiTheme
import dev.garvano.steptracker.ui.components.AppCard
import dev.garvano.steptracker.ui.explain.ExplainButton
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit.DAYS
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** スライダーで動かす 1 日の歩数の差の範囲と既定値。 */
const val EXTRA_STEPS_MAX = 10_000f
/**
 * The slider range spans 15,000 steps, and StepSlider's 29 inner steps split it into 30 intervals
 * of 500, so both bounds must stay multiples of 500 for the snapping to line up with the stops.
 */
const val EXTRA_STEPS_MIN = -5_000f
/**
 * A multiple of 500, so it sits exactly on a slider stop.
 */
const val EXTRA_STEPS_DEFAULT = 2_000f
/**
 * Rounds to the nearest whole step, then groups digits with Japanese separators, e.g. 8123.6
 * becomes "8,124".
 */
private fun formatSteps(value: Double): String =
    NumberFormat.getIntegerInstance(Locale.JAPAN).format(value.roundToInt())

/**
 * シリーズの色(不透明度を含む)・線の太さ・点線パターン(dp 単位)。
 * The dash FloatArray compares by identity in equals, so styles with equal dash values can still
 * be unequal.
 */
private data class CurveStyle(
    val color: Color,
    val width: Float,
    val dash: FloatArray,
)

/**
 * One legend entry under the chart; mark picks the shape LegendMarkView draws and color fills it.
 */
private data class LegendItem(
    val mark: LegendMark,
    val color: Color,
    val label: String,
    val dash: FloatArray? = null,
)

/**
 * Each value maps to exactly one shape in LegendMarkView, so a new value needs a branch there.
 */
private enum class LegendMark { DOT, LINE, DASH, BAND }

/** 予測グラフの表示状態。 */
private sealed interface ForecastChartState {
    /** 予測を出せる状態にない。 */
    data class NotReady(val asOf: LocalDate?) : ForecastChartState

    /** 予測の ON/OFF スイッチが OFF。 */
    data object TurnedOff : ForecastChartState

    /** 予測グラフを表示する。 */
    data class Drawing(val fits: Boolean, val asOf: LocalDate?) : ForecastChartState
}

/**
 * 予測線のスタイル。歩数を変えた線があるときは、いまの歩数の線を淡い色に落とす。
 * 傾向に合わない予測は薄く、細かい点線にする。
 */
private fun curveStyle(
    theme: MainichiTheme,
    adequate: Boolean,
    isAlternative: Boolean,
    hasAlternative: Boolean,
): CurveStyle {
    // Accent applies to the changed-steps curve, or to the current curve only when no
    // changed-steps curve is shown; with both curves shown, the current one falls back to the
    // secondary text color.
    val accent = isAlternative || !hasAlternative
    // Alpha table: a fitting model gives 1.0 (accent) or 0.55 (muted); a non-fitting model gives
    // 0.4 or 0.3, so a poor fit always reads fainter.
    val color = (if (accent) theme.accentStart else theme.textSecondary).copy(
        alpha = when {
            adequate -> if (accent) 1f else 0.55f
            else -> if (accent) 0.4f else 0.3f
        },
    )
    // Width is in dp and converted to pixels only inside drawCurve.
    val width = if (adequate && accent) 2f else 1.5f
    // On/off dash lengths in dp; drawCurve reads only indices 0 and 1, so every pattern must have
    // at least two elements.
    val dash = if (adequate) {
        floatArrayOf(5f, 4f)
    } else {
        floatArrayOf(3f, 4f)
    }
    return CurveStyle(color, width, dash)
}

/**
 * 体重チャートのカード。実測・7 日平均・記録のない期間・目標線を描き、予測タブでは
 * 予測線と予測の幅、収束体重を重ねる。
 */
@Composable
fun WeightChartCard(
    theme: MainichiTheme,
    state: WeightUiState,
    range: WeightDisplayRange,
    tab: WeightChartTab,
    onTab: (WeightChartTab) -> Unit,
    forecastRange: ForecastRange,
    onForecastRange: (ForecastRange) -> Unit,
    extraSteps: Float,
    onExtraSteps: (Float) -> Unit,
    onShowForecast: () -> Unit,
) {
    // Read from the system clock on every recomposition.
    val today = LocalDate.now()
    val visible = state.entries.filter { range.contains(it.date) }
    val visibleAverages = state.averages.filter { range.contains(it.date) }

    // 過去日を指していれば、その日までの記録で出した「当時の予測」に切り替える。
    val isPast = !range.end.isAfter(today)
    // A range ending today also counts as past, so it shows the forecast as of its first day
    // rather than the live one.
    val asOf = if (isPast) range.start else null
    // Day from which prediction offsets (p.days) are measured on the x axis.
    val chartStart = asOf ?: today

    // 過去日なら当時の予測、そうでなければいまの予測。
    val displayed = remember(state.entries, state.averageSteps, state.strideMeters, asOf, state.forecast) {
        if (asOf != null) {
            // Recomputes from the full entry list but cut off at asOf, so the curve can be
            // compared with the points recorded afterwards.
            WeightForecast.asOf(
                WeightForecast.Input(
                    state.entries,
                    state.averageSteps,
                    state.strideMeters,
                    today,
                ),
                asOf,
            ).result
        } else {
            state.forecast?.result
        }
    }

    // Order matters: a switched-off forecast wins even when a result exists, and a missing result
    // or one with no drawable days becomes NotReady before Drawing is considered.
    val viewState = when {
        !state.showsForecast -> ForecastChartState.TurnedOff
        displayed == null || displayed.drawableDays <= 0 ->
            ForecastChartState.NotReady(asOf)
        else -> ForecastChartState.Drawing(
            fits = displayed.isModelAdequate,
            asOf = asOf,
        )
    }
    // Null unless the state is Drawing, so drawable below is false only for Drawing with a
    // non-fitting model.
    val drawing = (viewState as? ForecastChartState.Drawing)?.fits
    val drawable = drawing != false
    val activeResult = displayed
    // Curves are painted only on the forecast tab, but the lists below are built in every tab.
    val forecastOn = viewState is ForecastChartState.Drawing && tab == WeightChartTab.FORECAST

    // 予測線の長さ。いまなら選んだ予測の期間、過去なら表示範囲の終わりまで。
    val forecastDaySpan = if (isPast) {
        // For a past range, the curve runs from range start to range end, at least one day; a
        // 30-day range gives 30.0.
        maxOf(1.0, DAYS.between(chartStart, range.end).toDouble())
    } else {
        forecastRange.days.toDouble()
    }
    // Built whenever the state is Drawing, regardless of tab, so the axis bounds below include the
    // prediction band and keep the same scale when switching tabs.
    val predictions = if (viewState is ForecastChartState.Drawing && activeResult != null) {
        activeResult.curve(forecastDaySpan)
    } else {
        emptyList()
    }
    // 歩数を変えたときの予測線。変える歩数が 1 歩未満なら重ねない。
    val shows = !isPast && abs(extraSteps) >= 1f
    val extraPredictions = if (shows && viewState is ForecastChartState.Drawing && activeResult != null) {
        // The changed-steps curve always uses the chosen forecast range, and its step count is
        // clamped at zero, e.g. 3,000 average with −5,000 extra uses 0.
        activeResult.curve(forecastRange.days.toDouble(), max(activeResult.steps + extraSteps, 0.0))
    } else {
        emptyList()
    }
    // Uses every entry, not just visible ones, so a gap can be bounded by records just outside the
    // range.
    val gaps = WeightForecast.recordGaps(state.entries, range.start, range.end)
    // 予測が傾向に合っているときだけ収束体重を出す。
    val equilibrium = if (viewState is ForecastChartState.Drawing && drawable && activeResult != null) {
        activeResult.equilibrium?.kg
    } else {
        null
    }
    // Non-positive goals count as unset.
    val goal = state.weightGoalKg?.takeIf { it > 0.0 }

    // 軸の範囲は、実測・目標・予測の幅・収束体重がすべて入るように取る。
    val values = buildList {
        addAll(visible.map { it.kg })
        goal?.let { add(it) }
        for (p in predictions) {
            add(p.lowKg)
            add(p.highKg)
        }
        for (p in extraPredictions) add(p.kg)
        equilibrium?.let { add(it) }
    }
    val minKg: Double
    val maxKg: Double
    // Fallback range keeps maxKg above minKg when nothing contributes a value.
    if (values.isEmpty()) {
        minKg = 40.0
        maxKg = 80.0
    } else {
        val rawMin = values.min()
        val rawMax = values.max()

        // Pads by 20% of the spread, at least 1 kg, which also guarantees a nonzero span for yFor.
        // Example: values 60–70 give pad 2.0 and axis 58–72; values 60–62 give pad 1.0 and axis
        // 59–63.
        val pad = max(1.0, (rawMax - rawMin) * 0.2)
        minKg = rawMin - pad
        maxKg = rawMax + pad
    }

    // The current curve is muted only when a changed-steps curve is actually present.
    val currentStyle = curveStyle(theme, drawable, isAlternative = false, extraPredictions.isNotEmpty())
    val altStyle = curveStyle(theme, drawable, isAlternative = true, hasAlternative = true)

    // The legend stays empty when no records are visible, matching the early return inside the
    // card.
    val legend = buildList {
        if (visible.isNotEmpty()) {
            add(LegendItem(LegendMark.DOT, theme.accentStart.copy(alpha = 0.45f), "実測"))
            add(LegendItem(LegendMark.LINE, theme.accentStart, "7 日平均"))
            if (forecastOn) {
                val label = when {
                    isPast -> "当時の予測"
                    extraPredictions.isNotEmpty() -> "予測: いまの歩数"
                    else -> "予測"
                }
                add(LegendItem(LegendMark.DASH, currentStyle.color, label, currentStyle.dash))
                if (extraPredictions.isNotEmpty()) {
                    add(
                        LegendItem(
                            LegendMark.DASH,
                            altStyle.color,
                            "予測: 変えた歩数",
                            altStyle.dash,
                        ),
                    )
                }
            }
            if (gaps.isNotEmpty()) {
                add(LegendItem(LegendMark.BAND, theme.textSecondary.copy(alpha = 0.18f), "記録なし"))
            }
        }
    }
    // A past range keeps its own label; the live forecast names how far ahead it reaches instead.
    val title = when {
        !forecastOn || visible.isEmpty() -> "体重の記録(${range.label})"
        isPast -> "体重の予測(${range.label})"
        else -> "体重の予測(${forecastRange.label}先まで)"
    }
    // 横軸は表示範囲の始まりから、範囲の終わりと予測線の終わりの遅いほうまで。
    val forecastEnd = chartStart.plusDays(ceil(if (forecastOn) forecastDaySpan else 0.0).toLong())
    val spanEnd = if (range.end.isAfter(forecastEnd)) range.end else forecastEnd
    // At least one day, so xFor never divides by zero.
    val daySpan = maxOf(1L, DAYS.between(range.start, spanEnd)).toDouble()
    val measurer = rememberTextMeasurer()

    AppCard(title = title) {
        // With no visible records, the tabs, canvas and legend are all skipped.
        if (visible.isEmpty()) {
            Text("この期間の記録はありません", color = theme.textSecondary, fontSize = 14.sp)
            return@AppCard
        }

        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            WeightChartTab.entries.forEachIndexed { index, option ->
                SegmentedButton(
                    selected = option == tab,
                    onClick = { onTab(option) },
                    shape = SegmentedButtonDefaults.itemShape(index, WeightChartTab.entries.size),
                ) {
                    Text(
                        text = option.label,
                    )
                }
            }
        }
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)
                .semantics { contentDescription = "体重の推移" },
        ) {
            // bottomPad is the pixel y of the chart baseline, not a padding amount; the 18 dp
            // below it hold the date labels.
            val leftPad = 30.dp.toPx()
            val topPad = 6.dp.toPx()
            val bottomPad = size.height - 18.dp.toPx()
            val chartRight = size.width
            val ticks = listOf(0.5, 1.0, 2.0, 5.0, 10.0, 20.0, 50.0)
            // Picks the smallest step giving at most five intervals, else 100. Example: axis 58–72
            // (span 14) rejects 0.5, 1 and 2 (28, 14 and 7 intervals) and takes 5, drawing 60, 65
            // and 70.
            val tick = ticks.firstOrNull { (maxKg - minKg) / it <= 5 } ?: 100.0
            val axisStyle = TextStyle(color = theme.textSecondary, fontSize = 10.sp)

            // Y: ticks
            var v = kotlin.math.ceil(minKg / tick) * tick
            while (v <= maxKg) {
                val y = yFor(bottomPad, topPad, minKg, maxKg, v)
                drawLine(
                    color = theme.border,
                    start = Offset(leftPad, y),
                    end = Offset(chartRight, y),
                    strokeWidth = 1.dp.toPx(),
                )
                // Only the 0.5 step needs a decimal place.
                val label = measurer.measure(String.format(Locale.US, if (tick < 1.0) "%.1f" else "%.0f", v), axisStyle)
                drawText(
                    label,
                    topLeft = Offset(
                        leftPad - label.size.width - 4.dp.toPx(),
                        y - label.size.height / 2f,
                    ),
                )
                v += tick
            }
            // X: 等間隔の 4 つの日付。
            val xLabelStyle = axisStyle.copy(fontSize = 11.sp)
            // Labels sit at 0, ¼, ½ and ¾ of the span, each rounded to a whole day and
            // left-aligned at its x, so the axis end itself gets no label.
            for (i in 0..3) {
                val day = range.start.plusDays((daySpan * i / 4).roundToInt().toLong())
                val label = measurer.measure(day.format(DateTimeFormatter.ofPattern("M/d")), xLabelStyle)
                val anchor = xFor(leftPad, chartRight, range, daySpan, day)
                drawText(label, topLeft = Offset(anchor, bottomPad + 3.dp.toPx()))
            }

            // Record gaps (no-record bands).
            for (gap in gaps) {
                // Gap dates map with no offset, so each band spans from the gap's start date to
                // its end date.
                val x0 = xFor(leftPad, chartRight, range, daySpan, gap.start)
                val x1 = xFor(leftPad, chartRight, range, daySpan, gap.end)
                drawRect(
                    color = theme.textSecondary.copy(alpha = 0.10f),
                    topLeft = Offset(x0, topPad),
                    size = Size(x1 - x0, bottomPad - topPad),
                )
            }

            for (entry in visible) {
                drawCircle(
                    color = theme.accentStart.copy(alpha = 0.45f),
                    radius = 3.5.dp.toPx(),
                    center = Offset(
                        xFor(leftPad, chartRight, range, daySpan, entry.date),
                        yFor(bottomPad, topPad, minKg, maxKg, entry.kg),
                    ),
                )
            }
            // A path needs at least two points to be drawn.
            if (visibleAverages.size >= 2) {
                val path = Path()
                visibleAverages.forEachIndexed { i, point ->
                    val x = xFor(leftPad, chartRight, range, daySpan, point.date)
                    val y = yFor(bottomPad, topPad, minKg, maxKg, point.kg)
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                drawPath(
                    path = path,
                    color = theme.accentStart,
                    style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round),
                )
            }
            // Prediction shading (confidence) and two lines.
            // 狂った予測のときは前提が合っていないので、自信を持って塗らない。
            if (forecastOn) {
                // Traces highKg forward and lowKg backward, then closes the shape, so the band
                // fills the area between the two edges; it is skipped for non-fitting models.
                if (drawable && predictions.size >= 2) {
                    val band = Path()
                    predictions.forEachIndexed { i, p ->
                        val x = xFor(leftPad, chartRight, range, daySpan, chartStart, p.days)
                        val y = yFor(bottomPad, topPad, minKg, maxKg, p.highKg)
                        if (i == 0) band.moveTo(x, y) else band.lineTo(x, y)
                    }
                    for (p in predictions.asReversed()) {
                        band.lineTo(
                            xFor(leftPad, chartRight, range, daySpan, chartStart, p.days),
                            yFor(bottomPad, topPad, minKg, maxKg, p.lowKg),
                        )
                    }
                    band.close()
                    drawPath(path = band, color = theme.accentStart.copy(alpha = 0.15f))
                }
                // drawCurve returns early for fewer than two points, so an empty changed-steps
                // list draws nothing.
                drawCurve(predictions, currentStyle, chartStart, range, daySpan, leftPad, chartRight, bottomPad, topPad, minKg, maxKg)
                drawCurve(extraPredictions, altStyle, chartStart, range, daySpan, leftPad, chartRight, bottomPad, topPad, minKg, maxKg)
                // 収束体重の高さに横線を引く。
                if (equilibrium != null) {
                    val y = yFor(bottomPad, topPad, minKg, maxKg, equilibrium)
                    val marker = theme.textSecondary.copy(alpha = 0.6f)
                    drawLine(
                        color = marker,
                        start = Offset(leftPad, y),
                        end = Offset(chartRight, y),
                        strokeWidth = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(2.dp.toPx(), 3.dp.toPx()),
                        ),
                    )
                    val label = measurer.measure("収束体重", axisStyle)
                    drawText(
                        label,
                        topLeft = Offset(
                            chartRight - label.size.width,
                            y + 1.dp.toPx(),
                        ),
                    )
                }
            }
            // The goal line is drawn in every tab, with its label above the line at the left edge.
            if (goal != null) {
                val y = yFor(bottomPad, topPad, minKg, maxKg, goal)
                drawLine(
                    color = theme.achieved.copy(alpha = 0.8f),
                    start = Offset(leftPad, y),
                    end = Offset(chartRight, y),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx())),
                )
                val label = measurer.measure("目標", axisStyle.copy(color = theme.achieved))
                drawText(label, topLeft = Offset(leftPad + 2.dp.toPx(), y - label.size.height))
            }
        }

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            for (item in legend) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LegendMarkView(item)
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(item.label, color = theme.textSecondary, fontSize = 13.sp)
                }
            }
        }
        // Appears only on the forecast tab for a non-fitting model, giving the gap to the earlier
        // trend to one decimal.
        if (forecastOn && !drawable && activeResult != null) {
            Note(
                String.format(
                    Locale.JAPAN,
                    "予測の線は参考です。最近の体重が、これまでの傾向から %.1f kg 離れているためです。",
                    activeResult.fitGapKg,
                ),
                theme,
            )
        }
        if (tab == WeightChartTab.FORECAST) {
            when (viewState) {
                is ForecastChartState.Drawing -> {
                    // A past forecast shows only an explanation; the range buttons and slider
                    // apply only to the live forecast.
                    if (viewState.asOf != null) {
                        // 当時の予測では歩数のつまみは出さない。
                        Note(
                            pastDateText(viewState.asOf) +
                                "までの記録で計算した、当時の予測です。" +
                                "線と点のずれが、当時の予測の当たり外れです。",
                            theme,
                        )
                    } else {
                        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                            ForecastRange.entries.forEachIndexed { index, option ->
                                SegmentedButton(
                                    selected = option == forecastRange,
                                    onClick = { onForecastRange(option) },
                                    shape = SegmentedButtonDefaults.itemShape(
                                        index,
                                        ForecastRange.entries.size,
                                    ),
                                ) {
                                    Text(
                                        text = option.label,
                                        fontSize = 12.sp,
                                    )
                                }
                            }
                        }
                        StepSlider(theme, state.averageSteps, extraSteps, onExtraSteps)
                    }
                }
                // The button only reports the request; the state must flip showsForecast for the
                // chart to change.
                ForecastChartState.TurnedOff -> {
                    Text("体重の予測はオフになっています", color = theme.textSecondary, fontSize = 14.sp)
                    OutlinedButton(
                        onClick = onShowForecast,
                    ) { Text(text = "体重の予測を出す") }
                }
                is ForecastChartState.NotReady -> {
                    if (viewState.asOf != null) {
                        Note(
                            pastDateText(viewState.asOf) +
                                "の時点では記録が足りず、予測を出せません。",
                            theme,
                        )
                    } else {
                        // 描けない理由を添える。
                        state.forecast?.let {
                            Note(notDrawableReason(it), theme)
                        }
                        // The slider stays available while the forecast cannot be drawn, so the
                        // step offset can still be changed for StepChangeCard.
                        StepSlider(theme, state.averageSteps, extraSteps, onExtraSteps)
                    }
                }
            }
        }
    }
}

/**
 * Draws one dashed prediction line, offsetting each point by p.days from the given start date and
 * converting style widths from dp at draw time.
 */
private fun DrawScope.drawCurve(
    points: List<WeightForecast.Prediction>,
    style: CurveStyle,
    from: LocalDate,
    range: WeightDisplayRange,
    daySpan: Double,
    left: Float,
    right: Float,
    bottom: Float,
    top: Float,
    minKg: Double,
    maxKg: Double,
) {
    if (points.size < 2) return
    val path = Path()
    points.forEachIndexed { i, p ->
        val x = xFor(left, right, range, daySpan, from, p.days)
        val y = yFor(bottom, top, minKg, maxKg, p.kg)
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    drawPath(
        path = path,
        color = style.color,
        style = Stroke(
            width = style.width.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(
                floatArrayOf(style.dash[0].dp.toPx(), style.dash[1].dp.toPx()),
            ),
        ),
    )
}

/**
 * The DASH mark uses its own fixed 4/3 dp pattern in a 16 dp strip.
 */
@Composable
private fun LegendMarkView(item: LegendItem) {
    when (item.mark) {
        LegendMark.DOT -> Box(
            modifier = Modifier
                .size(7.dp)
                .background(item.color, CircleShape),
        )
        LegendMark.LINE -> Box(
            modifier = Modifier
                .width(16.dp)
                .height(2.5f.dp)
                .background(item.color, RoundedCornerShape(2.dp)),
        )
        LegendMark.DASH -> Canvas(modifier = Modifier.width(16.dp).height(2.dp)) {
            drawLine(
                color = item.color,
                start = Offset(0f, size.height / 2),
                end = Offset(size.width, size.height / 2),
                strokeWidth = 2.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())),
            )
        }
        LegendMark.BAND -> Box(
            modifier = Modifier
                .width(16.dp)
                .height(10.dp)
                .background(item.color, RoundedCornerShape(2.dp)),
        )
    }
}

/** 予測を描けない理由を、チャートの下に添える一文にする。 */
private fun notDrawableReason(outcome: WeightForecast.Outcome): String =
    when (outcome) {
        is WeightForecast.Outcome.Ready ->
            "予測はまだ描けません。予測の幅が広すぎるためです。記録が増えると幅が狭くなり、描けるようになります。"
        is WeightForecast.Outcome.NotEnoughRecords ->
            "予測はまだ描けません。あと ${14 - outcome.have} 件の記録で描けるようになります" +
                "(いま ${outcome.have} 件)。"
        is WeightForecast.Outcome.NoRecentRecord ->
            "予測はまだ描けません。最後の記録から ${outcome.days} 日経っています。" +
                "新しく記録すると描けるようになります。"
        is WeightForecast.Outcome.TooFewInWindow ->
            "予測はまだ描けません。直近 3 か月の記録が ${outcome.have} 件です。" +
                "あと ${3 - outcome.have} 件で描けるようになります。"
        // This branch compares against the single instance instead of a type check; the when is
        // the function's result with no else, so it must cover every Outcome case to compile.
        WeightForecast.Outcome.CannotFit ->
            "予測はまだ描けません。記録の日付が偏っているため、計算できませんでした。"
    }

/**
 * Renders a year-month-day date in Japanese notation.
 */
private fun pastDateText(date: LocalDate): String =
    date.format(DateTimeFormatter.ofPattern("yyyy年M月d日", Locale.JAPAN))

/**
 * 歩数を変えるつまみ。上に変えたあとの歩数、下にいまの歩数からの差を出す。
 */
@Composable
private fun StepSlider(
    theme: MainichiTheme,
    steps: Double,
    extraSteps: Float,
    onExtraSteps: (Float) -> Unit,
) {
    // The displayed target never goes below zero steps, even when the offset exceeds the average.
    val target = max(steps + extraSteps, 0.0)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "歩数を変えると",
                modifier = Modifier.weight(1f),
                color = theme.textSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = formatSteps(target) + " 歩",
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The value snaps to the nearest 500 before it is reported, e.g. a drag to 1,740 gives
        // 3.48, which rounds to 3 and reports 1,500.
        Slider(
            value = extraSteps,
            onValueChange = { onExtraSteps((it / 500f).roundToInt() * 500f) },
            modifier = Modifier.semantics {
                contentDescription =
                    "1 日の歩数 " + formatSteps(target) + " 歩。いまより " + signedSteps(extraSteps)
            },
            valueRange = EXTRA_STEPS_MIN..EXTRA_STEPS_MAX,
            // 500 歩刻み
            steps = 29,
            colors = SliderDefaults.colors(
                thumbColor = theme.accentStart,
                activeTrackColor = theme.accentStart,
            ),
        )
        Note(
            "いまの " + formatSteps(steps) + " 歩から " + signedSteps(extraSteps),
            theme,
        )
    }
}

/** `+2,000 歩` の形のテキスト。 */
private fun signedSteps(extra: Float): String {
    // Zero gets a plus sign; negatives get their minus sign from the number format, e.g. −1500
    // becomes "-1,500 歩".
    val sign = if (extra >= 0) "+" else ""
    val body = NumberFormat.getIntegerInstance(Locale.JAPAN).format(extra.roundToInt())
    return "$sign$body 歩"
}

/**
 * 歩数を変えたときの消費カロリー・脂肪・収束体重の変化をまとめたカード。
 */
@Composable
fun StepChangeCard(
    theme: MainichiTheme,
    state: WeightUiState,
    extraSteps: Float,
    onExplain: () -> Unit,
) {
    // The same weight feeds the calculation and the note at the bottom of the card.
    val weight = state.effectiveWeightKg
    val coeffs = WeightDynamics.Coefficients.fromStride(state.strideMeters)
    // The result supplies the per-day kcal, monthly fat grams and convergence shift shown below.
    val r = WeightStepChange.compute(coeffs, weight, state.averageSteps, extraSteps.toDouble())
    val target = max(state.averageSteps + extraSteps, 0.0)
    // The label caps the averaging window at 90 days; with no step days it names the step goal as
    // the basis.
    val basis = if (state.averageStepDays > 0) {
        "直近 ${min(state.averageStepDays, 90)} 日の平均"
    } else {
        "目標歩数"
    }
    // 体重が上がる向きには強い色を使わない。
    val shift = r.equilibriumShiftKg
    // Shifts under 0.05 kg would print as 0.0 with one decimal, so they are worded as no change.
    val shiftText = when {
        abs(shift) < 0.05 -> "ほぼ変わりません"
        else -> String.format(Locale.JAPAN, "%.1f kg %s", abs(shift), if (shift < 0) "下がる" else "上がる")
    }
    // Only a downward shift gets the accent color; an upward one uses plain text color.
    val shiftColor = when {
        abs(shift) < 0.05 -> theme.textSecondary
        shift < 0 -> theme.accentStart
        else -> theme.textPrimary
    }
    // The plus sign is added only for zero and positive values; negatives already carry a minus.
    val kcalPerDay = r.kcalPerDay.roundToInt()

    AppCard(title = "歩数を変えると") {
        StatRow("いまの歩数($basis)", "${formatSteps(state.averageSteps)} 歩", 20, theme)
        StatRow("変えたあと", "${formatSteps(target)} 歩", 22, theme)
        StatRow("歩数を変えた分", "${if (kcalPerDay >= 0) "+" else ""}$kcalPerDay kcal", 20, theme)
        StatRow(
            label = "1 か月あたりの脂肪",
            value = "約 ${r.monthFatGrams.roundToInt()} g",
            size = 20,
            theme = theme,
        )
        HorizontalDivider(color = theme.border)
        Note("食事の量が変わらなければ", theme)
        StatRow("収束体重が", shiftText, 22, theme, color = shiftColor)
        // 計算に使った体重を添える。
        Note(String.format(Locale.JAPAN, "体重 %.1f kg で計算しています。", weight), theme)
        Note("歩数はグラフの下のつまみで変えられます。", theme)
        ExplainButton(theme, onExplain)
    }
}

/**
 * The label takes the remaining width, and the value stays on one line at the given sp size.
 */
@Composable
private fun StatRow(
    label: String,
    value: String,
    size: Int,
    theme: MainichiTheme,
    color: Color? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = theme.textSecondary,
            fontSize = 13.sp,
        )
        Text(
            text = value,
            color = color ?: theme.textPrimary,
            fontSize = size.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/** 淡い色で添える補足の一文。 */
@Composable
private fun Note(text: String, theme: MainichiTheme) {
    Text(text = text, color = theme.textSecondary, fontSize = 13.sp)
}

/**
 * Maps min to bottom and max to top linearly; with axis 58–72, 65 gives fraction 0.5 and lands
 * midway. It needs max greater than min.
 */
private fun yFor(bottom: Float, top: Float, min: Double, max: Double, value: Double): Float {
    val span = max - min
    val fraction = (value - min) / span
    return (bottom - (bottom - top) * fraction).toFloat()
}

/**
 * Counts days from range start to from, adds the fractional offset, and scales by daySpan without
 * clamping. Example: from ten days after range start, offset 5, daySpan 60 gives 0.25 of the
 * width.
 */
private fun xFor(
    left: Float,
    right: Float,
    range: WeightDisplayRange,
    daySpan: Double,
    from: LocalDate,
    offsetDays: Double = 0.0,
): Float {
    val elapsed = DAYS.between(range.start, from) + offsetDays
    return left + (right - left) * (elapsed / daySpan).toFloat()
}
