package dev.garvano.steptracker.ui

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import dev.garvano.steptracker.ui.bugreport.BugReportScreen
import dev.garvano.steptracker.ui.bugreport.ReportTextScreen
import dev.garvano.steptracker.ui.home.DayDetailScreen
import dev.garvano.steptracker.ui.home.dayDetailTitle
import dev.garvano.steptracker.ui.plan.WeightPlanUiState
import dev.garvano.steptracker.ui.settings.SettingsScreen
import dev.garvano.steptracker.ui.steps.Gate3StepUiState
import dev.garvano.steptracker.ui.weight.WeightUiState
import java.time.LocalDate

@Composable
private fun mainichiWalkContentPane(
    theme: MainichiTheme,
    context: Context,
    gate3StepCount: Int,
    gate3State: Gate3StepUiState,
    weightState: WeightUiState,
    weightPlanState: WeightPlanUiState,
    screenState: MutableState<String?>,
    onRequestManualActivity: () -> Unit,
    onResetManualSession: () -> Unit,
    onGoalStepsChange: (String) -> Unit,
    onTrackingModeChange: (TrackingModeSetting) -> Unit,
    onGateMetersChange: (Int) -> Unit,
    onAutoPauseMinutesChange: (Int) -> Unit,
    onStrideCentimetersChange: (Int) -> Unit,
    onReminderChange: (StepReminderPreferences) -> Unit,
    onSaveWeightPlanSettings: (WeightPlanSettings) -> Unit,
    onStartWatchdog: (Int) -> Unit,
    onStopWatchdog: () -> Unit,
    onHealthConnectAction: () -> Unit,
    infoStackState: MutableState<String?>,
    infoStack: MutableList<String>,
    reportTextState: MutableState<String?>,
    paddingValues: PaddingValues,
) {
    // The route string picks the pane. "bugReport" and "reportText" open those screens, and any
    // other value, including null, shows settings.
    when (screenState.value) {
        "bugReport" -> BugReportScreen(
            theme = theme,
            // Builds the report text from the current app state.
            onSubmitReport = remember(context, theme, gate3StepCount, gate3State, weightState, weightPlanState) {
                // Wrapping the report in a suspend lambda builds it only when the screen submits,
                // not on every recomposition. The remember keys recreate the lambda when any
                // captured value changes, so a report never uses values from an older composition.
                suspend {
                    buildMainichiWalkBugReport(
                        context = context,
                        theme = theme,
                        gate3StepCount = gate3StepCount,
                        gate3State = gate3State,
                        weightState = weightState,
                        weightPlanState = weightPlanState,
                    )
                }
            },
            onPreviewReport = remember(screenState) {
                { report: String ->
                    reportTextState.value = report
                    // The report text is stored before the route changes, so ReportTextScreen has
                    // it on its first composition. A null text is shown as an empty string.
                    screenState.value = "reportText"
                }
            },
            modifier = Modifier.padding(paddingValues),
        )

        "reportText" -> ReportTextScreen(
            reportText = reportTextState.value ?: "",
            modifier = Modifier.padding(paddingValues),
        )

        else -> SettingsScreen(
            theme,
            gate3State,
            weightState,
            onRequestManualActivity,
            onResetManualSession,
            onGoalStepsChange,
            onTrackingModeChange,
            onGateMetersChange,
            onAutoPauseMinutesChange,
            onStrideCentimetersChange,
            onReminderChange,
            remember(screenState) {
                {
                    // Settings opens the bug report by changing the route string.
                    screenState.value = "bugReport"
                }
            },
            onSaveWeightPlanSettings,
            gate3StepCount,
            onStartWatchdog,
            onStopWatchdog,
            onHealthConnectAction,
            remember(infoStackState, infoStack) {
                {
                    // Remembered per stack and state so SettingsScreen gets the same handler
                    // instances across recompositions.
                    pushInfo(infoStack, infoStackState, "detail:HOW_TO")
                }
            },
            remember(infoStackState, infoStack) {
                {
                    pushInfo(infoStack, infoStackState, "howto")
                }
            },
            modifier = Modifier.padding(paddingValues),
        )
    }
}

/**
 * TopAppBar is experimental in Material3 and needs this opt-in. The transparent container lets the
 * theme background show behind the bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun mainichiWalkTopBar(
    theme: MainichiTheme,
    detailDate: LocalDate?,
    selectedDateState: MutableState<String?>,
) {
    // detailDate must be non-null whenever this bar is composed, because `!!` throws
    // NullPointerException otherwise.
    TopAppBar(
        title = {
            Text(dayDetailTitle(detailDate!!))
        },
        actions = {
            TextButton(onClick = { selectedDateState.value = null }) {
                MainichiWalkAppButtonLabel()
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent,
            titleContentColor = theme.textPrimary,
            actionIconContentColor = theme.textPrimary,
        ),
    )
}

@Composable
private fun dayDetailPane(
    detailDate: LocalDate?,
    gate3StepCount: Int,
    weightState: WeightUiState,
    theme: MainichiTheme,
    onRequestDayDataAccess: suspend (LocalDate) -> Unit,
    selectedDateState: MutableState<String?>,
    paddingValues: PaddingValues,
) {
    // This has the same non-null precondition as the top bar. A picked date is stored through
    // LocalDate.toString, so it is in ISO yyyy-MM-dd form.
    DayDetailScreen(
        date = detailDate!!,
        fallbackTodayStepCount = gate3StepCount,
        heightCm = weightState.heightCm,
        effectiveWeightKg = weightState.effectiveWeightKg,
        theme = theme,
        onRequestDayDataAccess = onRequestDayDataAccess,
        onSelectDate = remember(selectedDateState) {
            { newDate: LocalDate -> selectedDateState.value = newDate.toString() }
        },
        modifier = Modifier.padding(paddingValues),
    )
}
