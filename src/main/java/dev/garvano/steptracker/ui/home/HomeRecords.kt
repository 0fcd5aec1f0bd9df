/*
 * Renders the home screen's activity summary and records card from one Gate3StepUiState.
 * SummaryTiles passes today's steps and any measured distance, energy and floors to
 * StepStatistics.summary, hands the result to SummaryGrid, then adds at most one accuracy note
 * and, when several conditions hold, the permission prompt. RecordsCard passes the loaded daily
 * history, the goal and today's date to StepStatistics.records for streak, best day and week and
 * month totals, and appends a Milestone block when a positive lifetime total exists. Any missing
 * number is drawn as an em dash, and unitFor then drops its unit.
 */
package dev.garvano.steptracker.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.garvano.steptracker.core.steps.ActivitySummary
import dev.garvano.steptracker.core.steps.DistanceUnit
import dev.garvano.steptracker.core.steps.StepStatistics
import dev.garvano.steptracker.data.healthconnect.HealthConnectAvailability
import dev.garvano.steptracker.data.healthconnect.HealthConnectStepDataSource
import dev.garvano.steptracker.data.repository.TodayStepsResult
import dev.garvano.steptracker.data.settings.AppSettingsStore
import dev.garvano.steptracker.ui.MainichiTheme
import dev.garvano.steptracker.ui.openHealthConnectSettings
import dev.garvano.steptracker.ui.components.AppCard
import dev.garvano.steptracker.ui.components.MetricTile
import dev.garvano.steptracker.ui.steps.Gate3StepUiState

import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlin.math.roundToInt

/**
 * Today's summary tiles (distance, active calories, walking minutes and flights climbed), a note
 * when the values are estimates, and an optional prompt for the missing activity permissions.
 */
@Composable
fun SummaryTiles(
    stepState: Gate3StepUiState,
    heightCm: Double,
    energyWeightKg: Double,
    bodyMetricsEntered: Boolean,
    activityHintDismissed: Boolean,
    onRequestActivityPermissions: () -> Unit,
    onDismissActivityHint: () -> Unit,
    theme: MainichiTheme,
) {
    // Steps are null unless today's result is Available, so a denied or failed read reaches the
    // summary as null rather than zero.
    val steps = (stepState.today as? TodayStepsResult.Available)?.steps
    // todayActivity may itself be null, and then all three measured values are null together,
    // leaving the summary to work from steps and body metrics alone.
    val summary =
        StepStatistics.summary(
            steps = steps,
            measuredDistanceMeters = stepState.todayActivity?.distanceMeters,
            measuredEnergyKcal = stepState.todayActivity?.activeEnergyKcal,
            measuredFloors = stepState.todayActivity?.floors,
            heightCm = heightCm,
            weightKg = energyWeightKg,
        )
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        SummaryGrid(summary)
        // The when keeps only the first matching note. The estimated-distance note already
        // mentions both height and weight, so the weight-only note appears only when distance is
        // measured but body metrics were not entered.
        val hint =
            when {
                summary.isDistanceEstimated -> "距離は一般的な体格をもとにした概算です。設定で身長・体重を入力すると、距離と消費カロリーの精度が上がります。"
                !bodyMetricsEntered -> "設定で体重を入力すると、消費カロリーの精度が上がります。"
                else -> null
            }
        if (hint != null) {
            Text(text = hint, fontSize = 13.sp, color = theme.textSecondary)
        }
        // Ask for the missing activity permissions unless the hint was dismissed, all of them are
        // already granted, or Health Connect / the steps permission is not available.
        val missingActivity = HealthConnectStepDataSource.activityPermissions - stepState.activityPermissionsGranted
        if (!activityHintDismissed && missingActivity.isNotEmpty() &&
            stepState.healthConnectAvailability == HealthConnectAvailability.Available &&
            stepState.healthConnectStepsGranted
        ) {
            ActivityPermissionHint(
                onRequest = onRequestActivityPermissions,
                onDismiss = onDismissActivityHint,
                theme = theme,
            )
        }
    }
}

/**
 * The optional, dismissible prompt asking for the distance / energy / floors permissions. The
 * step-only fallback is the norm without them, so the wording makes that explicit; the Health
 * Connect settings link is the path when no permission screen appears.
 */
