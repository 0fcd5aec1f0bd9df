package dev.garvano.steptracker.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.health.connect.client.PermissionController
import com.google.android.play.core.ktx.launchReview
import com.google.android.play.core.ktx.requestReview
import com.google.android.play.core.review.ReviewManagerFactory
import dev.garvano.steptracker.core.history.HistoryPeriod
import dev.garvano.steptracker.core.review.ReviewPolicy
import dev.garvano.steptracker.core.weight.EnergyWeightSource
import dev.garvano.steptracker.data.InstallSource
import dev.garvano.steptracker.data.diagnostics.DiagnosticKind
import dev.garvano.steptracker.data.diagnostics.DiagnosticsStore
import dev.garvano.steptracker.data.healthconnect.HealthConnectStepDataSource
import dev.garvano.steptracker.data.healthconnect.HealthConnectWeightDataSource
import dev.garvano.steptracker.data.repository.TodayStepsResult
import dev.garvano.steptracker.data.settings.AppSettingsStore
import dev.garvano.steptracker.data.settings.ReviewPromptStore
import dev.garvano.steptracker.ui.plan.WeightPlanCoordinator
import dev.garvano.steptracker.ui.plan.WeightPlanUiState
import dev.garvano.steptracker.ui.steps.Gate3StepCoordinator
import dev.garvano.steptracker.ui.steps.Gate3StepUiState
import dev.garvano.steptracker.ui.steps.StepPermissionRequest
import dev.garvano.steptracker.ui.weight.WeightCoordinator
import dev.garvano.steptracker.ui.weight.WeightPermissionRequest
import dev.garvano.steptracker.ui.weight.WeightUiState
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun MainichiWalkApp(
    stepCoordinator: Gate3StepCoordinator,
    weightCoordinator: WeightCoordinator,
    weightPlanCoordinator: WeightPlanCoordinator,
) {
    val state = stepCoordinator.state
    val weightState = weightCoordinator.state
    val context = LocalContext.current
    val settingsStore = remember { AppSettingsStore(context) }
    // A null value means "not loaded yet"; lines further down substitute defaults for display.
    val themeName by settingsStore.themeName.collectAsState(initial = null)
    val goalSteps by settingsStore.goalSteps.collectAsState(initial = null)
    // This starts as true so the activity hint stays hidden until the stored value arrives,
    // instead of flashing on first frame.
    val activityHintDismissed by settingsStore.activityHintDismissed.collectAsState(initial = true)

    // The goal is pushed to all three coordinators only once a stored value exists. Until then
    // each keeps whatever goal it already holds, while the screen shows the 8,000 fallback.
    LaunchedEffect(goalSteps) {
        goalSteps?.let {
            stepCoordinator.setGoalSteps(it)
            weightCoordinator.setGoalSteps(it)
            weightPlanCoordinator.setGoalSteps(it)
        }
    }

    val scope = rememberCoroutineScope()
    val selectedTheme = themeName

    val planState = weightPlanCoordinator.state
    // Every launcher is registered on each composition, regardless of which request is pending.
    // Each one's result goes to exactly one coordinator callback.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        stepCoordinator.onActivityRecognitionResult(granted)
    }
    val healthConnectStepsPermissionLauncher = rememberLauncherForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { granted ->
        stepCoordinator.onHealthConnectPermissionResult(granted)
    }
    val healthConnectHistoryPermissionLauncher = rememberLauncherForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { granted ->
        stepCoordinator.onHealthConnectHistoryPermissionResult(granted)
    }
    val healthConnectActivityPermissionLauncher = rememberLauncherForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { granted ->
        stepCoordinator.onActivityPermissionResult(granted)
    }
    val healthConnectBackgroundPermissionLauncher = rememberLauncherForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { granted ->
        stepCoordinator.onBackgroundReadResult(granted)
    }
    val weightPermissionLauncher = rememberLauncherForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { granted ->
        weightCoordinator.onHealthConnectPermissionResult(granted)
    }
    // The effect restarts only when the pending request value changes. The request is handed back
    // to the coordinator before any launcher runs, and None exits before that hand-back, so an
    // idle state never reaches consumePermissionRequest.
    LaunchedEffect(state.permissionRequest) {
        val request = state.permissionRequest
        if (request == StepPermissionRequest.None) return@LaunchedEffect
        stepCoordinator.consumePermissionRequest(request)
        when (request) {
            StepPermissionRequest.None -> Unit
            // ACTIVITY_RECOGNITION is a runtime permission only from API 29 (Q). On older devices
            // no dialog exists, so the result is reported straight back as granted and the
            // coordinator follows the same path as after a real grant.
            StepPermissionRequest.ActivityRecognition -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permissionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION)
            } else {
                stepCoordinator.onActivityRecognitionResult(true)
            }
            StepPermissionRequest.HealthConnectSteps -> {
                // Step reads and the activity permissions are asked for in one Health Connect
                // dialog, so the result set handed to onHealthConnectPermissionResult can hold any
                // mix of them.
                healthConnectStepsPermissionLauncher.launch(
                    setOf(HealthConnectStepDataSource.readStepsPermission) +
                        HealthConnectStepDataSource.activityPermissions,
                )
            }
            StepPermissionRequest.HealthConnectHistory -> {
                healthConnectHistoryPermissionLauncher.launch(
                    setOf("android.permission.health.READ_HEALTH_DATA_HISTORY"),
                )
            }
            StepPermissionRequest.HealthConnectActivity -> {
                healthConnectActivityPermissionLauncher.launch(
                    HealthConnectStepDataSource.activityPermissions,
                )
            }
            StepPermissionRequest.HealthConnectBackground -> {
                healthConnectBackgroundPermissionLauncher.launch(
                    setOf("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"),
                )
            }
        }
    }
    // This mirrors the step request handling. The request is consumed first, and None never
    // reaches the coordinator. Read and write weight share one launcher, so both results arrive
    // through onHealthConnectPermissionResult.
    LaunchedEffect(weightState.permissionRequest) {
        val request = weightState.permissionRequest
        if (request == WeightPermissionRequest.None) return@LaunchedEffect
        weightCoordinator.consumePermissionRequest(request)
        when (request) {
            WeightPermissionRequest.None -> Unit
            WeightPermissionRequest.ReadWeight -> weightPermissionLauncher.launch(
                // History access is asked for alongside only while it is
                // available and not yet granted.
                buildSet {
                    add(HealthConnectWeightDataSource.readWeightPermission)
                    if (weightState.healthConnectHistoryAvailable &&
                        !weightState.healthConnectHistoryGranted
                    ) {
                        add("android.permission.health.READ_HEALTH_DATA_HISTORY")
                    }
                },
            )
            WeightPermissionRequest.WriteWeight -> weightPermissionLauncher.launch(
                setOf(HealthConnectWeightDataSource.writeWeightPermission),
            )
        }
    }
    val activity = LocalActivity.current
    val reviewPromptStore = remember { ReviewPromptStore(context) }
    val installedFromPlay = remember { InstallSource.isGooglePlay(context) }
    // Goal-reached review: armed two seconds after start so the first emissions
    // set a baseline, then fires at most once when live steps cross the goal.
    val reviewGate = remember { mutableStateOf(false) }
    val reviewFired = remember { mutableStateOf(false) }
    // Last observed step count, the baseline for goal-crossing detection.
    val previousSteps = remember { mutableStateOf<Int?>(null) }
    // Keyed on Unit, so this runs once each time the composable enters the composition.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        kotlinx.coroutines.delay(2000)
        reviewGate.value = true
    }
    // This is null whenever today's result is anything other than Available. A null value resets
    // the baseline, so the next real count has no previous value to cross from.
    val liveSteps = (state.today as? TodayStepsResult.Available)?.steps
    // Keyed on the step value, so it runs only when the count actually changes. A repeated
    // emission of the same number does not re-run the check.
    androidx.compose.runtime.LaunchedEffect(liveSteps) {
        // Update the baseline on every emission, before any early return.
        val prev = previousSteps.value
        previousSteps.value = liveSteps

        // A goal that has not loaded yet skips the check. The baseline above has already moved, so
        // the first emission after the goal arrives is compared against the last seen count.
        val goal = goalSteps ?: return@LaunchedEffect
        if (liveSteps == null ||
            !reviewGate.value ||
            reviewFired.value
        ) return@LaunchedEffect
        if (!ReviewPolicy.crossedGoal(prev, liveSteps, goal)) return@LaunchedEffect
        // The single shot is spent on the first crossing, before the install source, eligibility
        // or activity are checked. A crossing on a non-Play install or while ineligible therefore
        // still ends goal-based prompting for this composition.
        reviewFired.value = true
        // The in-app review is only requested for Play installs.
        if (!installedFromPlay) return@LaunchedEffect
        if (!reviewPromptStore.isEligible()) return@LaunchedEffect
        // Without a hosting activity the prompt is skipped. reviewFired is already set, but
        // nothing has been marked as asked.
        val current = activity ?: return@LaunchedEffect
        // This is marked before the request is made, so a request that throws or is never shown
        // still counts as asked for eligibility.
        reviewPromptStore.markAsked()
        try {
            val manager = ReviewManagerFactory.create(current)
            val reviewInfo = manager.requestReview()
            manager.launchReview(current, reviewInfo)
        } catch (t: Throwable) {
            // A failed prompt is not fatal; record the reason.
            DiagnosticsStore.get(context).log(
                DiagnosticKind.Warning,
                "review_request_failed type=${t.javaClass.simpleName}",
            )
        }
    }

    // These are fallbacks while settings are still loading. For example, with no stored goal the
    // screen shows 8,000, but the coordinators are not told until a real value loads.
    val activeTheme = selectedTheme ?: MainichiTheme.Cream.name
    val activeGoal = goalSteps ?: 8_000
    val hintDismissed = activityHintDismissed
    MainichiWalkAppContent(
        selectedTheme = activeTheme,
        onThemeChange = { theme -> scope.launch { settingsStore.setThemeName(theme.name) } },
        goalSteps = activeGoal,
        onGoalChange = { goal -> scope.launch { settingsStore.setGoalSteps(goal) } },
        activityHintDismissed = hintDismissed,
        onRequestActivityPermissions = stepCoordinator::requestActivityPermissions,
        onRequestBackgroundRead = stepCoordinator::requestBackgroundRead,
        onDismissActivityHint = { scope.launch { settingsStore.setActivityHintDismissed(true) } },
        loadDay = stepCoordinator::loadDay,
        onShowHistory = stepCoordinator::showHistory,
        stepState = state,
        weightState = weightState,
        planState = planState,
        onChooseFastMode = stepCoordinator::chooseFastMode,
        onChooseHealthConnectMode = stepCoordinator::chooseHealthConnectMode,
        onRefreshToday = stepCoordinator::refreshToday,
        onSetHomeVisible = stepCoordinator::setHomeVisible,
        onSelectHistoryPeriod = stepCoordinator::selectHistoryPeriod,
        onMoveHistory = stepCoordinator::moveHistory,
        onRefreshHistory = stepCoordinator::refreshHistory,
        onSaveManualWeight = weightCoordinator::saveManual,
        onDeleteWeightDay = weightCoordinator::delete,
        onRequestHealthConnectImport = weightCoordinator::requestHealthConnectImport,
        onDismissWeightPrompt = weightCoordinator::dismissPrompt,
        onDismissWeightNotice = weightCoordinator::dismissNotice,
        onDismissForecastHint = weightCoordinator::dismissForecastHint,
        onSetWriteToHealthConnect = weightCoordinator::setWriteToHealthConnect,
        onSetShowsForecast = weightCoordinator::setShowsForecast,
        // Height/goal/energy source change the estimate without touching
        // weight itself, so they refresh the plan explicitly.
        onSetHeightCm = {
            weightCoordinator.setHeightCm(it)
            weightPlanCoordinator.refresh()
        },
        onSetGoalWeight = {
            weightCoordinator.setGoalWeightKg(it)
            weightPlanCoordinator.refresh()
        },
        onSetEnergySource = {
            weightCoordinator.setEnergyWeightSource(it)
            weightPlanCoordinator.refresh()
        },
        onSetWeightValue = {
            weightCoordinator.setEnergyWeightKg(it)
            weightPlanCoordinator.refresh()
        },
        onSetCalibrationPeriod = weightPlanCoordinator::setCalibrationPeriod,
        onUseQuickStart = weightPlanCoordinator::useQuickStart,
        onSetCalibrationIntakeKcal = weightPlanCoordinator::setCalibrationIntakeKcal,
        onSetMaintenanceKcalPerDay = weightPlanCoordinator::setMaintenanceKcalPerDay,
        onSetCalibrationSteps = weightPlanCoordinator::setCalibrationSteps,
        onUseRecordedCalibrationSteps = weightPlanCoordinator::useRecordedCalibrationSteps,
        onSetPlanIntakeKcal = weightPlanCoordinator::setPlanIntakeKcal,
        onSetPlanSteps = weightPlanCoordinator::setPlanSteps,
        onSetPlanHorizonDays = weightPlanCoordinator::setPlanHorizonDays,
        onClearPlan = weightPlanCoordinator::clearPlan,
        onRefreshPlan = weightPlanCoordinator::refresh,
    )
}

