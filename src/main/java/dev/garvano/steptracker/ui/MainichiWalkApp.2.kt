package dev.garvano.steptracker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import dev.garvano.steptracker.core.history.HistoryPeriod
import dev.garvano.steptracker.core.weight.EnergyWeightSource
import dev.garvano.steptracker.ui.plan.WeightPlanUiState
import dev.garvano.steptracker.ui.steps.Gate3StepCoordinator
import dev.garvano.steptracker.ui.steps.Gate3StepUiState
import dev.garvano.steptracker.ui.weight.WeightUiState
import java.time.LocalDate

// Lays out the app's main content: restores the saved tab and settings state,
// runs the refresh effects and wraps everything in the theme.
@Composable
private fun MainichiWalkAppContent(
    themeName: String,
    onThemeSelected: (MainichiTheme) -> Unit,
    goalSteps: Int,
    onGoalStepsChanged: (Int) -> Unit,
    activityHintDismissed: Boolean,
    onRequestActivityPermissions: () -> Unit,
    onRequestBackgroundRead: () -> Unit,
    onDismissActivityHint: () -> Unit,
    loadDay: suspend (LocalDate) -> Gate3StepCoordinator.DayDetail,
    onShowHistory: (HistoryPeriod, LocalDate) -> Unit,
    stepState: Gate3StepUiState,
    weightState: WeightUiState,
    weightPlanState: WeightPlanUiState,
    onChooseFastMode: () -> Unit,
    onChooseHealthConnectMode: () -> Unit,
    onRefreshSteps: () -> Unit,
    onHomeVisibilityChanged: (Boolean) -> Unit,
    onHistoryPeriodSelected: (HistoryPeriod) -> Unit,
    onMoveHistory: (Int) -> Unit,
    onRefreshHistory: () -> Unit,
    onSaveWeight: (LocalDate, LocalDate, Double) -> Unit,
    onDeleteWeight: (LocalDate) -> Unit,
    onImportWeights: () -> Unit,
    onDismissWeightPrompt: () -> Unit,
    onDismissWeightNotice: () -> Unit,
    onDismissForecastHint: () -> Unit,
    onWriteWeightChanged: (Boolean) -> Unit,
    onShowForecastChanged: (Boolean) -> Unit,
    onHeightChanged: (Double) -> Unit,
    onSettingWeightChanged: (Double) -> Unit,
    onEnergyWeightSourceChanged: (EnergyWeightSource) -> Unit,
    onWeightGoalChanged: (Double) -> Unit,
    onCalibrationPeriod: (LocalDate, LocalDate) -> Unit,
    onQuickCalibrationStart: (Int) -> Unit,
    onCalibrationIntake: (Double) -> Unit,
    onMaintenance: (Double) -> Unit,
    onCalibrationSteps: (Double) -> Unit,
    onUseRecordedCalibrationSteps: () -> Unit,
    onPlanIntake: (Double) -> Unit,
    onPlanSteps: (Double) -> Unit,
    onPlanHorizon: (Double) -> Unit,
    onClearPlan: () -> Unit,
    onRefreshPlan: () -> Unit,
) {
    // An unknown or stale saved theme name falls back to Cream instead of failing.
    val theme = MainichiTheme.entries.firstOrNull { it.name == themeName } ?: MainichiTheme.Cream
    // Tab 選択を process death 後にも保持する。
    var selectedTabName by rememberSaveable { mutableStateOf(AppTab.Home.name) }
    // An unknown saved tab name falls back to Home, so a renamed or removed tab never leaves the
    // UI without content.
    val selectedTab = AppTab.entries.firstOrNull { it.name == selectedTabName } ?: AppTab.Home
    // Saved, so settings stay open after recreation. Closing them always resets the tab to Home.
    var showSettings by rememberSaveable { mutableStateOf(false) }
    // While an operation is pending the home counts as hidden, and the value survives recreation
    // so the pending state is not lost.
    var pendingSensitiveOperation by rememberSaveable { mutableStateOf<String?>(null) }
    // 報告本文はメモリのみで保持するため、復元後に本文が失われていれば "bugReport" へ戻す。
    var pendingBugReportName by rememberSaveable { mutableStateOf("") }
    var bugReport by remember { mutableStateOf<String?>(null) }
    // The page name survives recreation but the report text does not. Opening the text page with
    // null text would show it empty, so navigation falls back to the report entry page instead.
    if (pendingBugReportName == "reportText" && bugReport == null) {
        pendingBugReportName = "bugReport"
    }
    val context = androidx.compose.ui.platform.LocalContext.current
    // `;` 区切りの文字列として保存し、空要素を除いて一覧にする。
    var bugReportAttachmentUris by rememberSaveable { mutableStateOf("") }
    // The split of an empty string yields one empty element, so the filter is what makes "" give
    // zero attachments. For example, "a;;b" gives [a, b]. This must match the ";" joins in the
    // settings callbacks.
    val bugReportAttachments = bugReportAttachmentUris.split(";").filter { it.isNotEmpty() }
    // ホームが前面に出ているか（設定・保留中の操作・添付が無く、ホームタブを選択中）。
    val lastSavedBugReport = if (showSettings) false else pendingSensitiveOperation == null && bugReportAttachments.isEmpty() && selectedTab == AppTab.Home
    // Both keys restart the effect, so a refresh fires on entering the History or Plan tab and
    // also when settings close while that tab is selected.
    LaunchedEffect(selectedTab, showSettings) {
        // 設定を閉じた状態で履歴・計画タブが表示されたら再読み込みする。
        if (!showSettings && selectedTab == AppTab.History) onRefreshHistory()
        if (!showSettings && selectedTab == AppTab.Plan) onRefreshPlan()
    }
    // ホームの表示状態を通知し、破棄時は非表示として通知する。
    DisposableEffect(lastSavedBugReport) {
        // DisposableEffect re-runs whenever the flag changes, and the old onDispose runs first. So
        // a change from true to false reports false twice, and a change from false to true reports
        // false and then true. The listener must tolerate repeated values.
        onHomeVisibilityChanged(lastSavedBugReport)
        // Leaving composition always reports the home as hidden, so the listener never keeps a
        // stale true.
        onDispose { onHomeVisibilityChanged(false) }
    }
    MainichiWalkTheme(theme) {
        // 本文の既定の文字色をテーマの文字色にそろえる。
        CompositionLocalProvider(LocalContentColor provides theme.textPrimary) {
        Box(
            modifier = androidx.compose.ui.Modifier
                .fillMaxSize()
                // 本文全体にテーマの背景色を敷く。
                .background(MaterialTheme.colorScheme.background),
        ) {
            // Settings replace the tab content entirely, so the tab screen leaves composition and
            // its remembered state is dropped.
            if (showSettings) {
                // パレットを渡し、画面の配色をテーマに揃える。
                CompositeActivitySettingsScreen(
                    sensitiveOperationPending = pendingSensitiveOperation != null,
                    goalSteps = goalSteps,
                    bugReportAttachmentCount = bugReportAttachments.size,
                    onDraftAttachmentsChanged = { bugReportAttachmentUris = it.joinToString(";") },
                    palette = theme.palette(),
                    onSelectTheme = onThemeSelected,
                    onGoalStepsCommitted = onGoalStepsChanged,
                    onBack = {
                        showSettings = false
                        selectedTabName = AppTab.Home.name
                    },
                    onSensitiveOperationStarted = { pendingSensitiveOperation = it },
                    onCancelSensitiveOperation = {
                        pendingSensitiveOperation = null
                    },
                    openPage = pendingBugReportName,
                    onOpenPage = { pendingBugReportName = it },
                    bugReportText = bugReport,
                    onBugReportTextChanged = { newText, newAtt ->
                        bugReport = newText
                        bugReportAttachmentUris = newAtt.joinToString(";")
                    },
                    stepState = stepState,
                    onChooseFastMode = onChooseFastMode,
                    onChooseHealthConnectMode = onChooseHealthConnectMode,
                    weightState = weightState,
                    weightPlanState = weightPlanState,
                    context = context,
                    onSaveWeight = onSaveWeight,
                    onDeleteWeight = onDeleteWeight,
                    onImportWeights = onImportWeights,
                    onDismissWeightPrompt = onDismissWeightPrompt,
                    onDismissNotice = onDismissWeightNotice,
                    onDismissForecastHint = onDismissForecastHint,
                    onWriteWeightChanged = onWriteWeightChanged,
                    onShowForecastChanged = onShowForecastChanged,
                    onHeightCommitted = onHeightChanged,
                    onSettingWeightCommitted = onSettingWeightChanged,
                    onEnergyWeightSourceChanged = onEnergyWeightSourceChanged,
                    onWeightGoalChanged = onWeightGoalChanged,
                    onCalibrationPeriod = onCalibrationPeriod,
                    onQuickCalibrationStart = onQuickCalibrationStart,
                    onCalibrationIntakeCommitted = onCalibrationIntake,
                    onMaintenanceCommitted = onMaintenance,
                    onCalibrationAverageStepsCommitted = onCalibrationSteps,
                    onUseRecordedCalibrationSteps = onUseRecordedCalibrationSteps,
                    onPlanIntakeCommitted = onPlanIntake,
                    onPlanAverageStepsCommitted = onPlanSteps,
                    onPlanHorizonCommitted = onPlanHorizon,
                    onClearPlan = onClearPlan,
                    modifier = androidx.compose.ui.Modifier.fillMaxSize(),
                )
            } else {
                // タブごとに画面の状態を分ける。
                androidx.compose.runtime.key(selectedTab) {
                    // Each branch is one full-screen composable, and adding an AppTab entry
                    // requires a branch here because the when is exhaustive.
                    when (selectedTab) {
                        AppTab.Home -> MainichiHomeScreen(
                            stepState = stepState,
                            goalSteps = goalSteps,
                            activityHintVisible = !activityHintDismissed,
                            onActivityHintClick = onRequestActivityPermissions,
                            onDismissActivityHint = onDismissActivityHint,
                            onRequestBackgroundRead = onRequestBackgroundRead,
                            onRefreshSteps = onRefreshSteps,
                            onOpenSettings = { showSettings = true },
                            modifier = androidx.compose.ui.Modifier.fillMaxSize(),
                        )
                        AppTab.History -> MainichiHistoryScreen(
                            loadDay = loadDay,
                            stepState = stepState,
                            onPeriodSelected = onHistoryPeriodSelected,
                            onMove = onMoveHistory,
                            onRefresh = onRefreshHistory,
                            onShowHistory = onShowHistory,
                            modifier = androidx.compose.ui.Modifier.fillMaxSize(),
                        )
                        AppTab.Plan -> MainichiPlanScreen(
                            weightPlanState = weightPlanState,
                            modifier = androidx.compose.ui.Modifier.fillMaxSize(),
                        )
                    }
                }
            }
        }
        }
    }
}
