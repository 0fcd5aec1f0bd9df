/*
 * Draws the step-history screen: a period selector, a swipeable block with previous/next
 * navigation, a chart or hourly card, a summary card, a change-versus-previous card, and then the
 * weight section. Every value shown comes from stepState.history and weightState, and every user
 * action goes back out through a callback. The only state kept here is the scroll position and the
 * running drag distance. When the caller answers onPeriodSelected or onMovePeriod with a new
 * period or anchor, the swipe handler is rebuilt with fresh values.
 */
package dev.garvano.steptracker.ui.history

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.garvano.steptracker.core.history.HistoryPeriod
import dev.garvano.steptracker.core.history.HistoryPoint
import dev.garvano.steptracker.core.steps.HourlySteps
import dev.garvano.steptracker.ui.MainichiTheme
import dev.garvano.steptracker.ui.components.AppCard
import dev.garvano.steptracker.ui.explain.ExplainTopic
import dev.garvano.steptracker.ui.home.HourlyStepsCard
import dev.garvano.steptracker.ui.steps.Gate3StepUiState
import dev.garvano.steptracker.ui.weight.WeightSection
import dev.garvano.steptracker.ui.weight.WeightUiState
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Stateless apart from scroll and drag. Chart taps are routed by period: WEEK and MONTH bars open
 * a day, and YEAR bars reopen history as MONTH at the tapped date.
 */