@Composable
fun MainichiWalkAppContent(
    selectedTheme: String,
    onThemeChange: (MainichiTheme) -> Unit,
    goalSteps: Int,
    onGoalChange: (Int) -> Unit,
    activityHintDismissed: Boolean,
    onRequestActivityPermissions: () -> Unit,
    onRequestBackgroundRead: () -> Unit,
    onDismissActivityHint: () -> Unit,
    loadDay: suspend (LocalDate) -> Gate3StepCoordinator.DayDetail,
    onShowHistory: (HistoryPeriod, LocalDate) -> Unit,
    stepState: Gate3StepUiState,
    weightState: WeightUiState,
    planState: WeightPlanUiState,
    onChooseFastMode: () -> Unit,
    onChooseHealthConnectMode: () -> Unit,
    onRefreshToday: () -> Unit,
    onSetHomeVisible: (Boolean) -> Unit,
    onSelectHistoryPeriod: (HistoryPeriod) -> Unit,
    onMoveHistory: (Int) -> Unit,
    onRefreshHistory: () -> Unit,
    onSaveManualWeight: (LocalDate, LocalDate, Double) -> Unit,
    onDeleteWeightDay: (LocalDate) -> Unit,
    onRequestHealthConnectImport: () -> Unit,
    onDismissWeightPrompt: () -> Unit,
    onDismissWeightNotice: () -> Unit,
    onDismissForecastHint: () -> Unit,
    onSetWriteToHealthConnect: (Boolean) -> Unit,
    onSetShowsForecast: (Boolean) -> Unit,
    onSetHeightCm: (Double) -> Unit,
    onSetGoalWeight: (Double) -> Unit,
    onSetEnergySource: (EnergyWeightSource) -> Unit,
    onSetWeightValue: (Double) -> Unit,
    onSetCalibrationPeriod: (LocalDate, LocalDate) -> Unit,
    onUseQuickStart: (Int) -> Unit,
    onSetCalibrationIntakeKcal: (Double) -> Unit,
    onSetMaintenanceKcalPerDay: (Double) -> Unit,
    onSetCalibrationSteps: (Double) -> Unit,
    onUseRecordedCalibrationSteps: () -> Unit,
    onSetPlanIntakeKcal: (Double) -> Unit,
    onSetPlanSteps: (Double) -> Unit,
    onSetPlanHorizonDays: (Double) -> Unit,
    onClearPlan: () -> Unit,
    onRefreshPlan: () -> Unit,
) {
    // valueOf throws IllegalArgumentException for any name that is not a MainichiTheme entry.
    // selectedTheme must be an exact entry name, as the Cream fallback and
    // setThemeName(theme.name) provide.
    val activeTheme = MainichiTheme.valueOf(selectedTheme)
    MainichiTheme(theme = activeTheme) {
        // These flags and the selected day key use rememberSaveable, so they survive activity
        // recreation. The history cache below does not.
        var showSettings by rememberSaveable { mutableStateOf(false) }
        var weightDrawerOpen by rememberSaveable { mutableStateOf(false) }
        var selectedHistoryKey by rememberSaveable { mutableStateOf<String?>(null) }
        // A day press both selects the day and switches history to the Day period at that date.
        // Chart and care-event presses below only select the key and leave the period unchanged.
        val onHistoryDayPressed: ProfessionalStepDayKey.() -> Unit = {
            selectedHistoryKey = key
            onShowHistory(HistoryPeriod.Day, selectedDate)
        }
        val callbacks = ProfessionalMainScreenCallbacks(
            onRefreshToday = onRefreshToday,
            onSetHomeVisible = onSetHomeVisible,
            onSelectHistoryPeriod = {
                selectedHistoryKey = null
                onSelectHistoryPeriod(it)
            },
            onMoveHistory = {
                selectedHistoryKey = null
                onMoveHistory(it)
            },
            onRefreshHistory = onRefreshHistory,
            onDayPressed = onHistoryDayPressed,
            onHistoryChartDayPressed = {
                selectedHistoryKey = key
            },
            onHistoryCareEventPressed = {
                selectedHistoryKey = key
            },
            onOpenRecordsTab = {
                selectedHistoryKey = null
                onShowHistory(HistoryPeriod.Day, LocalDate.now())
            },
            onRequestActivityPermissions = onRequestActivityPermissions,
            onRequestBackgroundRead = onRequestBackgroundRead,
            weightState = weightState,
            weightDrawerOpen = weightDrawerOpen,
            onOpenWeightDrawer = { weightDrawerOpen = true },
            onDismissWeightDrawer = { weightDrawerOpen = false },
            onSaveManualWeight = onSaveManualWeight,
            onDeleteWeightDay = onDeleteWeightDay,
            onRequestHealthConnectImport = onRequestHealthConnectImport,
            onDismissWeightPrompt = onDismissWeightPrompt,
            onDismissWeightNotice = onDismissWeightNotice,
            onDismissForecastHint = onDismissForecastHint,
            onSetWriteToHealthConnect = onSetWriteToHealthConnect,
            onSetShowsForecast = onSetShowsForecast,
            // A height edit ALSO re-runs the plan — height is an energy
            // estimate input, not a weight record, so the weight coordinator
            // alone would leave the plan's derived calories stale until some
            // unrelated refresh. No coordinator-to-coordinator observation
            // exists, hence the explicit onRefreshPlan() right after.
            onSetHeightCm = { onSetHeightCm(it); onRefreshPlan() },
            onSetGoalWeight = onSetGoalWeight,
            onSetEnergySource = onSetEnergySource,
            onSetWeightValue = onSetWeightValue,
            planState = planState,
            onSetCalibrationPeriod = onSetCalibrationPeriod,
            onUseQuickStart = onUseQuickStart,
            onSetCalibrationIntakeKcal = onSetCalibrationIntakeKcal,
            onSetMaintenanceKcalPerDay = onSetMaintenanceKcalPerDay,
            onSetCalibrationSteps = onSetCalibrationSteps,
            onUseRecordedCalibrationSteps = onUseRecordedCalibrationSteps,
            onSetPlanIntakeKcal = onSetPlanIntakeKcal,
            onSetPlanSteps = onSetPlanSteps,
            onSetPlanHorizonDays = onSetPlanHorizonDays,
            onClearPlan = onClearPlan,
            onRefreshPlan = onRefreshPlan,
        )
        // The handler is only composed while a day is selected. Back then clears the selection
        // instead of leaving the screen, and once cleared, back falls through to outer handlers.
        if (selectedHistoryKey != null) {
            BackHandler(enabled = true) { selectedHistoryKey = null }
        }
        // Hoisted out of ProfessionalMainScreen's History branch (it travels
        // through ProfessionalMainScreen's signature down to here) so the
        // exact same cache instance backing the drill-down sheet is also read
        // by the History screen's own per-cell daily totals (see
        // ProfessionalMainScreen's `dayCount` plumb). This keeps the contract
        // this comment documents intact while calendar and chart now share one
        // fetch path instead of calendar owning a second, separate cache.
        val historySheetCache = remember {
            mutableStateMapOf<ProfessionalStepDayKey, HistoryStepDayUiState>()
        }
        ProfessionalMainScreen(
            section = stepState.homeSection,
            stepState = stepState,
            weightState = weightState,
            planState = planState,
            callbacks = callbacks,
            selectedHistoryKey = selectedHistoryKey,
            onClearHistoryKey = { selectedHistoryKey = null },
            settingsContent = {
                SettingsScreen(
                    selectedTheme = activeTheme,
                    onThemeChange = onThemeChange,
                    goalSteps = goalSteps,
                    onGoalChange = onGoalChange,
                    activityHintDismissed = activityHintDismissed,
                    onRequestActivityPermissions = onRequestActivityPermissions,
                    onRequestBackgroundRead = onRequestBackgroundRead,
                    onDismissActivityHint = onDismissActivityHint,
                )
            },
            onOpenSettings = { showSettings = true },
            onCloseSettings = { showSettings = false },
            isSettingsOpen = showSettings,
            loadDay = loadDay,
            cache = historySheetCache,
        )
    }
}

