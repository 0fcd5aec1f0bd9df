/*
 * Builds the plan screen from two read-only states: WeightPlanUiState for the calibration and plan
 * numbers, and WeightUiState for forecast visibility, entries and the weight goal. When forecasts
 * are off or no weight is recorded, it shows a single guard card and stops. Otherwise it stacks an
 * optional notice, the calibration card, then either the plan card or a prompt, and adds a goal
 * card when a goal is set. Every edit leaves through a callback, so shown values change only when
 * the caller supplies new state. The only local state is the clear-confirmation flag and each
 * number input's editing state.
 */
package dev.garvano.steptracker.ui.plan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.garvano.steptracker.core.weight.WeightForecast
import dev.garvano.steptracker.core.weight.WeightPlan
import dev.garvano.steptracker.ui.MainichiTheme
import dev.garvano.steptracker.ui.components.AppCard
import dev.garvano.steptracker.ui.explain.ExplainButton
import dev.garvano.steptracker.ui.explain.ExplainTopic
import dev.garvano.steptracker.ui.weight.WeightUiState
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 計画画面。体重記録との照合と、それを使ったこれからの計画を表示する。
 */
@Composable
fun PlanScreen(
    theme: MainichiTheme,
    state: WeightPlanUiState,
    weightState: WeightUiState,
    onCalibrationPeriod: (LocalDate, LocalDate) -> Unit,
    onQuickStart: (days: Int) -> Unit,
    onCalibrationIntake: (Double) -> Unit,
    onMaintenance: (Double) -> Unit,
    onCalibrationSteps: (Double) -> Unit,
    onUseRecordedSteps: () -> Unit,
    onPlanIntake: (Double) -> Unit,
    onPlanSteps: (Double) -> Unit,
    onPlanHorizon: (Double) -> Unit,
    onClearPlan: () -> Unit,
    onShowForecast: () -> Unit,
    onRecordWeight: () -> Unit,
    onExplain: (ExplainTopic) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The column is capped at 720 dp once the window is wider than 760 dp, and centered; narrower
    // windows use their full width. An 800 dp window gets a 720 dp column, a 700 dp window a 700
    // dp one.
    BoxWithConstraints(modifier.fillMaxSize()) {
        val contentWidth = if (maxWidth > 760.dp) 720.dp else maxWidth
        Column(
            modifier =
                Modifier
                    .widthIn(max = contentWidth)
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // The two guards are checked in this order, and each returns from the Column so no
            // other card is built. With forecasts off, that card wins even when there are no
            // entries either.
            if (!weightState.showsForecast) {
                AppCard(title = "これからの計画") {
                    Text(
                        text = "体重の予測はオフになっています。",
                        fontSize = 15.sp,
                        color = theme.textSecondary,
                    )
                    TextButton(onClick = onShowForecast) { Text("予測を表示する") }
                }
                return@Column
            }
            if (weightState.entries.isEmpty()) {
                AppCard(title = "これからの計画") {
                    Text(
                        text = "計画を立てるには、体重の記録が 1 件必要です。",
                        fontSize = 15.sp,
                        color = theme.textSecondary,
                    )
                    TextButton(onClick = onRecordWeight) { Text("体重を記録する") }
                }
                return@Column
            }

            // The notice card appears only when state.notice is non-null.
            state.notice?.let { notice ->
                AppCard(title = "計画の状態") {
                    Text(notice, color = theme.textSecondary)
                }
            }

            CalibrationCard(
                theme = theme,
                state = state,
                onPeriod = onCalibrationPeriod,
                onQuickStart = onQuickStart,
                onIntake = onCalibrationIntake,
                onMaintenance = onMaintenance,
                onSteps = onCalibrationSteps,
                onUseRecordedSteps = onUseRecordedSteps,
                onExplain = { onExplain(ExplainTopic.CALIBRATION) },
            )

            val plan = state.plan
            // A null plan shows a prompt to record weight instead of the plan and goal cards.
            if (plan == null) {
                AppCard(title = "これからの計画") {
                    Text(
                        text = "直近 7 日に体重の記録がないため、計画の数値を出していません。",
                        fontSize = 15.sp,
                        color = theme.textSecondary,
                    )
                    TextButton(onClick = onRecordWeight) { Text("体重を記録する") }
                }
            } else {
                PlanCard(
                    theme = theme,
                    state = state,
                    result = plan,
                    onIntake = onPlanIntake,
                    onSteps = onPlanSteps,
                    onHorizon = onPlanHorizon,
                    onClear = onClearPlan,
                    goalKg = weightState.weightGoalKg,
                    onExplain = { onExplain(ExplainTopic.PLAN) },
                )
                // The goal card needs both a plan and a goal above 0; a goal of 0 or less hides
                // it.
                if (weightState.weightGoalKg > 0) {
                    GoalCard(theme, state, weightState.weightGoalKg)
                }
            }
        }
    }
}

