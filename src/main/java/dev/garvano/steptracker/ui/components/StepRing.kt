/*
 * Draws today's step count as a ring: a faint full track, then an arc whose sweep is the share of
 * the goal reached, with the count, the unit and a percentage centred on top. Colours come from
 * the passed MainichiTheme, and the arc and percentage switch from the accent to the achieved
 * colour once the goal is met.
 */
package dev.garvano.steptracker.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.garvano.steptracker.ui.MainichiTheme
import java.text.NumberFormat
import java.util.Locale

/** 今日の歩数と目標までの達成率を示すリング。12 時の位置から時計回りに伸びる。 */
@Composable
fun StepRing(steps: Int, goal: Int, theme: MainichiTheme) {
    // A goal of zero or less draws only the track.
    val progress = if (goal > 0) (steps.toFloat() / goal).coerceIn(0f, 1f) else 0f
    // Example: 6,000 of 8,000 gives progress 0.75 and a 270° arc; 12,000 of 8,000 is capped at 1,
    // a full ring in the achieved colour.
    val achieved = goal > 0 && steps >= goal
    val track = if (theme.isDark) Color.White.copy(alpha = 0.08f) else Color.Black.copy(alpha = 0.07f)
    Box(Modifier.size(200.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val stroke = 16.dp.toPx()
            // The arc is inset by half the stroke width on every side, so the thick line stays
            // inside the 200 dp box instead of being cut off at its edge.
            val topLeft = Offset(stroke / 2f, stroke / 2f)
            val arcSize = Size(size.width - stroke, size.height - stroke)
            drawArc(track, 0f, 360f, false, topLeft, arcSize, style = Stroke(stroke))
            // Nothing is drawn over the track at zero progress, which also covers goal <= 0 and
            // negative steps.
            if (progress > 0f) {
                val style = Stroke(stroke, cap = StrokeCap.Round)
                if (achieved) {
                    // The start angle -90° is 12 o'clock, because drawArc measures angles
                    // clockwise from 3 o'clock.
                    drawArc(theme.achieved, -90f, 360f * progress, false, topLeft, arcSize, style = style)
                } else {
                    drawArc(theme.accent, -90f, 360f * progress, false, topLeft, arcSize, style = style)
                }
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The integer instance for Locale.JAPAN groups thousands, so 12345 is shown as 12,345.
            Text(
                NumberFormat.getIntegerInstance(Locale.JAPAN).format(steps),
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            Text("歩", color = theme.textSecondary, fontSize = 15.sp)
            // The goal > 0 guard prevents division by zero. The percentage uses Long arithmetic
            // and integer division and is not capped like the arc: 7,999 of 8,000 shows 99%,
            // 12,000 of 8,000 shows 150%.
            if (goal > 0) {
                Text(
                    "目標の ${steps * 100L / goal}%",
                    color = if (achieved) theme.achieved else theme.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