@Composable
fun HistoryScreen(
    theme: MainichiTheme,
    stepState: Gate3StepUiState,
    onPeriodSelected: (HistoryPeriod) -> Unit,
    onMovePeriod: (Int) -> Unit,
    onRefresh: () -> Unit,
    weightState: WeightUiState,
    onSaveWeight: (LocalDate?, LocalDate, Double) -> Unit,
    onDeleteWeight: (LocalDate) -> Unit,
    onImportWeights: () -> Unit,
    onDismissWeightPrompt: () -> Unit,
    onDismissWeightNotice: () -> Unit,
    onDismissForecastHint: () -> Unit,
    onOpenSettings: () -> Unit,
    goalSteps: Int,
    onShowForecast: () -> Unit,
    onExplain: (ExplainTopic) -> Unit,
    onOpenDay: (LocalDate) -> Unit,
    onShowHistory: (HistoryPeriod, LocalDate) -> Unit,
    modifier: Modifier = Modifier,
) {
    val history = stepState.history
    BoxWithConstraints(modifier.fillMaxSize()) {
        // Caps the column on wide screens. A 900dp window gets a centred 720dp column, while a
        // 400dp phone uses its full width minus the padding.
        val contentWidth = if (maxWidth > 760.dp) 720.dp else maxWidth
        Column(
            modifier = Modifier
                .widthIn(max = contentWidth)
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                // The enum order sets both the button order and the itemShape index, so the first
                // and last buttons get the rounded outer ends.
                HistoryPeriod.entries.forEachIndexed { index, period ->
                    SegmentedButton(
                        selected = period == history.period,
                        onClick = { onPeriodSelected(period) },
                        shape = SegmentedButtonDefaults.itemShape(index, HistoryPeriod.entries.size),
                    ) { Text(period.label()) }
                }
            }

            val density = LocalDensity.current
            // The threshold is converted to pixels because drag deltas arrive in pixels. At
            // density 2.75 it is 165px.
            val swipeThresholdPx = with(density) { 60.dp.toPx() }
            Column(
                // Horizontal swipes past the threshold move to the previous or next period.
                modifier = Modifier.pointerInput(history.period, history.anchor, history.canGoForward) {
                    // Sums the signed horizontal movement of one gesture. It is reset on each drag
                    // start, so swipes never add up across gestures.
                    var drag = 0f
                    detectHorizontalDragGestures(
                        onDragStart = { drag = 0f },
                        onDragEnd = {
                            when {
                                // A leftward drag gives a negative sum and moves forward only when
                                // allowed. For example, -80dp moves +1, a 40dp drag does nothing,
                                // and a rightward drag past the threshold always moves back.
                                drag < -swipeThresholdPx && history.canGoForward -> onMovePeriod(1)
                                drag > swipeThresholdPx -> onMovePeriod(-1)
                            }
                        },
                        onHorizontalDrag = { _, delta -> drag += delta },
                    )
                },
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Mirrors the rightward swipe; going back has no guard here.
                    IconButton(onClick = { onMovePeriod(-1) }) { Text("‹") }
                    Text(
                        text = history.title.ifBlank { "歩数履歴" },
                        modifier = Modifier.weight(1f),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                    // Mirrors the leftward swipe. When forward is not allowed the button is
                    // disabled and dimmed to 30% opacity.
                    IconButton(
                        onClick = { onMovePeriod(1) },
                        enabled = history.canGoForward,
                        modifier = Modifier.alpha(if (history.canGoForward) 1f else 0.3f),
                    ) { Text("›") }
                }

                // Shown only when history carries a notice, with a button that hands the retry to
                // onRefresh.
                history.notice?.let { notice ->
                    AppCard(title = "履歴の取得") {
                        Text(notice)
                        OutlinedButton(onClick = onRefresh) { Text("再読み込み") }
                    }
                }

                // A loaded, non-empty DAY gets the hourly card. A DAY that is loading or empty
                // falls to the else branch and shows the loading or empty text there.
                if (history.period == HistoryPeriod.DAY && !history.isLoading && history.points.isNotEmpty()) {
                    // Points without an hour are dropped. If two points share an hour, associate
                    // keeps the later one.
                    val stepsByHour = history.points
                        .filter { it.hour != null }
                        .associate { it.hour!! to it.steps }
                    // Always builds 24 slots. An hour with no point gets null steps, not zero.
                    val hourly = (0..23).map { hour ->
                        HourlySteps(hour = hour, steps = stepsByHour[hour]?.toInt())
                    }
                    HourlyStepsCard(
                        hours = hourly,
                        goal = goalSteps,
                        date = history.anchor,
                        theme = theme,
                    )
                } else {
                    AppCard {
                        when {
                            history.isLoading -> Text("歩数履歴を読み込んでいます。", color = theme.textSecondary)
                            history.points.isEmpty() -> Text("この期間の記録はありません", color = theme.textSecondary)
                            else -> {
                                val summary = history.summary
                                // Goal text appears only when the summary counts at least one
                                // unit, for example "5 / 7" for a week.
                                val goalText = if (summary != null && summary.unitCount > 0) {
                                    "目標達成 ${summary.achievedCount} / ${summary.unitCount} ・ "
                                } else ""
                                // The caption describes what a tap does: on YEAR a bar opens that
                                // month, otherwise it opens that day's details.
                                val caption = goalText + if (history.period == HistoryPeriod.YEAR) {
                                    "棒をタップするとその月へ"
                                } else {
                                    "棒をタップするとその日の詳細"
                                }
                                // This title-plus-caption text is passed to the chart as its
                                // description.
                                val summaryDescription = "${history.title} の歩数。$caption"
                                HistoryPeriodChart(
                                    points = history.points,
                                    period = history.period,
                                    goal = goalSteps,
                                    theme = theme,
                                    description = summaryDescription,
                                    onTapPoint = { point ->
                                        when (history.period) {
                                            HistoryPeriod.WEEK, HistoryPeriod.MONTH -> onOpenDay(point.date)
                                            HistoryPeriod.YEAR -> onShowHistory(HistoryPeriod.MONTH, point.date)
                                            // This branch is reached only for WEEK, MONTH and
                                            // YEAR, so the DAY arm just keeps the when exhaustive.
                                            HistoryPeriod.DAY -> Unit
                                        }
                                    },
                                )
                                // The legend is shown only when there is a positive goal to
                                // compare against.
                                if (goalSteps > 0) {
                                    HistoryChartLegend(theme)
                                }
                                // The missing-data note appears only for null points dated today
                                // or earlier. Future days in the current period are naturally null
                                // and do not trigger it.
                                if (history.points.any { it.steps == null && !it.date.isAfter(LocalDate.now()) }) {
                                    Text(
                                        "短い灰色の印は取得できない区間です。欠測を0歩には置き換えていません。",
                                        color = theme.textSecondary,
                                        fontSize = 12.sp,
                                    )
                                }
                                Text(caption, color = theme.textSecondary, fontSize = 13.sp)
                            }
                        }
                    }
                }

                // Total and average show a dash when null, and the best row is left out when there
                // is no best point.
                AppCard(title = "サマリー") {
                    history.summary?.let { summary ->
                        summary.total?.let { SummaryRow("合計", "${it.formatLong()} 歩") } ?: SummaryRow("合計", "—")
                        SummaryRow(
                            "1 ${history.period.averageUnitLabel()}あたり平均",
                            summary.average?.let { "${it.formatLong()} 歩" } ?: "—",
                        )
                        summary.best?.let { best ->
                            SummaryRow("最も多かった${history.period.bestUnitLabel()}", best.formatBest(history.period))
                        }
                        // The block yields Unit, so the fallback below shows only when there is no summary.
                        Unit
                    } ?: Text("集計できる歩数がありません。", color = theme.textSecondary)
                }

                // The comparison card appears only when both a summary and a change rate exist.
                history.summary?.let { summary ->
                    summary.changeRate?.let { change ->
                        AppCard {
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text("前の${history.period.label()}と比べて", color = theme.textSecondary, fontSize = 13.sp)
                                    // Only non-negative values get an explicit plus. 12.6 shows
                                    // "+13%" and -4.4 shows "-4%", while -0.3 rounds to "0%"
                                    // without a plus because the sign test uses the unrounded
                                    // value.
                                    Text(
                                        "${if (change >= 0) "+" else ""}${change.roundToInt()}%",
                                        fontSize = 20.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                                // The previous total is optional; without it, only the percentage
                                // is shown.
                                summary.previousTotal?.let {
                                    Text("前回 ${it.formatLong()} 歩", color = theme.textSecondary, fontSize = 13.sp)
                                }
                            }
                        }
                    }
                }
            }

            // Placed outside the swipe column, so horizontal drags over the weight section do not
            // change the period. It still follows the same period and anchor.
            WeightSection(
                theme = theme,
                state = weightState,
                period = history.period,
                anchor = history.anchor,
                onSave = onSaveWeight,
                onDelete = onDeleteWeight,
                onImportHealthConnect = onImportWeights,
                onDismissPrompt = onDismissWeightPrompt,
                onDismissNotice = onDismissWeightNotice,
                onDismissForecastHint = onDismissForecastHint,
                onOpenSettings = onOpenSettings,
                onShowForecast = onShowForecast,
                onExplain = onExplain,
            )
        }
    }
}

