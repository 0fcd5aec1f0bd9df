/*
 * Renders a Glance home-screen widget showing today's step count from stored settings and the
 * cached snapshot. provideGlance reads the goal, theme name and snapshot once and turns them into
 * WidgetContent through WidgetDisplay. It also captures density and font scale in a WidgetScale,
 * then hands everything to WidgetBody. WidgetBody uses the exact widget size to choose between an
 * unavailable message, a compact ring layout and a wide layout with a ring plus week bars. The
 * ring is a bitmap drawn on an Android Canvas, with the count overlaid as text sized in dp through
 * WidgetScale.
 */
package dev.garvano.steptracker.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import dev.garvano.steptracker.MainActivity
import dev.garvano.steptracker.core.steps.WidgetContent
import dev.garvano.steptracker.core.steps.WidgetDisplay
import dev.garvano.steptracker.data.settings.AppSettingsStore
import dev.garvano.steptracker.data.widget.WidgetSnapshotStore
import dev.garvano.steptracker.ui.MainichiTheme
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.first

/**
 * Home-screen widget showing today's steps in the active theme. State comes from the cached
 * snapshot, sized with [SizeMode.Exact].
 */
class StepWidget : GlanceAppWidget() {

    /**
     * Exact mode makes LocalSize report the widget's actual size, which the layout arithmetic
     * below depends on.
     */
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Resolve the cached values up front (suspend) so the body only renders them.
        val settings = AppSettingsStore(context)
        val goal = settings.goalSteps.first()
        val themeName = settings.themeName.first()
        // A missing or unknown stored theme name falls back to Cream instead of failing.
        val theme = MainichiTheme.entries.firstOrNull { it.name == themeName } ?: MainichiTheme.Cream
        val snapshot = WidgetSnapshotStore(context).load()
        // The current instant and system zone are read once here, so the content reflects the
        // moment provideGlance runs.
        val display = WidgetDisplay.content(snapshot, goal, Instant.now(), ZoneId.systemDefault())
        // Density turns ring dp into bitmap pixels, and fontScale lets text be sized in dp without
        // being scaled a second time.
        val scale = WidgetScale(
            context.resources.displayMetrics.density,
            context.resources.configuration.fontScale,
        )

        provideContent { WidgetBody(display, theme, scale) }
    }

    companion object {
        /** Minimum width counted as "wide". */
        val WIDE_MIN_WIDTH = 250.dp
    }
}

@Composable
internal fun WidgetBody(content: WidgetContent, theme: MainichiTheme, scale: WidgetScale) {
    val size = LocalSize.current
    // A width of 250dp or more selects the wide layout, so 249dp still renders the small one.
    val wide = size.width >= StepWidget.WIDE_MIN_WIDTH
    val pad = if (wide) 14.dp else 8.dp

    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(ColorProvider(theme.backgroundBottom))
            .cornerRadius(20.dp)
            .clickable(actionStartActivity<MainActivity>())
            .padding(pad),
        contentAlignment = Alignment.Center,
    ) {
        // The inner area removes the padding on both sides; for example, a 300x160dp wide widget
        // leaves 272x132dp.
        val innerW = size.width - pad * 2
        val innerH = size.height - pad * 2
        when (content) {
            WidgetContent.Unavailable -> Unavailable(theme)
            is WidgetContent.Steps -> {
                // Wide works on raw Float dp values, while Small keeps Dp.
                if (wide) Wide(content, theme, scale, innerW.value, innerH.value) else Small(content, theme, scale, innerW, innerH)
            }
        }
    }
}