/**
 * Shows the period used to match the calculation against the weight records, and the calibration
 * inputs: intake, steps and maintenance. Below them come a chart comparing records with the
 * calculated line, and the resulting mismatch. Period changes go out through onPeriod and
 * onQuickStart; the card never changes the period itself. Everything after the inputs is skipped
 * when calibration is null.
 */
@Composable
private fun CalibrationCard(
    theme: MainichiTheme,
    state: WeightPlanUiState,
    onPeriod: (LocalDate, LocalDate) -> Unit,
    onQuickStart: (days: Int) -> Unit,
    onIntake: (Double) -> Unit,
    onMaintenance: (Double) -> Unit,
    onSteps: (Double) -> Unit,
    onUseRecordedSteps: () -> Unit,
    onExplain: () -> Unit,
) {
    val calibration = state.calibration
    AppCard(title = "記録との照合") {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                "照合に使う期間",
                fontSize = 13.sp,
                color = theme.textSecondary,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.weight(1f))
            // The days-and-records summary appears only when a calibration exists.
            calibration?.let {
                Text(
                    "${it.days} 日間・記録 ${it.entryCount} 件",
                    fontSize = 13.sp,
                    color = theme.textSecondary,
                )
            }
        }

        // The start date can go back to the earliest entry, or to today if that entry is later.
        // With no entries it can go back three years.
        val today = LocalDate.now()
        val earliest = state.entries.minOfOrNull { it.date }
        val startLimit = earliest?.let { minOf(it, today) } ?: today.minusYears(3)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The start picker is capped by the current end date, and the end picker starts at the
            // current start date. Each onPick keeps the other end unchanged, so a pick cannot put
            // start after end.
            PlanDateButton(
                date = state.effectiveStartDate,
                min = startLimit,
                max = state.effectiveEndDate,
                description = "照合に使う期間の開始日",
                onPick = { onPeriod(it, state.effectiveEndDate) },
            )
            Text("〜", Modifier.align(Alignment.CenterVertically), fontSize = 13.sp, color = theme.textSecondary)
            PlanDateButton(
                date = state.effectiveEndDate,
                min = state.effectiveStartDate,
                max = today,
                description = "照合に使う期間の終了日",
                onPick = { onPeriod(state.effectiveStartDate, it) },
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each button passes a day count (14, 30 or 90) to onQuickStart; the caller decides
            // how that becomes a start date.
            listOf(14 to "2 週間前", 30 to "1 か月前", 90 to "3 か月前").forEach { (days, label) ->
                TextButton(onClick = { onQuickStart(days) }) {
                    Text(label, fontSize = 13.sp)
                }
            }
        }

        if (calibration == null) {
            Text(
                text = "この期間に体重の記録がありません。",
                fontSize = 13.sp,
                color = theme.textSecondary,
            )
        }

        // calibration is known to be non-null inside this branch, so startDate is read directly.
        // The note names the day the line begins, which is later than the picked start.
        if (calibration?.isLineStartShifted == true) {
            Text(
                text = "計算した線は ${calibration.startDate.format(
                    DateTimeFormatter.ofPattern("M月d日")
                )} から描いています" +
                    "(それ以前の 7 日間に体重の記録がないため)。",
                fontSize = 13.sp,
                color = theme.textSecondary,
            )
        }

        // The intake input appears only when an effective calibration intake exists. It moves in
        // 50 kcal steps within WeightPlan.intakeRange.
        state.effectiveCalibrationIntakeKcal?.let { intake ->
            PlanNumberInput(
                label = "摂取エネルギー(1 日あたりの平均)",
                unit = "kcal/日",
                value = intake,
                range = WeightPlan.intakeRange,
                step = 50.0,
                theme = theme,
                onCommit = onIntake,
            )
        }

        val stepSummary = state.stepSummary
        // The recorded-average line needs both an average and a non-zero day count, e.g. an 8,123
        // average with 20 of 30 days recorded.
        val actualSteps =
            if (stepSummary.averageSteps != null && stepSummary.totalDays > 0) {
                "記録の平均は ${formatSteps(stepSummary.averageSteps.toDouble())} 歩/日です" +
                    "(記録のある日 ${stepSummary.recordedDays} / ${stepSummary.totalDays} 日)"
            } else {
                null
            }

        // When no calibration steps were used, the goal steps are shown instead.
        val shownCalibrationSteps =
            state.calibrationStepsUsed ?: state.goalSteps.toDouble()
        // In manual mode the steps are editable, and the button to return to recorded steps is
        // hidden while calibrationStepsMustBeManual is set. Otherwise the value is read-only, and
        // the switch-to-manual button sends the shown value through onSteps; the card has no
        // separate manual flag of its own to set.
        if (state.calibrationStepsAreManual) {
            PlanNumberInput(
                label = "歩数(1 日あたりの平均)",
                unit = "歩/日",
                value = shownCalibrationSteps,
                range = WeightPlan.stepsRange,
                step = 500.0,
                theme = theme,
                onCommit = onSteps,
            )
            if (!state.calibrationStepsMustBeManual) {
                TextButton(onClick = onUseRecordedSteps) { Text("記録された歩数を使う") }
            }
        } else {
            Text(
                text = "歩数(1 日あたりの平均)",
                fontSize = 13.sp,
                color = theme.textSecondary,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "${formatSteps(shownCalibrationSteps)} 歩/日",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { onSteps(shownCalibrationSteps.toDouble()) }) {
                    Text("手入力に変更")
                }
            }
        }
        actualSteps?.let { Text(it, fontSize = 13.sp, color = theme.textSecondary) }
        // The note on when step records began shows only when stepRecordsBeganOn is set.
        state.stepRecordsBeganOn?.let { began ->
            Text(
                text = "歩数の記録は ${began.format(DateTimeFormatter.ofPattern("M月d日"))} からです",
                fontSize = 13.sp,
                color = theme.textSecondary,
            )
        }
        // Maintenance moves in 10 kcal steps within WeightPlan.maintenanceRange. The months
        // caption divides by 30.44, so a halfLifeDays of 91.32 shows as "3.0".
        state.effectiveMaintenanceKcalPerDay?.let { maintenance ->
            val range = WeightPlan.maintenanceRange
            // 半減期を月数にし、有限の正の値のときだけ添える。
            val tail =
                calibration?.projection
                    ?.let { it.halfLifeDays / 30.44 }
                    ?.takeIf { it.isFinite() && it > 0 }
                    ?.let { months ->
                        "収束体重との差が半分になるまで ${"%.1f".format(Locale.JAPAN, months)} か月"
                    }
            PlanNumberInput(
                label = "基礎代謝と生活活動の合計",
                unit = "kcal/日",
                value = maintenance,
                range = range,
                step = 10.0,
                theme = theme,
                onCommit = onMaintenance,
                caption = "家事や立ち仕事を含む、歩行以外の消費エネルギーの合計です。基礎代謝の 1.15〜1.30 倍が目安です。",
                secondaryCaption = tail,
            )
        }

        // Without a calibration the card ends after this message, skipping the chart, legend,
        // mismatch and explain button.
        if (calibration == null) {
            Text(
                text = "選んだ期間に体重の記録がありません。期間を長くしてご覧ください。",
                fontSize = 15.sp,
                color = theme.textSecondary,
            )
            return@AppCard
        }

        // The chart spans the picked period, not the shifted line start, so a shifted line begins
        // partway across.
        PlanChart(
            theme = theme,
            description = "記録と計算した線の比較",
            xStart = calibration.pickedStartDate,
            xEnd = calibration.pickedEndDate,
            curve = calibration.curve,
            records = calibration.records.map { it.date to it.kg },
            averages = calibration.averages,
        )
        // These colors repeat the ones PlanChart uses for records, averages and the dashed curve,
        // so changing one means changing the other to match.
        PlanLegend(
            items =
                listOf(
                    PlanLegendItem(PlanLegendMark.DOT, theme.accentStart.copy(alpha = 0.45f), "記録"),
                    PlanLegendItem(
                        PlanLegendMark.LINE,
                        theme.textPrimary.copy(alpha = 0.7f),
                        "7 日平均",
                    ),
                    PlanLegendItem(PlanLegendMark.DASH, theme.accentStart, "計算の線"),
                    PlanLegendItem(PlanLegendMark.BAND, theme.accentStart.copy(alpha = 0.25f), "計算の幅"),
                ),
            theme = theme,
        )
        HorizontalDivider(color = theme.border)

        // Shown in the error color when the entered intake falls outside what the records can be
        // matched against.
        if (state.isOutOfCalibrationRange) {
            Text(
                text = "入力した摂取エネルギーでは、記録に照合可能な範囲を外れます。",
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.error,
            )
        }

        // The block ends in a Text call, which returns Unit, so the elvis fallback runs only when
        // mismatchKg is null. The mismatch shows with two decimals, e.g. 0.4567 becomes "0.46 kg".
        calibration.mismatchKg?.let { mismatch ->
            Text("照合の誤差", fontSize = 13.sp, color = theme.textSecondary)
            Text(
                text = String.format(Locale.JAPAN, "%.2f kg", mismatch),
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "体重は日々 0.6〜0.7 kg ほど上下するので、誤差 1.0 kg 以下で十分です。",
                fontSize = 13.sp,
                color = theme.textSecondary,
            )
        } ?: Text(
            text = "記録と照合するには、体重の記録が 2 件以上必要です。",
            fontSize = 15.sp,
            color = theme.textSecondary,
        )
        ExplainButton(theme, onExplain)
    }
}