/**
 * Fixed-state content where every callback is a no-op. Only loadDay reaches a real
 * Gate3StepCoordinator, built with its defaults. Today shows 3,000 steps against an 8,000 goal.
 */
@Composable
fun DefaultMainichiWalkAppContent() {
    val coordinator = remember {
        Gate3StepCoordinator()
    }
    MainichiWalkAppContent(
        // Without this override the real app always starts in Pocket mode,
        // because Gate3StepCoordinator's own default sourceMode is Pocket even
        // though the engine underneath can prefer HealthConnect from
        // production's first emission. Reading the real source READY state
        // (not data-source availability, which can be true while Health
        // Connect History itself still needs a separate grant) gives the
        // topbar its OS origin badge its correct initial reading on every
        // entry point instead of only after a manual toggle.
        selectedTheme = MainichiTheme.Cream.name,
        onThemeChange = {},
        goalSteps = 8_000,
        onGoalChange = {},
        activityHintDismissed = true,
        onRequestActivityPermissions = {},
        onRequestBackgroundRead = {},
        onDismissActivityHint = {},
        loadDay = coordinator::loadDay,
        onShowHistory = { _, _ -> },
        stepState = Gate3StepUiState(
            primarySourceMode = Gate3SourceMode.HealthConnect,
            today = TodayStepsResult.Available(3_000, DataPrecision.Precise),
        ),
        weightState = WeightUiState(),
        planState = WeightPlanUiState(),
        onChooseFastMode = {},
        onChooseHealthConnectMode = {},
        onRefreshToday = {},
        onSetHomeVisible = {},
        onSelectHistoryPeriod = {},
        onMoveHistory = {},
        onRefreshHistory = {},
        onSaveManualWeight = { _, _, _ -> },
        onDeleteWeightDay = { _ -> },
        onRequestHealthConnectImport = {},
        onDismissWeightPrompt = {},
        onDismissWeightNotice = {},
        onDismissForecastHint = {},
        onSetWriteToHealthConnect = {},
        onSetShowsForecast = {},
        onSetHeightCm = {},
        onSetGoalWeight = {},
        onSetEnergySource = {},
        onSetWeightValue = {},
        onSetCalibrationPeriod = { _, _ -> },
        onUseQuickStart = { _ -> },
        onSetCalibrationIntakeKcal = {},
        onSetMaintenanceKcalPerDay = {},
        onSetCalibrationSteps = {},
        onUseRecordedCalibrationSteps = {},
        onSetPlanIntakeKcal = {},
        onSetPlanSteps = {},
        onSetPlanHorizonDays = {},
        onClearPlan = {},
        onRefreshPlan = {},
    )
}