@Composable
private fun Small(steps: WidgetContent.Steps, theme: MainichiTheme, scale: WidgetScale, w: Dp, h: Dp) {
    // The diameter is the smaller of the width and the height left after one 12sp status line and
    // the 4dp spacer; at 130x130dp with font scale 1 that is 130 - 17.4 - 4 = 108.6.
    val ring = min(w.value, h.value - scale.lineDp(sp = 12f) - 4f)
    Column(
        modifier = GlanceModifier.fillMaxSize().semantics { contentDescription = description(steps) },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // defaultWeight gives the ring whatever height the status row leaves.
        Ring(steps, theme, scale, outer = ring, modifier = GlanceModifier.defaultWeight().fillMaxWidth())
        Spacer(GlanceModifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Status(steps, theme)
            Text(
                text = "  ${steps.updatedLabel}",
                style = TextStyle(color = ColorProvider(theme.textSecondary), fontSize = 10.sp),
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun Wide(steps: WidgetContent.Steps, theme: MainichiTheme, scale: WidgetScale, w: Float, h: Float) {
    // With 272x132dp and font scale 1, the height limit is 132 - 17.4 - 4 = 110.6 and the width
    // limit is 272 * 0.32 = 87.04, so the ring is 87.04dp.
    val ring = min(h - scale.lineDp(sp = 12f) - 4f, w * WIDE_RING_RATIO)
    // The left column is at least ring + 10dp, and at least 84dp times the font scale so the
    // status text has room; 97.04 beats 84 in the example above.
    val weekWidth = max(ring + 10f, scale.fontScale * 12f * 7f)
    // Subtracts the 11sp header line, the 9sp label line, the 6dp and 3dp spacers and a further
    // 4dp; 132 - 15.95 - 13.05 - 13 gives 90dp for bars.
    val barArea = h - scale.lineDp(sp = 11f) - scale.lineDp(9f) - 6f - 3f - 4f
    // Width available per day slot, before subtracting the gap between bars
    val barWidth = (w - weekWidth - 12f) / 7f
    Row(
        modifier = GlanceModifier.fillMaxSize().semantics { contentDescription = description(steps) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = GlanceModifier.width(weekWidth.dp).fillMaxHeight(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Ring(steps, theme, scale, outer = ring, modifier = GlanceModifier.defaultWeight().width(ring.dp))
            Spacer(GlanceModifier.height(4.dp))
            Status(steps, theme)
        }

        Spacer(GlanceModifier.width(12.dp))
        Column(
            modifier = GlanceModifier.defaultWeight().fillMaxHeight(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(modifier = GlanceModifier.fillMaxWidth()) {
                Text(
                    text = "直近 7 日",
                    style = TextStyle(color = ColorProvider(theme.textPrimary), fontSize = 11.sp, fontWeight = FontWeight.Bold),
                )
                Spacer(GlanceModifier.defaultWeight())
                Text(
                    text = steps.updatedLabel,
                    style = TextStyle(color = ColorProvider(theme.textSecondary), fontSize = 10.sp),
                )
            }
            Spacer(GlanceModifier.height(6.dp))
            // The bar area is floored at 32dp and the bar width is clamped to 6..24dp; in the
            // example (272 - 97.04 - 12) / 7 - 6 = 17.28, which rounds to 17dp.
            WeekBars(
                steps = steps,
                theme = theme,
                areaDp = barArea.coerceAtLeast(MIN_BAR_AREA_DP).roundToInt(),
                barWidthDp = (barWidth - 6f).coerceIn(MIN_BAR_WIDTH_DP, MAX_BAR_WIDTH_DP).roundToInt(),
            )
        }
    }
}

@Composable
private fun WeekBars(steps: WidgetContent.Steps, theme: MainichiTheme, areaDp: Int, barWidthDp: Int) {
    // The scale is the larger of the week's highest count and the goal, so bars stay proportional
    // to the goal until a day passes it. Null days count as 0. The floor of 1 keeps the divisor
    // nonzero when the goal is 0. An empty week counts as 0.
    val max = max(steps.week.maxOfOrNull { it ?: 0 } ?: 0, steps.goal.coerceAtLeast(1))
    Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
        steps.week.forEachIndexed { index, value ->
            Column(
                modifier = GlanceModifier.defaultWeight(),
                verticalAlignment = Alignment.Bottom,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(modifier = GlanceModifier.height(areaDp.dp), contentAlignment = Alignment.BottomCenter) {
                    if (value != null) {
                        // The product is computed in Long so large counts cannot overflow Int, and
                        // the result, used as dp, never drops below 2 so zero-step days still show
                        // a sliver; with area 90, scale 10000 and value 5000 the bar is 45dp.
                        val heightPx = max(2, (value.toLong() * areaDp / max).toInt())
                        // A bar takes the achieved colour only when a positive goal exists and the
                        // day reached it.
                        Box(
                            modifier = GlanceModifier
                                .width(barWidthDp.dp)
                                .height(heightPx.dp)
                                .cornerRadius(3.dp)
                                .background(ColorProvider(if (steps.goal > 0 && value >= steps.goal) theme.achieved else theme.accentStart)),
                        ) {}
                    }
                }
                Spacer(GlanceModifier.height(3.dp))
                Text(
                    text = steps.weekLabels.getOrElse(index) { "" },
                    style = TextStyle(color = ColorProvider(theme.textSecondary), fontSize = 9.sp, textAlign = TextAlign.Center),
                )
            }
        }
    }
}

@Composable
private fun Status(steps: WidgetContent.Steps, theme: MainichiTheme) {
    // Once the goal is achieved, the remaining count is not shown.
    val text = if (steps.isAchieved) "目標達成" else "あと ${format(steps.remaining)} 歩"
    Text(
        text = text,
        style = TextStyle(
            color = ColorProvider(if (steps.isAchieved) theme.achieved else theme.textSecondary),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        ),
        maxLines = 1,
    )
}

@Composable
private fun Ring(steps: WidgetContent.Steps, theme: MainichiTheme, scale: WidgetScale, outer: Float, modifier: GlanceModifier) {
    val ringDp = outer.coerceAtLeast(MIN_RING_DP)
    val number = format(steps.steps)
    // The font size is the smaller of 23.5% of the diameter and the width that fits the formatted
    // digits; for a 108.6dp ring and "12,345" that is min(25.52, 78.19 / 3.48 = 22.47) = 22.47dp.
    val fitForWidth = min(ringDp * NUMBER_RATIO, ringDp * TEXT_WIDTH_RATIO / (number.length * CHAR_WIDTH_EM))
    // Bitmap pixels are the diameter times density, clamped to 120..640; 108.6dp at density 2.75
    // gives 299px.
    val pixels = (ringDp * scale.density).roundToInt().coerceIn(MIN_RING_PX, MAX_RING_PX)
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The image has no description because the enclosing layout's semantics already carries
        // the full summary.
        Image(
            provider = ImageProvider(ringBitmap(steps, theme, pixels)),
            contentDescription = null,
            modifier = GlanceModifier.fillMaxSize(),
        )
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = number,
                style = TextStyle(color = ColorProvider(theme.textPrimary), fontSize = scale.sp(fitForWidth.dp), fontWeight = FontWeight.Bold),
                maxLines = 1,
            )
            // The unit label scales with the ring at 8.6% of its diameter.
            Text("歩", style = TextStyle(color = ColorProvider(theme.textSecondary), fontSize = scale.sp((ringDp * UNIT_RATIO).dp)))
        }
    }
}

@Composable
private fun Unavailable(theme: MainichiTheme) {
    Text(
        text = "歩数を取得できていません\nアプリを開いてください",
        style = TextStyle(color = ColorProvider(theme.textSecondary), fontSize = 11.sp, textAlign = TextAlign.Center),
    )
}

private fun ringBitmap(content: WidgetContent.Steps, theme: MainichiTheme, pixels: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // The stroke is 10% of the bitmap side, and the arc rectangle is inset by half a stroke so the
    // stroke stays inside the bitmap; at 299px the stroke is 29.9 and the rectangle spans
    // 14.95..284.05.
    val stroke = pixels * STROKE_RATIO
    val size = pixels.toFloat()
    val area = RectF(stroke / 2f, stroke / 2f, size - stroke / 2f, size - stroke / 2f)
    val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
        color = (if (theme.isDark) Color.White.copy(alpha = 0.08f) else Color.Black.copy(alpha = 0.07f)).toArgb()
    }
    // A full faint circle forms the track that progress is drawn over.
    canvas.drawArc(area, 0f, 360f, false, track)

    // Progress maps linearly to degrees, so 0.5 sweeps 180; a sweep of zero or less draws no arc
    // at all.
    val sweep = content.progress * 360f
    if (sweep > 0f) {
        val palette =
            if (content.isAchieved) {
                // Each palette starts and ends with the same colour, so the sweep gradient has no
                // visible seam where 360° meets 0°.
                intArrayOf(theme.achieved.toArgb(), theme.accentStart.toArgb(), theme.achieved.toArgb())
            } else {
                intArrayOf(theme.accentStart.toArgb(), theme.accentEnd.toArgb(), theme.accentStart.toArgb())
            }
        val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = stroke
            strokeCap = Paint.Cap.ROUND
            shader = SweepGradient(size / 2f, size / 2f, palette, null)
        }
        val saved = canvas.save()
        // Rotating by -90° moves the arc's start, and the gradient drawn with it, to the top of
        // the ring; the finally block restores the canvas even if drawing throws.
        canvas.rotate(-90f, size / 2f, size / 2f)
        try {
            canvas.drawArc(area, 0f, sweep, false, arc)
        } finally {
            canvas.restoreToCount(saved)
        }
    }
    return bitmap
}

