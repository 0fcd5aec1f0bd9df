/*
 * Provides the plan screen's shared widgets: a number input that pairs a slider with a text field,
 * a date button that opens a date picker limited to a range, a line chart, and a legend of mark
 * samples. The chart overlays raw records, a smoothed series, a planned curve with its range band,
 * and horizontal rule lines. The number input keeps its editing state locally, keyed on the
 * incoming value, and reports only committed numbers through onCommit. Dates cross the picker
 * boundary as UTC-midnight epoch millis in both directions, so the chosen day does not shift with
 * the device time zone. The chart works out its axes from the data it is given and keeps no state
 * of its own.
 */
package dev.garvano.steptracker.ui.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.garvano.steptracker.core.weight.WeightPlan
import dev.garvano.steptracker.core.weight.WeightPoint
import dev.garvano.steptracker.ui.MainichiTheme

import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

/** 数値入力フィールド。スライダーと直接入力を併設し、確定時に step 単位へスナップする */
@Composable
fun PlanNumberInput(
    label: String,
    unit: String,
    value: Double,
    range: ClosedFloatingPointRange<Double>,
    step: Double,
    theme: MainichiTheme,
    onCommit: (Double) -> Unit,
    caption: String? = null,
    secondaryCaption: String? = null,
) {
    // Integer-only grouping in the Japanese locale, so 2000 shows as "2,000"; roundToInt drops any
    // fraction before formatting.
    val groupedFormat = NumberFormat.getIntegerInstance(Locale.JAPAN)
    // 編集中の値。value が変わるとリセットされる
    var sliderValue by remember(value) { mutableFloatStateOf(value.toFloat()) }
    // 直接入力欄のテキスト。表示値が変わったときは表示値に同期する
    val formattedDisplay = groupedFormat.format(sliderValue.roundToInt())
    // Keying remember on the formatted text means a new value or any slider move replaces what the
    // user typed, e.g. dragging from 2000 to 2050 resets the field to "2,050".
    var inputText by remember(formattedDisplay) { mutableStateOf(formattedDisplay) }
    // newText is the current display text, so the early return means losing focus without editing
    // sends nothing; this includes the first unfocused callback. Half-width and full-width commas
    // and surrounding spaces are stripped before parsing, so "1，800" parses as 1800. Text that
    // does not parse is reverted to the display text, and onCommit is not called.
    fun commitInput(newText: String) {
        if (inputText == newText) return
        val parsed = inputText.replace(",", "").replace("，", "").trim().toDoubleOrNull()
        if (parsed == null) {
            inputText = newText
        } else {
            // The typed value goes through WeightPlan.snap with the same step and range the slider
            // uses. The local slider value is set before onCommit, so the field and slider match
            // at once.
            val snapped = WeightPlan.snap(parsed, step, range)
            sliderValue = snapped.toFloat()
            onCommit(snapped)
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                fontSize = 13.sp,
                color = theme.textSecondary,
            )
            Spacer(Modifier.width(8.dp))
            // Losing focus and the IME Done action both route through commitInput, so either one
            // commits; typing alone only edits the local text.
            OutlinedTextField(
                value = inputText,
                onValueChange = { inputText = it },
                modifier = Modifier
                    .width(110.dp)
                    .onFocusChanged { if (!it.isFocused) commitInput(formattedDisplay) }
                    .semantics { contentDescription = label },
                textStyle = TextStyle(
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.End,
                ),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { commitInput(formattedDisplay) }),
                singleLine = true,
            )
            Spacer(Modifier.width(6.dp))
            Text(unit, fontSize = 13.sp, color = theme.textSecondary)
        }
        // onValueChange only updates local state with a snapped value, and onCommit fires once
        // when the drag ends, not on every frame. steps counts the stops between the two ends: for
        // 1000..4000 with step 50 it is 3000 / 50 − 1 = 59, giving 61 positions. A step wider than
        // the range yields 0.
        Slider(
            // レンジ外の値は端点にクランプして渡す
            value = sliderValue.coerceIn(range.start.toFloat(), range.endInclusive.toFloat()),
            onValueChange = { sliderValue = WeightPlan.snap(it.toDouble(), step, range).toFloat() },
            onValueChangeFinished = { onCommit(sliderValue.toDouble()) },
            valueRange = range.start.toFloat()..range.endInclusive.toFloat(),
            steps = (((range.endInclusive - range.start) / step).roundToInt() - 1).coerceAtLeast(0),
            modifier = Modifier.semantics { contentDescription = label },
        )
        // Each caption is optional; a null caption adds no row.
        caption?.let { Text(it, fontSize = 13.sp, color = theme.textSecondary) }
        secondaryCaption?.let { Text(it, fontSize = 13.sp, color = theme.textSecondary) }
    }
}

