package dev.garvano.steptracker.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import dev.garvano.steptracker.core.weight.WeightForecast
import dev.garvano.steptracker.ui.explain.DetailEntry
import dev.garvano.steptracker.ui.explain.ExplainScreen
import dev.garvano.steptracker.ui.explain.ExplainTopic
import dev.garvano.steptracker.ui.explain.HowToScreen
import dev.garvano.steptracker.ui.explain.ModelDetailScreen
import dev.garvano.steptracker.ui.plan.WeightPlanUiState
import dev.garvano.steptracker.ui.weight.WeightUiState
import java.time.LocalDate

@Composable
private fun homeTopBar(
    theme: MainichiTheme,
    info: String,
    infoState: MutableState<String>,
    infoStack: List<String>,
) {
    TopAppBar(
        title = {
            Text(
                when {
                    // These prefixes must match the ones the pane checks, or the title and content
                    // disagree.
                    info.startsWith("explain:") -> "この数字について"
                    info.startsWith("detail:") -> "くわしいしくみ"
                    else -> "使い方"
                },
            )
        },
        navigationIcon = {
            IconButton(onClick = { popInfo(infoStack, infoState) }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "ホームへ戻る")
            }
        },
        actions = {
            if (info.startsWith("explain:")) {
                // Close sets the info key straight to an empty string instead of popping one level
                // like the back arrow.
                TextButton(onClick = { setInfo(infoState, "") }) { Text("閉じる") }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent,
            navigationIconContentColor = theme.textPrimary,
            titleContentColor = theme.textPrimary,
            actionIconContentColor = theme.textPrimary,
        ),
    )
}

@Composable
private fun explainOrDetailPane(
    state: WeightUiState,
    info: String,
    theme: MainichiTheme,
    infoState: MutableState<String>,
    infoStack: List<String>,
    planState: WeightPlanUiState,
    padding: PaddingValues,
) {
    val forecast = state.forecast
    val result = forecast?.result
    when {
        info.startsWith("explain:") -> {
            // The text after "explain:" must be an exact ExplainTopic name; valueOf throws
            // IllegalArgumentException for any other suffix, including an empty one.
            val topic = ExplainTopic.valueOf(info.removePrefix("explain:"))
            // A goal of zero or less counts as no goal. The outcome is also null whenever there is
            // no forecast result.
            val outcome = if (result != null && state.weightGoalKg > 0.0) {
                WeightForecast.goalOutcome(state.weightGoalKg, state.heightCm, result)
            } else {
                null
            }
            ExplainScreen(
                topic = topic,
                theme = theme,
                result = result,
                outcome = outcome,
                // 「しくみをくわしく」へ飛ぶ。受け皿はトピックで変える
                onOpenDetails = {
                    val entry = if (topic == ExplainTopic.PLAN || topic == ExplainTopic.CALIBRATION) {
                        // PLAN and CALIBRATION topics open the plan details. Every other topic
                        // opens the forecast details.
                        DetailEntry.PLAN
                    } else {
                        DetailEntry.FORECAST
                    }
                    pushInfo(infoStack, infoState, "detail:${entry.name}")
                },
                modifier = Modifier.padding(padding),
            )
        }
        info.startsWith("detail:") -> {
            // The text after "detail:" must be an exact DetailEntry name, or valueOf throws. This
            // covers the "detail:HOW_TO" key pushed from the how-to screen.
            val entry = DetailEntry.valueOf(info.removePrefix("detail:"))
            // 事後検証はここで計算する。
            val hindsights = remember(result, state.entries) {
                if (result == null) {
                    emptyList()
                } else {
                    val input = WeightForecast.Input(
                        entries = state.entries,
                        averageSteps = state.averageSteps,
                        strideMeters = state.strideMeters,
                        today = LocalDate.now(),
                    )
                    // Days for which hindsight returns null are dropped, so the list can be
                    // shorter than hindsightDaysAgo or empty.
                    WeightForecast.hindsightDaysAgo.mapNotNull { days ->
                        WeightForecast.hindsight(input, days, result.startKg)
                    }
                }
            }
            // The plan is passed only for the PLAN entry and is null otherwise.
            ModelDetailScreen(
                theme = theme,
                entry = entry,
                result = result,
                plan = if (entry == DetailEntry.PLAN) planState.plan else null,
                hindsights = hindsights,
                modifier = Modifier.padding(padding),
            )
        }
        else -> HowToScreen(
            theme = theme,
            onOpenPlan = { pushInfo(infoStack, infoState, "detail:HOW_TO") },
            modifier = Modifier.padding(padding),
        )
    }
}

@Composable
private fun settingsTopBar(theme: MainichiTheme, infoState: MutableState<String>, settingsOpen: MutableState<Boolean>) {
    TopAppBar(
        title = {
            val sub = currentInfoKey(infoState)
            Text(
                when (sub) {
                    "bugReport" -> "不具合を報告する"
                    "reportText" -> "記録の中身を見る"
                    else -> "設定"
                },
            )
        },
        navigationIcon = {
            IconButton(onClick = { settingsBack(infoState, settingsOpen) }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "戻る")
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent,
            navigationIconContentColor = theme.textPrimary,
            titleContentColor = theme.textPrimary,
            actionIconContentColor = theme.textPrimary,
        ),
    )
}