/**
 * Shows the forward plan: the intake and steps targets, a chart of the planned curve with
 * convergence and goal lines, and a horizon selector. Below them come the convergence weight,
 * half-life range and one-year weight. When result.isBelowMinBMI is set, the curve, the
 * convergence line and their legend entries are left out, and an error text replaces the numbers.
 * Clearing the plan goes through a confirmation dialog driven by confirmingClear.
 */
@Composable
private fun PlanCard(
    theme: MainichiTheme,
    state: WeightPlanUiState,
    result: WeightPlan.Result,
    onIntake: (Double) -> Unit,
    onSteps: (Double) -> Unit,
    onHorizon: (Double) -> Unit,
    onClear: () -> Unit,
    goalKg: Double,
    onExplain: () -> Unit,
) {
    var confirmingClear by remember { mutableStateOf(false) }
    AppCard(title = "これからの計画") {
        state.effectivePlanIntakeKcal?.let { intake ->
            val range = WeightPlan.intakeRange
            // 計画の摂取が照合時の摂取の何％か（照合時の値がないなら言わない）。
            val share =
                state.effectiveCalibrationIntakeKcal
                    ?.takeIf { it > 0 }
                    ?.let { "記録と照合した摂取エネルギーの ${(intake / it * 100).roundToInt()}%" }
            // A plan of 1,800 against a calibration intake of 2,000 gives a caption of 90%. The
            // second caption shows 90% of the intake, so 2,000 becomes 1,800 kcal/day.
            PlanNumberInput(
                label = "摂取エネルギーの目標\n(1 日あたりの平均)",
                unit = "kcal/日",
                value = intake,
                range = range,
                step = 50.0,
                theme = theme,
                onCommit = onIntake,
                caption = share,
                secondaryCaption = "消化過程で熱になる 10% を除いた ${formatSteps(intake * 0.9)} kcal/日 が体重の変化に反映されます",
            )
        }
        state.effectivePlanSteps?.let { steps ->
            PlanNumberInput(
                label = "歩数の目標(1 日あたりの平均)",
                unit = "歩/日",
                value = steps,
                range = WeightPlan.stepsRange,
                step = 500.0,
                theme = theme,
                onCommit = onSteps,
            )
        }

        // The chart rules and the legend entries below use the same two conditions, so they stay
        // in step: convergence when not below the BMI floor, goal when goalKg > 0. The goal label
        // sits above its line at the left, and the convergence label below its line at the right.
        val rules =
            buildList {
                if (!result.isBelowMinBMI) {
                    add(
                        PlanRule(
                            result.convergenceKg,
                            theme.textSecondary.copy(alpha = 0.6f),
                            "収束体重",
                            false,
                            dash = floatArrayOf(2f, 3f),
                        ),
                    )
                }
                if (goalKg > 0) {
                    add(
                        PlanRule(
                            goalKg,
                            theme.achieved.copy(alpha = 0.8f),
                            "目標",
                            true,
                            dash = floatArrayOf(4f, 4f),
                        ),
                    )
                }
            }
        // The x range follows the plan curve's own dates. With an empty curve it falls back to
        // today through today plus the saved horizon.
        val first = result.curve.firstOrNull()?.date ?: LocalDate.now()
        val last =
            result.curve.lastOrNull()?.date
                ?: LocalDate.now().plusDays(state.settings.planHorizonDays.toLong())
        PlanChart(
            theme = theme,
            description = "計画の体重の推移",
            xStart = first,
            xEnd = last,
            curve = result.curve,
            rules = rules,
            showCurve = !result.isBelowMinBMI,
        )
        val legend =
            buildList {
                if (!result.isBelowMinBMI) {
                    add(PlanLegendItem(PlanLegendMark.DASH, theme.accentStart, "計算の線"))
                    add(PlanLegendItem(PlanLegendMark.BAND, theme.accentStart.copy(alpha = 0.25f), "計算の幅"))
                    add(
                        PlanLegendItem(
                            PlanLegendMark.DASH,
                            theme.textSecondary.copy(alpha = 0.6f),
                            "収束体重",
                        ),
                    )
                }
                if (goalKg > 0) {
                    add(PlanLegendItem(PlanLegendMark.DASH, theme.achieved.copy(alpha = 0.8f), "目標"))
                }
            }
        PlanLegend(legend, theme)

        Text("グラフの期間", fontSize = 13.sp, color = theme.textSecondary)
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            // A choice shows as selected only on an exact Double match with the saved horizon, so
            // a saved value outside these choices leaves every button unselected.
            WeightPlan.horizonChoicesDays.forEachIndexed { index, days ->
                SegmentedButton(
                    selected = state.settings.planHorizonDays == days,
                    onClick = { onHorizon(days) },
                    shape = SegmentedButtonDefaults.itemShape(index, WeightPlan.horizonChoicesDays.size),
                    icon = {},
                ) { Text(horizonLabel(days), fontSize = 11.sp, maxLines = 1) }
            }
        }

        HorizontalDivider(color = theme.border)

        if (result.isBelowMinBMI) {
            Text(
                text = "この条件では、収束体重が低すぎるため数値を出していません。",
                fontSize = 15.sp,
                color = MaterialTheme.colorScheme.error,
            )
            Text(
                "歩数を減らすか、摂取エネルギーを戻してご覧ください。",
                fontSize = 13.sp,
                color = theme.textSecondary,
            )
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Text("収束体重", fontSize = 13.sp, color = theme.textSecondary)
                    Text(
                        "${formatKg(result.convergenceKg)} kg",
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                        color =
                            when {
                                // dropKg is positive for a loss. Under 0.05 kg either way is shown
                                // in neutral text, a loss in the accent color and a gain in the
                                // primary text color.
                                abs(result.dropKg) < 0.05 -> theme.textSecondary
                                result.dropKg > 0 -> theme.accentStart
                                else -> theme.textPrimary
                            },
                    )
                    Text(dropText(result.dropKg), fontSize = 13.sp, color = theme.textSecondary)
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Text("収束体重との差が半分になるまで", fontSize = 13.sp, color = theme.textSecondary)
                    Text(halfLifeText(result), fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            HorizontalDivider(color = theme.border)
            Text("1 年後", fontSize = 13.sp, color = theme.textSecondary)
            Text(
                "${formatKg(result.oneYearKg)} kg 前後",
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        ExplainButton(theme, onExplain)
        // The clear button shows only while settings.hasPlan is set.
        if (state.settings.hasPlan) {
            // 計画を消す前に確認ダイアログを出す。
            TextButton(onClick = { confirmingClear = true }) {
                Text(text = "計画を消す", color = theme.textSecondary, fontSize = 13.sp)
            }
        }
    }

    // The dialog sits outside the card but follows confirmingClear. Confirming clears the flag and
    // then calls onClear; dismissing or "やめる" only clears the flag.
    if (confirmingClear) {
        AlertDialog(
            onDismissRequest = { confirmingClear = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmingClear = false
                        onClear()
                    },
                ) { Text("計画を消す") }
            },
            dismissButton = {
                TextButton(onClick = { confirmingClear = false }) { Text("やめる") }
            },
            title = { Text("計画を消しますか") },
            text = {
                Text(
                    "摂取エネルギーの目標と歩数の目標を空にします。" +
                        "数値は記録を元にした値に戻ります(記録と照合の履歴は残ります)。",
                )
            },
        )
    }
}