/**
 * Shows the date on an outlined button and opens a picker limited to min..max. onPick receives a
 * day only when OK is pressed; Cancel or dismissing leaves the value unchanged. The picker state
 * exists only while the dialog is shown, so each opening starts again from the current date.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlanDateButton(
    date: LocalDate,
    min: LocalDate,
    max: LocalDate,
    description: String,
    onPick: (LocalDate) -> Unit,
) {
    var showPicker by remember { mutableStateOf(false) }
    OutlinedButton(
        onClick = { showPicker = true },
        modifier = Modifier.semantics { contentDescription = description },
    ) {
        // Year, month and day without zero padding.
        Text(date.format(DateTimeFormatter.ofPattern("yyyy/M/d")), fontSize = 13.sp)
    }
    if (showPicker) {
        // min が max より後でも coerceIn が例外を投げないよう下限を正規化
        val safeMin = if (min.isBefore(max)) min else max
        // The initial selection is clamped into the allowed range, so a date outside it opens on
        // the nearest edge. The year list spans only the years from safeMin to max.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = date.coerceIn(safeMin, max).toUtcMillis(),
            yearRange = safeMin.year..max.year,
            selectableDates = object : SelectableDates {
                // Each candidate day is turned from UTC millis back into a LocalDate and allowed
                // when it lies within safeMin..max inclusive.
                override fun isSelectableDate(utcTimeMillis: Long) =
                    Instant.ofEpochMilli(utcTimeMillis).atZone(ZoneOffset.UTC).toLocalDate()
                        .let { !it.isBefore(safeMin) && !it.isAfter(max) }

                override fun isSelectableYear(year: Int) = super.isSelectableYear(year)
            },
        )
        DatePickerDialog(
            onDismissRequest = { showPicker = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let {
                        // Converted in UTC, matching toUtcMillis, so the same calendar day comes
                        // back; a null selection just closes the dialog.
                        onPick(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate())
                    }
                    showPicker = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { showPicker = false }) { Text("キャンセル") } },
        ) {
            DatePicker(state = state)
        }
    }
}

/** DatePickerState は UTC 0 時のエポックミリを扱う */
private fun LocalDate.toUtcMillis(): Long =
    atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

/**
 * 計画・実測・スムースの3系列を重ねる折れ線グラフ。
 * @param records 実測の生データ（薄い点。日付と kg）
 * @param averages スムース値（実線。日付とkg）
 * @param curve 計画カーブ（帯 + 点線で描く）。2点未満なら折れ線は省略
 * @param rules y軸の補助線（目標ラインなど）。グラフ内に点線とラベルで描く
 */
