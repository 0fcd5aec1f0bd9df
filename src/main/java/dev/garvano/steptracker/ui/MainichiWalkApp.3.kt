package dev.garvano.steptracker.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import dev.garvano.steptracker.ui.plan.WeightPlanUiState
import dev.garvano.steptracker.ui.steps.Gate3StepUiState
import dev.garvano.steptracker.ui.weight.WeightUiState
import java.time.LocalDate

// Builds the main screen body for the current app state: the top of the info stack,
// the settings view, the detail view of a single date, or the default tab scaffold.
@Composable
private fun MainichiWalkAppContent_lambda_23_0(
    theme: MainichiTheme,
    infoStack: List<String>,
    infoStackState: MutableState<String>,
    settingsReturnState: MutableState<String>,
    showSettingsState: MutableState<Boolean>,
    detailDateState: MutableState<String?>,
    weightState: WeightUiState,
    weightPlanState: WeightPlanUiState,
    context: Context,
    stepGoal: Int,
    gate3Step: Gate3StepUiState,
    onDetermination: () -> Unit,
    onHealthConnect: () -> Unit,
    onDarkModeChange: (DarkModePreference) -> Unit,
    onBurstConfigChange: (BurstConfig) -> Unit,
    onApplyThemePalette: (ThemePaletteStyle) -> Unit,
    onWorkoutMuscleGroupsChange: (Set<WorkoutMuscleGroup>) -> Unit,
    onGate3StepMaxChange: (Int) -> Unit,
    onGate3CooldownSecChange: (Int) -> Unit,
    onGate3WindowSecChange: (Int) -> Unit,
    onGate3PreviewValidationChange: (Boolean) -> Unit,
    onStopGate3: () -> Unit,
    onGate3ResetAdvancedDefaults: () -> Unit,
    settingsSectionState: MutableState<String?>,
    onDateWeightSend: (String, String) -> Unit,
    selectedTab: AppTab,
    selectedTabState: MutableState<String>,
    melodyEnabled: Boolean,
    onStartGate3: () -> Unit,
    onStartWalking: () -> Unit,
    onBodyEstimateChange: (WeightEstimate?) -> Unit,
    onMelodyToggle: (Boolean) -> Unit,
    onStopWalking: () -> Unit,
    onRunTrainingAction: (String, Int, Int) -> Unit,
    onOnboardingEdit: (String) -> Unit,
    onOnboardingComplete: () -> Unit,
    onRefreshWeight: () -> Unit,
    onWeightPlanReset: () -> Unit,
    onWeightPlanSave: () -> Unit,
    onQuickWeightSend: (String, String) -> Unit,
    onWeightPlanChange: (String, String) -> Unit,
    onWeightDirectionChange: (String) -> Unit,
    onWeightGoalModeChange: (String) -> Unit,
    onWeightTargetModeChange: (String) -> Unit,
    onBmiTargetChange: (String) -> Unit,
    onWeightThresholdReset: () -> Unit,
    onWeightWeeklyGoalChange: (String) -> Unit,
    onWeightMonthlyGoalChange: (String) -> Unit,
    onWeightDailyMemo: (String) -> Unit,
    onWeightDailyMemoClear: () -> Unit,
) {
    // Each Scaffold below uses a transparent container, so this Box's theme background is the one
    // visible fill behind every screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(theme.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // The top of the info stack is its last element. An empty stack gives null and falls
        // through to the later branches.
        val infoTitle = infoStack.lastOrNull()
        // Branch order sets precedence: an open info page covers settings, settings covers a
        // date's detail view, and the tab scaffold shows only when none of the others apply.
        when {
            infoTitle != null -> {
                // This handler exists only while the info branch is composed, so each back press
                // pops one entry. When the stack empties, the next state down takes over.
                BackHandler { MainichiWalkAppContent_popInfo(infoStack, infoStackState) }
                Scaffold(
                    topBar = {
                        MainichiWalkAppContent_lambda_23_0_0_1(theme, infoTitle, infoStackState, infoStack)
                    },
                    containerColor = Color.Transparent,
                    contentColor = theme.textPrimary,
                ) { padding ->
                    MainichiWalkAppContent_lambda_23_0_0_2(
                        weightState,
                        infoTitle,
                        theme,
                        infoStackState,
                        infoStack,
                        weightPlanState,
                        padding,
                    )
                }
            }
            // Reached only when the info stack is empty, so settings never hides an open info
            // page.
            MainichiWalkAppContent_lambda_6(showSettingsState) -> {
                // Back from settings goes through settingsReturnState, which the settings top bar
                // and body also receive. Both exits therefore share the same return target.
                BackHandler { MainichiWalkAppContent_settingsBack(settingsReturnState, showSettingsState) }
                Scaffold(
                    topBar = {
                        MainichiWalkAppContent_lambda_23_0_0_4(theme, settingsReturnState, showSettingsState)
                    },
                    containerColor = Color.Transparent,
                    contentColor = theme.textPrimary,
                ) { padding ->
                    MainichiWalkAppContent_lambda_23_0_0_5(
                        theme,
                        context,
                        stepGoal,
                        gate3Step,
                        weightState,
                        weightPlanState,
                        settingsReturnState,
                        onDetermination,
                        onHealthConnect,
                        onDarkModeChange,
                        onBurstConfigChange,
                        onApplyThemePalette,
                        onWorkoutMuscleGroupsChange,
                        onGate3StepMaxChange,
                        onGate3CooldownSecChange,
                        onGate3WindowSecChange,
                        onGate3PreviewValidationChange,
                        onStopGate3,
                        onGate3ResetAdvancedDefaults,
                        infoStackState,
                        infoStack,
                        settingsSectionState,
                        padding,
                    )
                }
            }
            // A date detail view shows only when neither an info page nor settings is open.
            MainichiWalkAppContent_lambda_9(detailDateState) != null -> {
                // The non-null check in the branch condition is what lets `!!` hold here. The
                // stored string must be an ISO year-month-day date, or parse throws
                // DateTimeParseException during composition.
                val date = LocalDate.parse(MainichiWalkAppContent_lambda_9(detailDateState)!!)
                // Back writes null to the detail date. Settings cannot be open while this branch
                // shows, so the next composition lands on the tab scaffold.
                BackHandler { MainichiWalkAppContent_lambda_10(detailDateState, null) }
                Scaffold(
                    topBar = {
                        MainichiWalkAppContent_lambda_23_0_0_7(theme, date, detailDateState)
                    },
                    containerColor = Color.Transparent,
                    contentColor = theme.textPrimary,
                ) { padding ->
                    MainichiWalkAppContent_lambda_23_0_0_8(
                        date,
                        stepGoal,
                        weightState,
                        theme,
                        onDateWeightSend,
                        detailDateState,
                        padding,
                    )
                }
            }
            else -> {
                // This is the only branch with a bottom navigation bar. Info, settings and date
                // detail screens hide the tabs until they are closed.
                Scaffold(
                    topBar = {
                        MainichiWalkAppContent_lambda_23_0_0_9(theme, selectedTab, settingsReturnState, showSettingsState)
                    },
                    bottomBar = {
                        NavigationBar(
                            containerColor = theme.surface,
                        ) {
                            // Bar order follows AppTab declaration order. The selection is stored
                            // as the enum's name string, so renaming a constant changes what
                            // selectedTabState holds.
                            AppTab.entries.forEach { tab ->
                                NavigationBarItem(
                                    selected = selectedTab == tab,
                                    onClick = { MainichiWalkAppContent_lambda_3(selectedTabState, tab.name) },
                                    icon = { Icon(tab.icon, contentDescription = null) },
                                    label = { Text(tab.label) },
                                )
                            }
                        }
                    },
                    containerColor = Color.Transparent,
                    contentColor = theme.textPrimary,
                ) { padding ->
                    MainichiWalkAppContent_lambda_23_0_0_11(
                        selectedTab,
                        theme,
                        gate3Step,
                        stepGoal,
                        weightState,
                        melodyEnabled,
                        onStopGate3,
                        onStartGate3,
                        detailDateState,
                        onDetermination,
                        onHealthConnect,
                        onStartWalking,
                        onBodyEstimateChange,
                        onMelodyToggle,
                        onStopWalking,
                        onRunTrainingAction,
                        onOnboardingEdit,
                        onOnboardingComplete,
                        onRefreshWeight,
                        onWeightPlanReset,
                        onWeightPlanSave,
                        showSettingsState,
                        onBurstConfigChange,
                        infoStackState,
                        infoStack,
                        onQuickWeightSend,
                        weightPlanState,
                        onWeightPlanChange,
                        onWeightDirectionChange,
                        onWeightGoalModeChange,
                        onWeightTargetModeChange,
                        onBmiTargetChange,
                        onWeightThresholdReset,
                        onWeightWeeklyGoalChange,
                        onWeightMonthlyGoalChange,
                        onWeightDailyMemo,
                        onWeightDailyMemoClear,
                        selectedTabState,
                        padding,
                    )
                }
            }
        }
    }
}