@Composable
private fun ActivityPermissionHint(onRequest: () -> Unit, onDismiss: () -> Unit, theme: MainichiTheme) {
    // The context is read here so that the settings link below can launch from it.
    val context = LocalContext.current
    AppCard {
        Text(
            text = "スマートウォッチなどが Health Connect に記録した距離・消費カロリー・上った階数を表示できます。",
            fontSize = 14.sp,
        )
        Text(
            text = "許可しなくても、歩数は表示されます。距離と消費カロリーは歩数からの概算になり、上った階数は表示しません。",
            fontSize = 13.sp,
            color = theme.textSecondary,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FilledTonalButton(onClick = onRequest) { Text("Health Connect のデータを追加表示する") }
            TextButton(onClick = onDismiss) { Text("あとで") }
        }
        Text(
            text = "許可の画面が出ないときは、Health Connect を開き、「アプリの権限」から「まいにちウォーク」を選んで許可してください。",
            fontSize = 12.sp,
            color = theme.textSecondary,
        )
        // Keyed on context, so the same click lambda survives recomposition and is rebuilt only if
        // the context changes.
        val openHealthConnect =
            remember(context) {
                { openHealthConnectSettings(context) }
            }
        TextButton(onClick = openHealthConnect) { Text("Health Connect を開く") }
    }
}

/**
 * Draws two rows of two equal-width tiles. Each value is preformatted to a string, with an em dash
 * when null, and the unit suffix is hidden for a dash.
 */
@Composable
fun SummaryGrid(summary: ActivitySummary) {
    val context = LocalContext.current
    // Unkeyed remember builds the settings store once and reuses it for as long as this composable
    // stays in the composition.
    val store = remember { AppSettingsStore(context) }
    // Kilometer is shown until the store's flow emits, so the first frame may use kilometres
    // before switching to the saved unit.
    val unit by store.distanceUnit.collectAsState(initial = DistanceUnit.Kilometer)
    // The converted distance is fixed to two decimals with Locale.US, so the decimal separator is
    // always a dot whatever the device locale.
    val distance = summary.distanceMeters?.let { String.format(Locale.US, "%.2f", unit.fromMeters(it)) } ?: "—"
    // roundToInt rounds half up, for example 123.5 kcal shows as 124.
    val calories = summary.activeEnergyKcal?.roundToInt()?.toString() ?: "—"
    val minutes = summary.walkingMinutes?.toString() ?: "—"
    val flights = summary.flightsClimbed?.toString() ?: "—"
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            MetricTile(
                label = "距離",
                value = distance,
                unit = unitFor(distance, unit.suffix),
                modifier = Modifier.weight(1f),
            )
            // The label tells measured from estimated energy using the summary's own flag,
            // independent of the distance flag used for the note above.
            MetricTile(
                label = if (summary.isEnergyEstimated) "消費(概算)" else "消費(実測)",
                value = calories,
                unit = unitFor(calories, "kcal"),
                modifier = Modifier.weight(1f),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            MetricTile(label = "歩行時間", value = minutes, unit = unitFor(minutes, "分"), modifier = Modifier.weight(1f))
            MetricTile(label = "上った階数", value = flights, unit = unitFor(flights, "階"), modifier = Modifier.weight(1f))
        }
    }
}

/** An em-dash value has no unit; a real value shows its [suffix]. */
private fun unitFor(
    value: String,
    suffix: String,
): String = if (value == "—") "" else suffix

/**
 * Current streak, personal best and week / month totals derived from the loaded daily history,
 * plus the lifetime total when Health Connect provides it.
 */