@Composable
fun PlanChart(
    theme: MainichiTheme,
    description: String,
    xStart: LocalDate,
    xEnd: LocalDate,
    curve: List<WeightPlan.Point>,
    records: List<Pair<LocalDate, Double>> = emptyList(),
    averages: List<WeightPoint> = emptyList(),
    rules: List<PlanRule> = emptyList(),
    showCurve: Boolean = true,
) {
    val textMeasurer = rememberTextMeasurer()

    // Gathers every value that will be drawn so the y axis fits them all. Curve bounds count only
    // when the curve is shown, and NaN or infinite values are dropped.
    val allValues = buildList {
        records.forEach { add(it.second) }
        averages.forEach { add(it.kg) }
        if (showCurve) curve.forEach { add(it.lowKg); add(it.highKg) }
        rules.forEach { add(it.kg) }
    }.filter { it.isFinite() }
    val yMin: Double
    val yMax: Double
    // With no values the axis falls back to 40–80 kg. Otherwise each side is padded by 10% of the
    // span, at least 0.5: values 70–74 get a pad of max(0.4, 0.5) = 0.5, giving an axis of
    // 69.5–74.5. A single value of 70 gets 69.5–70.5, so yMax − yMin is never zero in yAt.
    if (allValues.isEmpty()) {
        yMin = 40.0; yMax = 80.0
    } else {
        val pad = max((allValues.max() - allValues.min()) * 0.1, 0.5)
        yMin = allValues.min() - pad
        yMax = allValues.max() + pad
    }

    // xEnd が xStart 以前でも軸幅を 1 日以上に保つ（0 除算の回避）
    val chartEnd = if (xEnd.isAfter(xStart)) xEnd else xStart.plusDays(1)
    // Thanks to chartEnd this is at least 1. Spans up to 120 days are labelled month/day and
    // longer ones year/month.
    val totalDays = ChronoUnit.DAYS.between(xStart, chartEnd).toDouble()
    val xLabelFmt = DateTimeFormatter.ofPattern(if (totalDays <= 120) "M/d" else "yy/M")

    Canvas(
        Modifier
            .fillMaxWidth()
            .height(200.dp)
            .semantics { contentDescription = description },
    ) {
        // Plot area: 30 dp on the left for y labels, a 16 dp right margin, 6 dp at the top and 18
        // dp at the bottom for x labels.
        val padL = 30.dp.toPx(); val right = size.width - 16.dp.toPx(); val padT = 6.dp.toPx(); val bottom = size.height - 18.dp.toPx()
        // Maps a date linearly by its day count: xStart lands at padL and chartEnd at right, so
        // with 90 total days, day 45 lands halfway.
        fun xAt(date: LocalDate): Float =
            padL + (right - padL) * (ChronoUnit.DAYS.between(xStart, date) / totalDays).toFloat()
        // Higher kg sit higher on screen: yMin maps to bottom and yMax to padT.
        fun yAt(v: Double): Float = (bottom - (bottom - padT) * ((v - yMin) / (yMax - yMin))).toFloat()
        val labelStyle = TextStyle(color = theme.textSecondary, fontSize = 10.sp)

        // y軸目盛り
        val step = listOf(0.5, 1.0, 2.0, 5.0, 10.0, 20.0, 50.0).firstOrNull { (yMax - yMin) / it <= 5 } ?: 100.0
        // Tick spacing is the first step that gives at most 5 intervals over the axis span. A 5 kg
        // span gets 1.0, because 0.5 would give 10 intervals; a 12 kg span gets 5.0; spans over
        // 250 get 100. The first tick is the lowest multiple of step at or above yMin, so 69.5
        // with step 1 starts at 70.
        var tick = ceil(yMin / step) * step
        while (tick <= yMax) {
            val ty = yAt(tick)
            drawLine(theme.border, Offset(padL, ty), Offset(right, ty), strokeWidth = 1.dp.toPx())
            val layout = textMeasurer.measure(String.format(Locale.US, "%.0f", tick), labelStyle)
            // Each label is right-aligned 4 dp left of the plot and centered vertically on its
            // grid line.
            drawText(layout, topLeft = Offset(padL - layout.size.width - 4.dp.toPx(), ty - layout.size.height / 2f))
            tick += step
        }
        // x軸日付ラベル
        for (i in 0..3) {
            // Four labels sit at 0, 1/3, 2/3 and all of totalDays, rounded to whole days; 90 days
            // gives offsets 0, 30, 60 and 90.
            val d = xStart.plusDays((totalDays * i / 3).roundToInt().toLong())
            val layout = textMeasurer.measure(d.format(xLabelFmt), labelStyle.copy(fontSize = 11.sp))
            // Each label is centered on its date, then clamped so it starts no further left than
            // padL and does not run past the canvas's right edge.
            drawText(layout, topLeft = Offset((xAt(d) - layout.size.width / 2f).coerceIn(padL, size.width - layout.size.width), bottom + 3.dp.toPx()))
        }
        // 実測点（薄く）
        records.forEach { (d, v) ->
            drawCircle(theme.accentStart.copy(alpha = 0.45f), 3.5.dp.toPx(), Offset(xAt(d), yAt(v)))
        }
        // スムース値（濃い実線）
        if (averages.size >= 2) {
            // Points are joined in list order, and a list with a single point draws nothing.
            val avgPath = Path()
            averages.forEachIndexed { i, p ->
                val ax = xAt(p.date); val ay = yAt(p.kg)
                if (i == 0) avgPath.moveTo(ax, ay) else avgPath.lineTo(ax, ay)
            }
            drawPath(avgPath, theme.textPrimary.copy(alpha = 0.7f), style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
        }
        // 帯（予測レンジ）
        if (showCurve && curve.size >= 2) {
            // The band is one closed shape: along highKg from left to right, then back along lowKg
            // from right to left.
            val band = Path()
            curve.forEachIndexed { i, p -> if (i == 0) band.moveTo(xAt(p.date), yAt(p.highKg)) else band.lineTo(xAt(p.date), yAt(p.highKg)) }
            for (p in curve.asReversed()) band.lineTo(xAt(p.date), yAt(p.lowKg))
            band.close()
            drawPath(band, theme.accentStart.copy(alpha = 0.15f))

            // 計画カーブ(点線)
            val planPath = Path()
            // Dashed at 5 dp on and 3 dp off, drawn over the band.
            curve.forEachIndexed { i, p -> if (i == 0) planPath.moveTo(xAt(p.date), yAt(p.kg)) else planPath.lineTo(xAt(p.date), yAt(p.kg)) }
            drawPath(planPath, theme.accentStart, style = Stroke(width = 2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 3.dp.toPx()))))
        }
        // 補助線（目標ライン等。チャートの上に描く）
        rules.forEach { rule ->
            val ry = yAt(rule.kg)
            // Rules are drawn after all series so they sit on top. rule.dash must hold at least
            // two entries, read in dp as the on and off lengths.
            drawLine(
                rule.color, Offset(padL, ry), Offset(right, ry), strokeWidth = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(rule.dash[0].dp.toPx(), rule.dash[1].dp.toPx())),
            )
            val layout = textMeasurer.measure(rule.label, labelStyle.copy(color = rule.color))
            // labelAbove puts the label at the left end, just above the line. Otherwise the label
            // is right-aligned just below the line, so two rules at similar weights are labelled
            // on opposite sides.
            val topLeft = if (rule.labelAbove) Offset(padL + 2.dp.toPx(), ry - layout.size.height) else Offset(right - layout.size.width, ry + 1.dp.toPx())
            drawText(layout, topLeft = topLeft)
        }
    }
}