/**
 * The Japanese locale groups digits with commas, so 12345 becomes "12,345".
 */
private fun format(value: Int): String = NumberFormat.getIntegerInstance(Locale.JAPAN).format(value)

/**
 * Builds the accessibility text from the same counts as the visible status, followed by the update
 * label.
 */
private fun description(content: WidgetContent.Steps): String {
    val summary = if (content.isAchieved) {
        "今日 ${format(content.steps)} 歩、目標達成"
    } else {
        "今日 ${format(content.steps)} 歩、目標まであと ${format(content.remaining)} 歩"
    }
    return "$summary、${content.updatedLabel}"
}

private const val WIDE_RING_RATIO = 0.32f
private const val MIN_BAR_AREA_DP = 32f

private const val MIN_BAR_WIDTH_DP = 6f

private const val MAX_BAR_WIDTH_DP = 24f

private const val GAP_DP = 4f

/**
 * The diameter is raised to this minimum before fonts and bitmap size are derived from it.
 */
private const val MIN_RING_DP = 56f

private const val NUMBER_RATIO = 0.235f

private const val UNIT_RATIO = 0.086f

private const val TEXT_WIDTH_RATIO = 0.72f // 数字に割り当てるリング直径比

private const val CHAR_WIDTH_EM = 0.58f // 桁幅のフォントサイズ比 (桁数からの術前見積りに使う)

private const val STROKE_RATIO = 0.10f

private const val MIN_RING_PX = 120

private const val MAX_RING_PX = 640
