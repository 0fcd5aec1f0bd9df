/*
 * Shows one day's step detail: a header with arrows for the previous and next day, a steps card
 * with goal progress, summary metrics, an hourly breakdown and a spinner while loading.
 * DayDetailScreen calls the supplied load function for the shown date in an effect keyed by that
 * date. It keeps the result in remembered state and passes it down to StepsCard, SummaryGrid and
 * HourlyStepsCard. Until the first result arrives, detail is null, so the steps card shows
 * placeholders and the summary and hourly sections are skipped. The arrows only report a new date
 * through onChangeDate, and the screen reloads once the caller passes that date back in.
 */
package dev.garvano.steptracker.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.garvano.steptracker.core.steps.StepStatistics
import dev.garvano.steptracker.ui.MainichiTheme
import dev.garvano.steptracker.ui.components.AppCard
import dev.garvano.steptracker.ui.steps.Gate3StepCoordinator.DayDetail

import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** 「今日(4月13日)」/「4月12日(日)」形式のタイトル。 */
internal fun dayDetailTitle(date: LocalDate): String =
    if (date == LocalDate.now()) {
        // The check uses LocalDate.now() in the system default zone. Other dates get the short
        // Japanese weekday from pattern E.
        date.format(DateTimeFormatter.ofPattern("今日(M月d日)", Locale.JAPAN))
    } else {
        date.format(DateTimeFormatter.ofPattern("M月d日(E)", Locale.JAPAN))
    }

/**
 * Holds the loaded DayDetail and a loading flag in remembered state, draws the header, cards and
 * spinner from them, and leaves date changes to the caller.
 */
@Composable
fun DayDetailScreen(
    date: LocalDate,
    goalSteps: Int,
    heightCm: Double,
    energyWeightKg: Double,
    theme: MainichiTheme,
    load: suspend (LocalDate) -> DayDetail,
    onChangeDate: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Stays null until the first load returns. Later loads do not reset it, so the previous day's
    // cards remain visible beside the spinner while a new date loads.
    var detail by remember { mutableStateOf<DayDetail?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Reloads only when date changes; the latest load is read through rememberUpdatedState.
    val latestLoad = rememberUpdatedState(load)
    // A change of date cancels the running effect and starts a new one. A result still pending for
    // the old date is therefore never written into detail.
    LaunchedEffect(date) {
        loading = true
        detail = latestLoad.value(date)
        loading = false
    }
    // This is read again on every recomposition and is only used to decide whether the forward
    // arrow is enabled.
    val today = LocalDate.now()

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // ── 日付ヘッダー（◀ 日付 ▶）──
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = { onChangeDate(date.minusDays(1)) },
            ) { Icon(Icons.Rounded.ChevronLeft, contentDescription = "前の日") }
            Text(
                text = dayDetailTitle(date),
                modifier = Modifier.weight(1f),
                fontSize = 17.sp,
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.SemiBold,
            )
            // Forward navigation works only for dates strictly before today. On today the button
            // is disabled and dimmed to 0.3 alpha, and the check inside onClick repeats the same
            // guard.
            val isPast = date.isBefore(today)
            IconButton(
                onClick = { if (isPast) onChangeDate(date.plusDays(1)) },
                enabled = isPast,
                modifier = Modifier.alpha(if (isPast) 1f else 0.3f),
            ) { Icon(Icons.Rounded.ChevronRight, contentDescription = "次の日") }
        }

        // The loaded flag tells "not loaded yet" (no note) apart from "loaded but steps is null"
        // (a read-failure note).
        StepsCard(detail?.steps, goalSteps, theme, loaded = detail != null)

        // ── サマリー指標 ──
        detail?.let { d ->
            val act = d.activity
            // Each measured value is null when the day has no activity record. Steps and the body
            // figures are always passed.
            SummaryGrid(StepStatistics.summary(
                steps = d.steps, measuredDistanceMeters = act?.distanceMeters,
                measuredEnergyKcal = act?.activeEnergyKcal, measuredFloors = act?.floors,
                heightCm = heightCm, weightKg = energyWeightKg,
            ))
        }

        // ── 1時間ごとの歩数 ──
        detail?.let { d ->
            if (d.hours.size == 24) HourlyStepsCard(d.hours, goalSteps, date, theme)
        }

        // The spinner sits below the cards rather than replacing them, so data that is already
        // shown stays in place during a reload.
        if (loading) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    color = theme.accentStart,
                )
            }
        }
    }
}

/**
 * Draws the step count, a goal badge, a progress bar and a status line. The loaded flag decides
 * whether a null steps value means "pending" or "failed".
 */
@Composable
private fun StepsCard(steps: Int?, goal: Int, theme: MainichiTheme, loaded: Boolean) {
    // Formats with Japanese digit grouping, for example 12345 becomes "12,345".
    val fmt = NumberFormat.getIntegerInstance(Locale.JAPAN)
    // A goal of zero or less never counts as achieved and leaves progress at 0.
    val achieved = steps != null && goal > 0 && steps >= goal
    // For example, 6,500 steps against a goal of 8,000 gives 0.8125, while 12,000 steps is clamped
    // to 1.
    val progress = if (steps != null && goal > 0) (steps.toFloat() / goal).coerceIn(0f, 1f) else 0f

    AppCard {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                steps?.let { fmt.format(it) } ?: "—",
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            Spacer(Modifier.width(6.dp))
            Text(
                "歩",
                color = theme.textSecondary,
                fontSize = 15.sp,
                modifier = Modifier.padding(bottom = 6.dp),
            )
            Spacer(Modifier.weight(1f))
            if (achieved) {
                Icon(Icons.Rounded.CheckCircle, contentDescription = null, tint = theme.achieved)
                Text(" 達成", color = theme.achieved, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // 目標進捗バー
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .background(theme.border, RoundedCornerShape(4.dp)),
        ) {
            // The width is held at a minimum of 1%, so a sliver stays visible at zero steps or
            // before loading.
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction = progress.coerceAtLeast(0.01f))
                    .height(8.dp)
                    .background(
                        if (achieved) theme.achieved else theme.accentStart,
                        RoundedCornerShape(4.dp),
                    ),
            )
        }
        // The order of the branches matters. The loaded check comes first so that no failure text
        // appears before data arrives, and goal <= 0 is checked before any goal text is built. For
        // example, a goal of 8,000 with 6,500 steps reports 1,500 steps remaining.
        val note = when {
            !loaded       -> null
            steps == null -> "この日の歩数を Health Connect から読めませんでした。"
            goal <= 0     -> null
            achieved      -> "目標 ${fmt.format(goal)} 歩を達成"
            else          -> "目標 ${fmt.format(goal)} 歩まであと ${fmt.format(goal - steps)} 歩"
        }
        if (note != null) {
            Text(note, color = theme.textSecondary, fontSize = 13.sp)
        }
    }
}