/**
 * Lays out legend entries in a wrapping row, each a small mark sample followed by its label; an
 * empty list renders nothing.
 */
@Composable
fun PlanLegend(items: List<PlanLegendItem>, theme: MainichiTheme) {
    if (items.isEmpty()) return
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        items.forEach { item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The when covers every PlanLegendMark, so a new mark value needs a branch here.
                // The samples are a dot, a solid bar, a dashed stroke and a filled block.
                when (item.mark) {
                    PlanLegendMark.DOT -> Box(
                        Modifier
                            .size(7.dp)
                            .background(item.color, CircleShape)
                    )
                    PlanLegendMark.LINE -> Box(
                        Modifier
                            .width(16.dp)
                            .height(2.5.dp)
                            .background(item.color, RoundedCornerShape(2.dp))
                    )
                    // A small canvas draws one horizontal stroke, centered vertically and dashed 4
                    // dp on and 3 dp off.
                    PlanLegendMark.DASH -> Canvas(Modifier.width(16.dp).height(2.dp)) {
                        drawLine(
                            item.color, Offset(0f, size.height / 2), Offset(size.width, size.height / 2),
                            strokeWidth = 2.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())),
                        )
                    }
                    PlanLegendMark.BAND -> Box(
                        Modifier
                            .width(16.dp)
                            .height(10.dp)
                            .background(item.color, RoundedCornerShape(2.dp))
                    )
                }
                Spacer(Modifier.width(6.dp))
                Text(item.label, fontSize = 13.sp, color = theme.textSecondary)
            }
        }
    }
}

private val okLabel: @Composable RowScope.() -> Unit = { Text("OK") }

private val rowLabel: @Composable RowScope.() -> Unit = { Text("キャンセル") }
