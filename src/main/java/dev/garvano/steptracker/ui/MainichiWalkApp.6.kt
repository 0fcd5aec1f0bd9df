package dev.garvano.steptracker.ui

import androidx.compose.runtime.Composable
import dev.garvano.steptracker.data.repository.StepMode
import dev.garvano.steptracker.data.repository.TodayStepsResult
import dev.garvano.steptracker.data.repository.TodayStepsSource
import dev.garvano.steptracker.ui.plan.WeightPlanUiState
import dev.garvano.steptracker.ui.steps.Gate3StepCoordinator
import dev.garvano.steptracker.ui.steps.Gate3StepUiState
import dev.garvano.steptracker.ui.weight.WeightUiState
import java.time.Instant

/**
 * Feeds MainichiWalkAppContent fixed sample data. Every callback is an empty lambda, so nothing
 * triggered from the content changes any state here.
 */
@Composable
private fun MainichiWalkPreview() {
    // permissionNeeded, batterySettingsRecommended, isSaving and todayTracking are all true at
    // once, so the content receives each of these states in a single render. The step timestamp
    // comes from Instant.now() and differs on every call, and loadDayDetail always returns an
    // empty detail with null fields.
    MainichiWalkAppContent(
        theme = "Cream",
        onThemeChange = {},
        stepGoal = 8_000,
        onStepGoalChange = {},
        permissionNeeded = true,
        onStartWalk = {},
        onStopWalk = {},
        onRefresh = {},
        loadDayDetail = { Gate3StepCoordinator.DayDetail(null, emptyList(), null) },
        onHistoryPeriodSelected = { _, _ -> },
        steps = Gate3StepUiState(
            onboardingCompleted = true,
            stepTrackingMode = StepMode.Fast,
            permissionNeeded = true,
            batterySettingsRecommended = true,
            isSaving = true,
            todayTracking = true,
            todayResult = TodayStepsResult.Available(
                steps = 6_420,
                source = TodayStepsSource.Sensor,
                isSynced = false,
                isTracking = true,
                timestamp = Instant.now(),
            ),
        ),
        weight = WeightUiState(true),
        plan = WeightPlanUiState(true),
        onOpenSteps = {},
        onOpenWeight = {},
        onOpenPlan = {},
        onSoundToggle = {},
        onPeriodSelected = {},
        onTabIndex = {},
        onRequestPermission = {},
        onRangeChange = { _, _, _ -> },
        onDateSelected = {},
        onAddSteps = {},
        onSaveSteps = {},
        onDeleteSteps = {},
        onEditWeight = {},
        onNotifyToggle = {},
        onAutoStartToggle = {},
        onTargetChange = {},
        onHeightChange = {},
        onEnergySourceSelected = {},
        onWeightChange = {},
        onRangeSelected = { _, _ -> },
        onWeekStart = {},
        onGoalWeight = {},
        onBmiChange = {},
        onCalorieChange = {},
        onSavePlan = {},
        onProteinChange = {},
        onFatChange = {},
        onCarbChange = {},
        onResetPlan = {},
        onFinish = {},
    )
}