/**
 * Reports what the goal weight requires under the plan, based on state.goalOutcome. A null outcome
 * shows only the intake note, if there is one.
 */
@Composable
private fun GoalCard(
    theme: MainichiTheme,
    state: WeightPlanUiState,
    goalKg: Double,
) {
    AppCard(title = "目標から逆算") {
        val target = state.goalOutcome
        // NeedsSteps rounds to the nearest 100: 8,449 gives 84.49 → 84 → 8,400, and 8,450 gives
        // 84.5 → 85 → 8,500. Unreachable shows reachableKg with no decimals.
        when (target) {
            is WeightForecast.GoalOutcome.NeedsSteps -> {
                Text(
                    String.format(Locale.JAPAN, "目標体重 %.1f kg に必要な歩数", goalKg),
                    fontSize = 13.sp,
                    color = theme.textSecondary,
                )
                // 100 歩単位に丸めて表示する。
                Text(
                    "${NumberFormat.getIntegerInstance(Locale.JAPAN).format((target.steps / 100).roundToInt() * 100)} 歩/日",
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            WeightForecast.GoalOutcome.ReachedWithCurrentSteps ->
                Text(
                    String.format(
                        Locale.JAPAN,
                        "目標 %.1f kg には、歩数の目標のままでも届く見込みです。",
                        goalKg,
                    ),
                    fontSize = 15.sp,
                )
            WeightForecast.GoalOutcome.TooLow ->
                Text(
                    "目標体重が低すぎるため、必要な歩数は計算していません。",
                    fontSize = 15.sp,
                )
            is WeightForecast.GoalOutcome.Unreachable ->
                Text(
                    String.format(
                        Locale.JAPAN,
                        "目標 %.1f kg には届かない見込みです。歩数だけで届く範囲は約 %.0f kg です。",
                        goalKg,
                        target.reachableKg,
                    ),
                    fontSize = 15.sp,
                )
            null -> Unit
        }
        // The intake note is added under any outcome, as long as a plan intake exists.
        state.effectivePlanIntakeKcal?.let { intake ->
            Text(
                "摂取エネルギーの目標 ${formatSteps(intake)} kcal/日 で計算しています。",
                fontSize = 13.sp,
                color = theme.textSecondary,
            )
        }
    }
}

/**
 * Uses the same 0.05 kg threshold as the convergence color. Otherwise it formats the size of the
 * change to one decimal, so −1.26 reads as 1.3 kg up.
 */
private fun dropText(drop: Double): String {
    if (abs(drop) < 0.05) return "いまとほぼ変わりません"
    val value = String.format(Locale.JAPAN, "%.1f", abs(drop))
    return if (drop > 0) "いまより $value kg 下がります" else "いまより $value kg 上がります"
}

/** 収束体重との差が半分になるまでの期間を、幅のある月数で表す。 */
private fun halfLifeText(result: WeightPlan.Result): String {
    // Converts both bounds at 30.4 days per month and rounds each. 60 and 100 days give 2 and 3,
    // so "2 〜 3 か月"; 85 and 95 days both round to 3, so "約 3 か月".
    val lo = (result.halfLifeLowDays / 30.4).roundToInt()
    val hi = (result.halfLifeHighDays / 30.4).roundToInt()
    return if (lo == hi) "約 $lo か月" else "$lo 〜 $hi か月"
}

/**
 * Matches on the whole-day part, so 182.5 reads as half a year. Only 30, 90, 182, 365 and 730 have
 * their own labels; any other value reads as three years.
 */
private fun horizonLabel(days: Double): String =
    when (days.toInt()) {
        30 -> "1 か月"
        90 -> "3 か月"
        182 -> "半年"
        365 -> "1 年"
        730 -> "2 年"
        else -> "3 年"
    }

/**
 * One decimal in the Japanese locale.
 */
private fun formatKg(value: Double): String = String.format(Locale.JAPAN, "%.1f", value)

/**
 * Rounds to the nearest integer and groups thousands, e.g. 12345.6 becomes "12,346"; kcal values
 * use it too.
 */
private fun formatSteps(value: Double): String =
    NumberFormat.getIntegerInstance(Locale.JAPAN).format(value.roundToInt())

private val showLabel: @Composable RowScope.() -> Unit = {
    Text("表示する", fontWeight = FontWeight.SemiBold)
}

private val recordWeightLabel: @Composable RowScope.() -> Unit = {
    Text("体重を記録する", fontWeight = FontWeight.SemiBold)
}

private val recordWeightActionLabel: @Composable RowScope.() -> Unit = {
    Text("体重を記録する", fontWeight = FontWeight.SemiBold)
}

private val fixLabel: @Composable RowScope.() -> Unit = { Text("修正する") }

private val backToAverageLabel: @Composable RowScope.() -> Unit = { Text("記録の平均に戻す") }

/** 空＝本文に何も足さない。 */
private val emptyContent: @Composable () -> Unit = {}

private val deleteLabel: @Composable RowScope.() -> Unit = {
    Text("消す", color = MaterialTheme.colorScheme.error)
}

private val quitLabel: @Composable RowScope.() -> Unit = { Text("やめる") }

private val deleteConfirmTitle: @Composable () -> Unit = { Text("計画を消しますか") }

private val deleteConfirmMessage: @Composable () -> Unit = { Text("計画の条件を消します。「記録との照合」で合わせた設定と、体重の記録は消えません。") }