/**
 * Label on the left, value on the right; the value is bold.
 */
@Composable
private fun SummaryRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label)
        Text(value, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Period names, used for the selector buttons and the comparison heading.
 */
private fun HistoryPeriod.label() = when (this) { HistoryPeriod.WEEK -> "週"; HistoryPeriod.MONTH -> "月"; HistoryPeriod.YEAR -> "年"; HistoryPeriod.DAY -> "日" }
/**
 * The unit the average is taken over. WEEK and MONTH average per day, YEAR per month, and DAY per
 * hour.
 */
private fun HistoryPeriod.averageUnitLabel() = when (this) { HistoryPeriod.WEEK, HistoryPeriod.MONTH -> "日"; HistoryPeriod.YEAR -> "か月"; HistoryPeriod.DAY -> "時間" }
/**
 * Same units as the average labels, but YEAR uses the calendar-month word instead of the
 * month-count word.
 */
private fun HistoryPeriod.bestUnitLabel() = when (this) { HistoryPeriod.WEEK, HistoryPeriod.MONTH -> "日"; HistoryPeriod.YEAR -> "月"; HistoryPeriod.DAY -> "時間" }

/**
 * A null step count is shown as 0. For DAY a missing hour is shown as 0, and WEEK or MONTH names
 * the point by month and day.
 */
private fun HistoryPoint.formatBest(period: HistoryPeriod): String {
    val value = "${(steps ?: 0L).formatLong()} 歩"
    val name = when (period) {
        HistoryPeriod.WEEK, HistoryPeriod.MONTH -> date.format(DateTimeFormatter.ofPattern("M月d日"))
        HistoryPeriod.YEAR -> date.format(DateTimeFormatter.ofPattern("M月"))
        HistoryPeriod.DAY -> "${hour ?: 0} 時"
    }
    return "$name ・ $value"
}

/**
 * Integer grouping in the Japanese locale, so 12345 becomes "12,345".
 */
private fun Long.formatLong(): String = NumberFormat.getIntegerInstance(Locale.JAPAN).format(this)