@Composable
fun RecordsCard(
    stepState: Gate3StepUiState,
    goalSteps: Int,
    theme: MainichiTheme,
) {
    AppCard(title = "これまでの達成") {
        val history = stepState.historyDays
        // With no history the card shows only this message; return@AppCard ends the card body, so
        // the totals and even an available lifetime total are skipped.
        if (history.isEmpty()) {
            Text(
                text = "Health Connect の歩数を読めないため、記録を出せません。",
                fontSize = 14.sp,
                color = theme.textSecondary,
            )
            return@AppCard
        }
        // LocalDate.now() uses the system default zone and is read again on each recomposition, so
        // streak and totals roll over when the day changes.
        val records = StepStatistics.records(history, goalSteps, LocalDate.now())
        val streak = records.currentStreak
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Stat(
                label = "連続達成",
                value = if (streak > 0) "$streak 日" else "—",
                caption =
                    when {
                        streak == 0 -> "今日から始めましょう"
                        streak == 1 -> "はじめの一歩"
                        else -> "継続中"
                    },
                highlight = streak > 0,
                theme = theme,
                modifier = Modifier.weight(1f),
            )
            Stat(
                label = "自己最高",
                value = records.bestDay?.steps?.let { "${formatSteps(it)}" } ?: "—",
                caption = records.bestDay?.date?.format(DateTimeFormatter.ofPattern("yyyy年M月d日", Locale.JAPAN)) ?: "記録なし",
                highlight = false,
                theme = theme,
                modifier = Modifier.weight(1f),
            )
        }
        HorizontalDivider(color = theme.border)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // Week and month totals are nullable and Total renders a null as a dash.
            Total(label = "今週の合計", value = records.weekTotal, theme = theme)
            Total(label = "今月の合計", value = records.monthTotal, theme = theme)
        }
        // Lifetime total, only when Health Connect supplies a positive one.
        val allTime = stepState.allTime
        // A zero lifetime total is treated like a missing one, so no empty progress bar is drawn.
        if (allTime != null && allTime.steps > 0) {
            HorizontalDivider(color = theme.border)
            Milestone(total = allTime.steps, since = allTime.since, theme = theme)
        }
    }
}

/**
 * Column of label, large value and caption, each value and caption limited to one line; highlight
 * switches the value colour from textPrimary to achieved.
 */
@Composable
private fun Stat(
    label: String,
    value: String,
    caption: String,
    highlight: Boolean,
    theme: MainichiTheme,
    modifier: Modifier = Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(text = label, fontSize = 13.sp, color = theme.textSecondary)
        Text(
            text = value,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            color = if (highlight) theme.achieved else theme.textPrimary,
            maxLines = 1,
        )
        Text(text = caption, fontSize = 13.sp, color = theme.textSecondary, maxLines = 1)
    }
}

/**
 * Label over a value in steps with grouped digits, or a dash when the total is null.
 */
@Composable
private fun Total(
    label: String,
    value: Long?,
    theme: MainichiTheme,
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(text = label, fontSize = 13.sp, color = theme.textSecondary)
        Text(text = value?.let { "${formatSteps(it)} 歩" } ?: "—", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The lifetime step total: a running count, a progress bar toward the next milestone, and a
 * quiet note about when counting began. The bar clamps to a visible stub at the bottom so early
 * progress is never invisible.
 */
@Composable
private fun Milestone(
    total: Long,
    since: LocalDate?,
    theme: MainichiTheme,
) {
    // The milestone comes from StepStatistics.nextMilestone, and the bar fraction is total divided
    // by it, clamped to 0..1; for example 25,000 steps toward 50,000 gives 0.5.
    val target = StepStatistics.nextMilestone(total)
    val progress = (total.toDouble() / target.toDouble()).coerceIn(0.0, 1.0).toFloat()
    // Without a start date the label has no month suffix, and the note at the end explains the
    // range instead.
    val label = if (since != null) "累計(" + since.format(DateTimeFormatter.ofPattern("yyyy年M月", Locale.JAPAN)) + "から)" else "累計"
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(text = label, fontSize = 13.sp, color = theme.textSecondary)
            Text(text = "${formatSteps(total)} 歩", fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
        Box(
            Modifier
                .fillMaxWidth()
                .height(6.dp)
                .background(theme.border, RoundedCornerShape(3.dp)),
        ) {
            // coerceAtLeast raises a tiny fraction to one percent of the width, for example 0.002
            // is drawn as 0.01, while the remaining count below still uses the exact total.
            Box(
                Modifier
                    .fillMaxWidth(progress.coerceAtLeast(0.01f))
                    .height(6.dp)
                    .background(theme.accent, RoundedCornerShape(3.dp)),
            )
        }
        // The remaining count is target minus total, for example 50,000 minus 25,000 shows 25,000
        // left, followed by the target itself in parentheses.
        Text(
            text = "次の節目まであと ${formatSteps(target - total)} 歩(${formatSteps(target)} 歩)",
            fontSize = 13.sp,
            color = theme.textSecondary,
        )
        if (since == null) {
            Text(
                text = "Health Connect に残っている全期間が対象です。",
                fontSize = 13.sp,
                color = theme.textSecondary,
            )
        }
    }
}

/**
 * Integer formatting for the Japanese locale groups thousands with commas, for example 12345
 * becomes 12,345; a new formatter is fetched on every call.
 */
private fun formatSteps(value: Number): String = NumberFormat.getIntegerInstance(Locale.JAPAN).format(value)
