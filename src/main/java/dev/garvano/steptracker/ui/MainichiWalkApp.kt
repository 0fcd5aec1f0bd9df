/*
 * Hosts the step tracker's Compose UI. The root composable turns stored settings into coordinator
 * goals and opens Health Connect or activity-recognition permission dialogs when a coordinator
 * posts a request. It can also ask for an in-app review once live steps cross the goal. It then
 * hands coordinator state and method references to MainichiWalkAppContent. That composable keeps
 * all navigation in saveable strings and booleans: a tab name, a settings flag with a sub-page
 * route, a ';'-joined info-page stack and an ISO day-detail date. On each composition it picks one
 * scaffold in a fixed order, so a later layer shows only when every earlier one is empty.
 */
package dev.garvano.steptracker.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.health.connect.client.PermissionController
import com.google.android.play.core.ktx.launchReview
import com.google.android.play.core.ktx.requestReview
import com.google.android.play.core.review.ReviewManagerFactory
import dev.garvano.steptracker.R
import dev.garvano.steptracker.core.history.HistoryPeriod
import dev.garvano.steptracker.core.review.ReviewPolicy
import dev.garvano.steptracker.core.weight.EnergyWeightSource
import dev.garvano.steptracker.core.weight.WeightForecast
import dev.garvano.steptracker.data.InstallSource
import dev.garvano.steptracker.data.diagnostics.DiagnosticKind
import dev.garvano.steptracker.data.diagnostics.DiagnosticsStore
import dev.garvano.steptracker.data.healthconnect.HealthConnectStepDataSource
import dev.garvano.steptracker.data.healthconnect.HealthConnectWeightDataSource
import dev.garvano.steptracker.data.repository.TodayStepsResult
import dev.garvano.steptracker.data.settings.AppSettingsStore
import dev.garvano.steptracker.data.settings.ReviewPromptStore
import dev.garvano.steptracker.ui.bugreport.BugReportScreen
import dev.garvano.steptracker.ui.bugreport.ReportTextScreen
import dev.garvano.steptracker.ui.explain.DetailEntry
import dev.garvano.steptracker.ui.explain.ExplainScreen
import dev.garvano.steptracker.ui.explain.ExplainTopic
import dev.garvano.steptracker.ui.explain.HowToScreen
import dev.garvano.steptracker.ui.explain.ModelDetailScreen
import dev.garvano.steptracker.ui.history.HistoryScreen
import dev.garvano.steptracker.ui.home.DayDetailScreen
import dev.garvano.steptracker.ui.home.HomeScreen
import dev.garvano.steptracker.ui.home.dayDetailTitle
import dev.garvano.steptracker.ui.plan.PlanScreen
import dev.garvano.steptracker.ui.plan.WeightPlanCoordinator
import dev.garvano.steptracker.ui.plan.WeightPlanUiState
import dev.garvano.steptracker.ui.settings.SettingsScreen
import dev.garvano.steptracker.ui.steps.Gate3StepCoordinator
import dev.garvano.steptracker.ui.steps.Gate3StepUiState
import dev.garvano.steptracker.ui.steps.StepPermissionRequest
import dev.garvano.steptracker.ui.weight.WeightCoordinator
import dev.garvano.steptracker.ui.weight.WeightPermissionRequest
import dev.garvano.steptracker.ui.weight.WeightUiState
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Root composable that connects the three coordinators to persisted settings, permission dialogs
 * and the review prompt, then passes everything as plain values and callbacks to
 * MainichiWalkAppContent. All UI decisions below that call depend only on its parameters.
 */
@Composable
fun MainichiWalkApp(
    stepCoordinator: Gate3StepCoordinator,
    weightCoordinator: WeightCoordinator,
    weightPlanCoordinator: WeightPlanCoordinator,
) {
    // Step and weight state are read once per composition and passed down as snapshots. Every
    // screen below sees the values from the same recomposition.
    val state = stepCoordinator.state
    val weightState = weightCoordinator.state
    val context = LocalContext.current
    // remember keeps one settings store for the life of this composition instead of building one
    // on every recomposition.
    val settingsStore = remember { AppSettingsStore(context) }
    // Each flow starts from a placeholder until the store emits. A null theme falls back to Cream
    // further down, and a null goal falls back to 8,000.
    val themeName by settingsStore.themeName.collectAsState(initial = null)
    val goalSteps by settingsStore.goalSteps.collectAsState(initial = null)
    // The initial value is true, so the activity hint stays hidden until the stored flag arrives
    // and says it was not dismissed.
    val activityHintDismissed by settingsStore.activityHintDismissed.collectAsState(initial = true)

    // Keyed on the stored goal, so the effect runs on the first real value and again on each
    // change. While the store is still loading, the value is null and nothing is pushed.
    LaunchedEffect(goalSteps) {
        goalSteps?.let {
            // The same goal goes to all three coordinators, so steps, weight forecast and plan
            // always use one target.
            stepCoordinator.setGoalSteps(it)
            weightCoordinator.setGoalSteps(it)
            weightPlanCoordinator.setGoalSteps(it)
        }
    }

    // Scope tied to this composition. The settings writes launched through applyTheme, applyIndex
    // and clearStoredSettings are cancelled if the composition leaves.
    val scope = rememberCoroutineScope()
    val selectedTheme = themeName

    val planState = weightPlanCoordinator.state
    // Each permission kind has its own launcher, so every result callback knows which request it
    // answers and calls the matching coordinator handler.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        stepCoordinator.onActivityRecognitionResult(granted)
    }
    // Steps request: the result goes to onHealthConnectPermissionResult. The requested set is
    // built in the StepPermissionRequest.HealthConnectSteps branch below.
    val healthConnectStepsPermissionLauncher = rememberLauncherForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { granted ->
        stepCoordinator.onHealthConnectPermissionResult(granted)
    }
    // History launcher: the request carries only the history permission, and the result goes to
    // onHealthConnectHistoryPermissionResult.
    val healthConnectHistoryPermissionLauncher = rememberLauncherForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { granted ->
        stepCoordinator.onHealthConnectHistoryPermissionResult(granted)
    }
    // Activity launcher: asks for HealthConnectStepDataSource.activityPermissions alone. This lets
    // the activity data be granted later without asking for steps again.
    val healthConnectActivityPermissionLauncher = rememberLauncherForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { granted ->
        stepCoordinator.onActivityPermissionResult(granted)
    }
    // The result of the background-read dialog goes to onBackgroundReadResult.
    val healthConnectBackgroundPermissionLauncher = rememberLauncherForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { granted ->
        stepCoordinator.onBackgroundReadResult(granted)
    }
    // One launcher serves both the weight read and the weight write requests. Both results go to
    // the same handler, so the coordinator tells them apart from its own state.
    val weightPermissionLauncher = rememberLauncherForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { granted ->
        weightCoordinator.onHealthConnectPermissionResult(granted)
    }
    // Keyed on the pending step request. A new request value restarts this effect and opens the
    // dialog that matches it.
    LaunchedEffect(state.permissionRequest) {
        val request = state.permissionRequest
        // With no pending request the effect ends here, before anything is consumed or launched.
        if (request == StepPermissionRequest.None) return@LaunchedEffect
        // The coordinator is told the request was taken before the dialog opens. If its state
        // later drops back to None, this effect returns early at the check above.
        stepCoordinator.consumePermissionRequest(request)
        // The None arm is unreachable after the early return, but the when still has to be
        // exhaustive.
        when (request) {
            StepPermissionRequest.None -> Unit
            // ACTIVITY_RECOGNITION became a runtime permission in Android 10 (Q). On older
            // releases there is no dialog to show, so the result is reported as granted straight
            // away.
            StepPermissionRequest.ActivityRecognition -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permissionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION)
            } else {
                stepCoordinator.onActivityRecognitionResult(true)
            }
            // Asks for steps read together with the activity permissions in one Health Connect
            // dialog. The result arrives through onHealthConnectPermissionResult.
            StepPermissionRequest.HealthConnectSteps -> {
                healthConnectStepsPermissionLauncher.launch(
                    setOf(HealthConnectStepDataSource.readStepsPermission) +
                        HealthConnectStepDataSource.activityPermissions,
                )
            }
            // The permission to read data older than the default window is requested on its own,
            // using its full permission string.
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
            // Background reading is requested alone. Its result goes to onBackgroundReadResult.
            StepPermissionRequest.HealthConnectBackground -> {
                healthConnectBackgroundPermissionLauncher.launch(
                    setOf("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"),
                )
            }
        }
    }
    // Same pattern as the step effect, but keyed on the weight coordinator's pending request.
    LaunchedEffect(weightState.permissionRequest) {
        val request = weightState.permissionRequest
        if (request == WeightPermissionRequest.None) return@LaunchedEffect
        // As with steps, the coordinator consumes the request before a dialog is shown.
        weightCoordinator.consumePermissionRequest(request)
        when (request) {
            WeightPermissionRequest.None -> Unit
            WeightPermissionRequest.ReadWeight -> weightPermissionLauncher.launch(
                // History access is asked for alongside only while it is
                // available and not yet granted.
                buildSet {
                    // The weight read permission is always part of the set, and the history
                    // permission is the only optional extra.
                    add(HealthConnectWeightDataSource.readWeightPermission)
                    // Both flags come from the weightState captured by this composition when the
                    // effect started.
                    if (weightState.healthConnectHistoryAvailable &&
                        !weightState.healthConnectHistoryGranted
                    ) {
                        add("android.permission.health.READ_HEALTH_DATA_HISTORY")
                    }
                },
            )
            // Writing weight needs only the write permission. Read and history are not asked for
            // again.
            WeightPermissionRequest.WriteWeight -> weightPermissionLauncher.launch(
                setOf(HealthConnectWeightDataSource.writeWeightPermission),
            )
        }
    }
    // The activity can be null when the composition is not hosted in one. The review code returns
    // early in that case.
    val activity = LocalActivity.current
    // Remembered, so eligibility and the asked mark go through one store instance.
    val reviewPromptStore = remember { ReviewPromptStore(context) }
    // The install source is checked once per composition and not again on each recomposition.
    val installedFromPlay = remember { InstallSource.isGooglePlay(context) }
    // Goal-reached review: armed two seconds after start so the first emissions
    // set a baseline, then fires at most once when live steps cross the goal.
    val reviewGate = remember { mutableStateOf(false) }
    // Plain remember, not rememberSaveable, so the once-only flag resets when the activity is
    // recreated.
    val reviewFired = remember { mutableStateOf(false) }
    // Last observed step count, the baseline for goal-crossing detection.
    val previousSteps = remember { mutableStateOf<Int?>(null) }
    // Keyed on Unit, so the two-second delay runs once. After that the gate stays open for the
    // rest of the composition.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        kotlinx.coroutines.delay(2000)
        reviewGate.value = true
    }
    // Null whenever today's result is not Available. The null skips the check below but still
    // becomes the baseline for the next emission.
    val liveSteps = (state.today as? TodayStepsResult.Available)?.steps
    // Restarts each time the live step count changes. A new value cancels a run that is still
    // suspended in the review request.
    androidx.compose.runtime.LaunchedEffect(liveSteps) {
        // Update the baseline on every emission, before any early return.
        val prev = previousSteps.value
        previousSteps.value = liveSteps

        // With no stored goal yet, the baseline is still updated above but no crossing is checked.
        val goal = goalSteps ?: return@LaunchedEffect
        if (liveSteps == null ||
            !reviewGate.value ||
            reviewFired.value
        ) return@LaunchedEffect
        // ReviewPolicy decides from the previous count, the new count and the goal. A null
        // previous value is passed through to it unchanged.
        if (!ReviewPolicy.crossedGoal(prev, liveSteps, goal)) return@LaunchedEffect
        // The flag is set before the Play, eligibility and activity checks. A crossing on a
        // non-Play install or an ineligible state still ends the attempt for this composition.
        reviewFired.value = true
        // The in-app review is only requested for Play installs.
        if (!installedFromPlay) return@LaunchedEffect
        // Eligibility is decided by ReviewPromptStore. When it says no, the prompt is skipped for
        // this crossing, and the fired flag keeps it from being retried.
        if (!reviewPromptStore.isEligible()) return@LaunchedEffect
        // Without an activity, the review flow cannot be shown, so the crossing is used up without
        // a prompt.
        val current = activity ?: return@LaunchedEffect
        // The mark is saved before the request, so a request that throws still counts as asked for
        // eligibility.
        reviewPromptStore.markAsked()
        try {
            // requestReview and launchReview are suspending Play Core extensions. Any Throwable
            // they raise lands in the catch and is logged only by its class name.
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

    // A theme name that is not stored yet shows Cream. MainichiWalkAppContent applies the same
    // fallback to names that match no theme.
    val activeTheme = selectedTheme ?: MainichiTheme.Cream.name
    // The 8,000 default is only what the UI shows before the store emits. The coordinators are not
    // given it, because the effect above skips nulls.
    val activeGoal = goalSteps ?: 8_000
    // This is still true while the store loads, so the hint stays hidden.
    val hintDismissed = activityHintDismissed
    // Settings changes go through scope-launched helpers. Step, weight and plan actions are direct
    // method references, so the content composable never touches a store or coordinator itself.
    MainichiWalkAppContent(
        selectedTheme = activeTheme,
        onThemeChange = { theme -> applyTheme(scope, settingsStore, context, theme) },
        goalSteps = activeGoal,
        onGoalChange = { goal -> applyIndex(scope, settingsStore, context, goal) },
        activityHintDismissed = hintDismissed,
        onRequestActivityPermissions = stepCoordinator::requestActivityPermissions,
        onRequestBackgroundRead = stepCoordinator::requestBackgroundRead,
        onDismissActivityHint = { clearStoredSettings(scope, settingsStore) },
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
        // weight itself, so they refresh the plan once the save has landed.
        onSetHeightCm = {
            weightCoordinator.setHeightCm(it, weightPlanRefreshA(weightPlanCoordinator))
        },
        onSetGoalWeight = {
            setWeightGoal(weightCoordinator, weightPlanCoordinator, it)
        },
        onSetEnergySource = {
            setEnergySource(weightCoordinator, weightPlanCoordinator, it)
        },
        onSetWeightValue = {
            setWeightKg(weightCoordinator, weightPlanCoordinator, it)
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

// Lays out the app's main content: restores the saved tab and settings state,
// runs the refresh effects and wraps everything in the theme.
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
    onSaveManualWeight: (LocalDate?, LocalDate, Double) -> Unit,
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
    // A saved theme name that matches no entry, such as one that no longer exists, falls back to
    // Cream.
    val theme = MainichiTheme.entries.firstOrNull { it.name == selectedTheme } ?: MainichiTheme.Cream
    // Tab 選択を process death 後にも保持する。
    val selectedTabState = rememberSaveable { mutableStateOf(AppTab.Home.name) }
    // The tab is stored by enum name. For example, Plan's record-weight link writes "History" and
    // lands on that tab, and an unknown name shows Home.
    val selectedTab = AppTab.entries.firstOrNull { it.name == currentTab(selectedTabState) } ?: AppTab.Home
    // Saved, so settings stay open after recreation.
    val showSettingsState = rememberSaveable { mutableStateOf(false) }
    // Settings is a full-screen layer chosen in the when below. It is not a dialog, so the tab bar
    // is hidden while it is open.
    val showSettings = readFlag(showSettingsState)
    // 設定の中のページ("" / "bugReport" / "reportText")。
    // 報告本文はメモリのみで保持するため、復元後に本文が失われていれば "bugReport" へ戻す。
    val settingsPageState = rememberSaveable { mutableStateOf("") }
    // Plain remember, so the report text is lost when the activity is recreated. The check below
    // then moves the saved route off "reportText".
    val reportTextState = remember { mutableStateOf<String?>(null) }
    // This writes state during composition. As a result, "reportText" never renders with a null
    // text, and ReportTextScreen's empty-string fallback is only a guard.
    if (currentNav(settingsPageState) == "reportText" && reportTextState.value == null) {
        settingsPageState.value = "bugReport"
    }
    // Captured by the report lambda and used as one of its remember keys.
    val context = LocalContext.current
    // 案内ページ(説明・しくみ・使い方)の戻りスタック。
    // `;` 区切りの文字列として保存し、空要素を除いて一覧にする。
    val infoStackState = rememberSaveable { mutableStateOf("") }
    // The split of an empty string yields one empty element, so the filter is what makes "" give
    // zero pages. For example, "a;;b" gives [a, b]. This must match the ";" joins in pushInfo and
    // popInfo.
    val infoStack = currentInfo(infoStackState).split(";").filter { it.isNotEmpty() }
    // 詳細を開いている日(ISO 形式の日付。空なら閉じている)。
    val detailDateState = rememberSaveable { mutableStateOf("") }
    // ホームが前面に出ているか（案内・設定・日の詳細が無く、ホームタブを選択中）。
    val homeVisible = if (showSettings) false else infoStack.isEmpty() && currentDetail(detailDateState).isEmpty() && selectedTab == AppTab.Home
    // Runs on a tab change or when the settings flag changes. For example, closing settings while
    // on History refreshes History. Leaving an info or detail page changes neither key, so it does
    // not refresh.
    LaunchedEffect(selectedTab, showSettings) {
        // 設定を閉じた状態で履歴・計画タブが表示されたら再読み込みする。
        if (!showSettings && selectedTab == AppTab.History) onRefreshHistory()
        if (!showSettings && selectedTab == AppTab.Plan) onRefreshPlan()
    }
    // ホームの表示状態を通知し、破棄時は非表示として通知する。
    DisposableEffect(homeVisible) {
        // DisposableEffect re-runs whenever the flag changes, and the old onDispose runs first. So
        // a change from true to false reports false twice. The listener must tolerate repeated
        // values.
        reportVisibility(onSetHomeVisible, homeVisible)
    }
    // Every branch below uses the theme chosen here, so a theme change in settings repaints all
    // screens at once.
    MainichiWalkTheme(theme) {
        // 本文の既定の文字色をテーマの文字色にそろえる。
        CompositionLocalProvider(LocalContentColor provides theme.textPrimary) {
        // The theme background fills the whole screen. Each Scaffold uses a transparent container,
        // so this colour shows through all of them.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(theme.background),
            contentAlignment = Alignment.TopStart,
        ) {
            // The top of the stack decides which info page is shown. An empty stack gives null and
            // skips this branch.
            val infoTitle = infoStack.lastOrNull()
            // Branch order is info, settings, day detail, tabs. HowTo opened from settings pushes
            // onto the stack while the settings flag stays true, so popping the last page returns
            // to settings.
            when {
                infoTitle != null -> {
                    // System back pops one info page. When the stack empties, the next branch that
                    // applies takes over.
                    BackHandler { popInfo(infoStack, infoStackState) }
                    Scaffold(
                        topBar = {
                            homeTopBar(theme, infoTitle, infoStackState, infoStack)
                        },
                        containerColor = Color.Transparent,
                        contentColor = theme.textPrimary,
                    ) { padding ->
                        explainOrDetailPane(
                            weightState,
                            infoTitle,
                            theme,
                            infoStackState,
                            infoStack,
                            planState,
                            padding,
                        )
                    }
                }
                // Read through readFlag, like showSettings above. Either way, the read happens
                // inside this composition, so changes recompose it.
                readFlag(showSettingsState) -> {
                    // Back from settings goes through settingsPageState, which the settings top bar
                    // and body also receive. Both exits therefore share the same return target.
                    BackHandler { settingsBack(settingsPageState, showSettingsState) }
                    Scaffold(
                        topBar = {
                            settingsTopBar(theme, settingsPageState, showSettingsState)
                        },
                        containerColor = Color.Transparent,
                        contentColor = theme.textPrimary,
                    ) { padding ->
                        // The route string picks the pane. "bugReport" and "reportText" open those screens, and any
                        // other value shows settings.
                        when (currentNav(settingsPageState)) {
                            "bugReport" -> BugReportScreen(
                                theme = theme,
                                // Builds the report text from the current app state.
                                prepare = remember(context, theme, goalSteps, stepState, weightState, planState) {
                                    // Wrapping the report in a suspend lambda builds it only when the screen asks,
                                    // not on every recomposition. The remember keys recreate the lambda when any
                                    // captured value changes, so a report never uses values from an older composition.
                                    suspend {
                                        // prepareReport receives the same state that is on screen,
                                        // including the fallback theme and goal values.
                                        prepareReport(
                                            context = context,
                                            theme = theme,
                                            goalSteps = goalSteps,
                                            stepState = stepState,
                                            weightState = weightState,
                                            weightPlanState = planState,
                                        )
                                    }
                                },
                                onShowText = remember(settingsPageState) {
                                    { report: String ->
                                        reportTextState.value = report
                                        // The report text is stored before the route changes, so ReportTextScreen has
                                        // it on its first composition.
                                        settingsPageState.value = "reportText"
                                    }
                                },
                                modifier = Modifier.padding(padding),
                            )

                            "reportText" -> ReportTextScreen(
                                text = reportTextState.value ?: "",
                                modifier = Modifier.padding(padding),
                            )

                            else -> SettingsScreen(
                                theme = theme,
                                onThemeChange = onThemeChange,
                                goalSteps = goalSteps,
                                onGoalChange = onGoalChange,
                                state = stepState,
                                onChooseFastMode = onChooseFastMode,
                                onChooseHealthConnectMode = onChooseHealthConnectMode,
                                onRequestActivityPermissions = onRequestActivityPermissions,
                                onRequestBackgroundRead = onRequestBackgroundRead,
                                weightState = weightState,
                                onHeightCommitted = onSetHeightCm,
                                onSettingWeightCommitted = onSetWeightValue,
                                onEnergyWeightSourceChanged = onSetEnergySource,
                                onWeightGoalChanged = onSetGoalWeight,
                                onWriteWeightChanged = onSetWriteToHealthConnect,
                                onShowForecastChanged = onSetShowsForecast,
                                onOpenBugReport = remember(settingsPageState) {
                                    {
                                        // Switching the route keeps the settings flag true, so the
                                        // bug report page opens inside the settings scaffold and
                                        // back returns to the settings top.
                                        settingsPageState.value = "bugReport"
                                    }
                                },
                                onOpenHowTo = remember(infoStackState, infoStack) {
                                    {
                                        // Pushes onto the info stack while settings stays open.
                                        // The info branch wins over settings until the stack is
                                        // popped.
                                        pushInfo(infoStack, infoStackState, "howto")
                                    }
                                },
                                onOpenModelDetail = remember(infoStackState, infoStack) {
                                    {
                                        // "detail:HOW_TO" is parsed by DetailEntry.valueOf in
                                        // explainOrDetailPane, so the text after the prefix must
                                        // match the enum name exactly.
                                        pushInfo(infoStack, infoStackState, "detail:HOW_TO")
                                    }
                                },
                                modifier = Modifier.padding(padding),
                            )
                        }
                    }
                }
                // Reached only when there are no info pages and settings is closed. A non-empty
                // date string opens the day detail over the tabs.
                currentDetail(detailDateState).isNotEmpty() -> {
                    // The stored string is an ISO year-month-day date (LocalDate.toString), or parse
                    // throws DateTimeParseException during composition.
                    val date = LocalDate.parse(currentDetail(detailDateState))
                    // Back clears the detail date. Settings cannot be open while this branch
                    // shows, so the next composition lands on the tab scaffold.
                    BackHandler { detailDateState.value = "" }
                    // The day-detail scaffold has no bottom bar. Its top bar's close action and
                    // system back both clear the same date state.
                    Scaffold(
                        topBar = {
                            mainichiWalkTopBar(theme, date, detailDateState)
                        },
                        containerColor = Color.Transparent,
                        contentColor = theme.textPrimary,
                    ) { padding ->
                        dayDetailPane(
                            date,
                            goalSteps,
                            weightState,
                            theme,
                            loadDay,
                            detailDateState,
                            padding,
                        )
                    }
                }
                else -> {
                    // The tab scaffold is the fallback layer, shown only when info stack, settings
                    // and day detail are all empty.
                    Scaffold(
                        topBar = {
                            MainichiTopBar(selectedTab, theme, showSettingsState)
                        },
                        bottomBar = {
                            NavigationBar(
                                containerColor = theme.surface,
                            ) {
                                // One bar item per AppTab entry, in declaration order. Clicking
                                // stores the tab's name, which is read back through currentTab.
                                AppTab.entries.forEach { tab ->
                                    NavigationBarItem(
                                        selected = selectedTab == tab,
                                        onClick = { selectedTabState.value = tab.name },
                                        icon = { Icon(tab.icon, contentDescription = null) },
                                        label = { Text(tab.label) },
                                    )
                                }
                            }
                        },
                        containerColor = Color.Transparent,
                        contentColor = theme.textPrimary,
                    ) { paddingValues ->
                        // Sends the selected tab to its screen. Every screen gets the same paddingValues as a padding
                        // modifier, so all tabs keep the same insets.
                        // タブごとに画面の状態を分ける。
                        androidx.compose.runtime.key(selectedTab) {
                            // Each tab is wrapped in key(selectedTab), so switching tabs drops the
                            // remembered state of the previous tab's screen.
                            when (selectedTab) {
                                // Home gets the effective weight and the entered-metrics flag from
                                // weight state, besides the step state.
                                AppTab.Home -> {
                                    // effectiveWeightKg is passed to HomeScreen as energyWeightKg.
                                    // dayDetailPane passes the same field under the same name.
                                    val weightKg = weightState.effectiveWeightKg
                                    val bodyMetricsEntered = weightState.bodyMetricsEntered
                                    // The date callback stores the value's toString() in detailDateState. History shares this
                                    // callback, so both screens write the same date text.
                                    HomeScreen(
                                        theme = theme,
                                        stepState = stepState,
                                        goalSteps = goalSteps,
                                        heightCm = weightState.heightCm,
                                        energyWeightKg = weightKg,
                                        bodyMetricsEntered = bodyMetricsEntered,
                                        activityHintDismissed = activityHintDismissed,
                                        onRequestActivityPermissions = onRequestActivityPermissions,
                                        onDismissActivityHint = onDismissActivityHint,
                                        onOpenDay = { detailDateState.value = it.toString() },
                                        onChooseFastMode = onChooseFastMode,
                                        onChooseHealthConnectMode = onChooseHealthConnectMode,
                                        onRefreshSteps = onRefreshToday,
                                        modifier = Modifier.padding(paddingValues),
                                    )
                                }
                                // History receives both step and weight state together with the
                                // weight editing callbacks. Its settings link sets the same flag
                                // as the top bar's gear.
                                AppTab.History -> {
                                    // Unlike the other tabs, the padding modifier is built in a
                                    // local first. The insets are the same.
                                    val historyMod = Modifier.padding(paddingValues)
                                    // Both the show-forecast action here and the one in Plan call onSetShowsForecast(true).
                                    // Explanation requests are pushed as "explain:" plus the item's name, so any key
                                    // reader must match that prefix.
                                    HistoryScreen(
                                        theme = theme,
                                        stepState = stepState,
                                        onPeriodSelected = onSelectHistoryPeriod,
                                        onMovePeriod = onMoveHistory,
                                        onRefresh = onRefreshHistory,
                                        weightState = weightState,
                                        onSaveWeight = onSaveManualWeight,
                                        onDeleteWeight = onDeleteWeightDay,
                                        onImportWeights = onRequestHealthConnectImport,
                                        onDismissWeightPrompt = onDismissWeightPrompt,
                                        onDismissWeightNotice = onDismissWeightNotice,
                                        onDismissForecastHint = onDismissForecastHint,
                                        onOpenSettings = { setFlag(showSettingsState, true) },
                                        goalSteps = goalSteps,
                                        onShowForecast = { onSetShowsForecast(true) },
                                        onExplain = { pushInfo(infoStack, infoStackState, "explain:${it.name}") },
                                        onOpenDay = { detailDateState.value = it.toString() },
                                        onShowHistory = onShowHistory,
                                        modifier = historyMod,
                                    )
                                }
                                // Plan reads weight as well as weightPlan. Its history link changes tabs by the string
                                // "History", so that text must match how selectedTabState is read.
                                AppTab.Plan -> PlanScreen(
                                    theme = theme,
                                    state = planState,
                                    weightState = weightState,
                                    onCalibrationPeriod = onSetCalibrationPeriod,
                                    onQuickStart = onUseQuickStart,
                                    onCalibrationIntake = onSetCalibrationIntakeKcal,
                                    onMaintenance = onSetMaintenanceKcalPerDay,
                                    onCalibrationSteps = onSetCalibrationSteps,
                                    onUseRecordedSteps = onUseRecordedCalibrationSteps,
                                    onPlanIntake = onSetPlanIntakeKcal,
                                    onPlanSteps = onSetPlanSteps,
                                    onPlanHorizon = onSetPlanHorizonDays,
                                    onClearPlan = onClearPlan,
                                    onShowForecast = { onSetShowsForecast(true) },
                                    onRecordWeight = { selectedTabState.value = "History" },
                                    onExplain = { pushInfo(infoStack, infoStackState, "explain:${it.name}") },
                                    modifier = Modifier.padding(paddingValues),
                                )
                            }
                        }
                    }
                }
            }
        }
        }
    }
}

/**
 * Top bar for the info-page stack: the title comes from the prefix of the top entry, the arrow
 * pops one page, and explain pages add a close button that empties the whole stack.
 */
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
                    // Titles follow the same prefixes that pushInfo writes. Any entry without
                    // "explain:" or "detail:", such as "howto", gets the how-to title.
                    info.startsWith("explain:") -> "この数字について"
                    info.startsWith("detail:") -> "くわしいしくみ"
                    else -> "使い方"
                },
            )
        },
        navigationIcon = {
            IconButton(onClick = { popInfo(infoStack, infoState) }) {
                Icon(imageVector = Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "戻る")
            }
        },
        actions = {
            if (info.startsWith("explain:")) {
                // Close sets the stack string to empty, so every stacked page goes at once, not
                // just the top one.
                TextButton(onClick = { infoState.value = "" }) { Text(text = "閉じる") }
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

/**
 * Shows the page for the top info entry. An "explain:" entry opens the topic explanation, a
 * "detail:" entry opens the model detail with hindsight checks, and anything else opens the how-to
 * page.
 */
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
    // Both forecast and its result may be null. Each use below handles a missing result.
    val forecast = state.forecast
    val result = forecast?.result
    when {
        info.startsWith("explain:") -> {
            // valueOf throws IllegalArgumentException for a name not in ExplainTopic. The entries
            // pushed by History and Plan use it.name, so they always match.
            val topic = ExplainTopic.valueOf(info.removePrefix("explain:"))
            // The goal outcome is computed only when a forecast result exists and the goal is
            // above zero. A goal of 0.0 counts as unset.
            val outcome = if (result != null && state.weightGoalKg > 0.0) {
                WeightForecast.goalOutcome(state.weightGoalKg, state.heightCm, result)
            } else {
                null
            }
            ExplainScreen(
                topic = topic,
                theme = theme,
                forecast = result,
                goalOutcome = outcome,
                // 「しくみをくわしく」へ飛ぶ。受け皿はトピックで変える
                onOpenDetail = {
                    val entry = if (topic == ExplainTopic.PLAN || topic == ExplainTopic.CALIBRATION) {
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
            // Like the explain branch, this throws for an unknown DetailEntry name. Pushes here
            // and in settings use entry.name or "HOW_TO".
            val entry = DetailEntry.valueOf(info.removePrefix("detail:"))
            // 事後検証はここで計算する。
            val hindsights = remember(result, state.entries) {
                // Without a forecast result there is no start weight to check against, so the list
                // is empty.
                if (result == null) {
                    emptyList()
                } else {
                    val input = WeightForecast.Input(
                        entries = state.entries,
                        averageSteps = state.averageSteps,
                        strideMeters = state.strideMeters,
                        now = LocalDate.now(),
                    )
                    // One check for each offset in hindsightDaysAgo. Offsets where hindsight
                    // returns null are dropped, so the list can be shorter than the offsets.
                    WeightForecast.hindsightDaysAgo.mapNotNull { days ->
                        WeightForecast.hindsight(input, days, result.startKg)
                    }
                }
            }
            // plan is passed only for the PLAN entry. Forecast and HOW_TO details get null even
            // when a plan exists.
            ModelDetailScreen(
                theme = theme,
                entry = entry,
                forecast = result,
                plan = if (entry == DetailEntry.PLAN) planState.plan else null,
                hindsights = hindsights,
                modifier = Modifier.padding(padding),
            )
        }
        else -> HowToScreen(
            theme = theme,
            onOpenDetail = { pushInfo(infoStack, infoState, "detail:HOW_TO") },
            modifier = Modifier.padding(padding),
        )
    }
}

/**
 * Top bar for settings. The title follows the sub-page route, and the back arrow calls the same
 * settingsBack as the system back handler, so both step back one level.
 */
@Composable
private fun settingsTopBar(theme: MainichiTheme, infoState: MutableState<String>, settingsOpen: MutableState<Boolean>) {
    // The title strings match the routes that settingsBack and the settings body switch on. Any
    // other route shows the plain settings title.
    TopAppBar(
        title = {
            val sub = currentNav(infoState)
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
                // Unlike the info pages' arrow, this one is not auto-mirrored, so it still points
                // left in right-to-left layouts.
                Icon(imageVector = Icons.Rounded.ArrowBack, contentDescription = "戻る")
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

/**
 * Top bar for the day detail. The title comes from dayDetailTitle for the shown date, and the
 * close action empties the date state, which returns to the tabs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun mainichiWalkTopBar(
    theme: MainichiTheme,
    detailDate: LocalDate,
    selectedDateState: MutableState<String>,
) {
    // There is no navigation icon, so the close action and system back are the only ways out of
    // this page.
    TopAppBar(
        title = {
            Text(dayDetailTitle(detailDate))
        },
        actions = {
            TextButton(onClick = { selectedDateState.value = "" }) {
                // Same close pattern as the explain page, but it clears the detail date instead of
                // the info stack.
                Text(text = "閉じる")
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent,
            titleContentColor = theme.textPrimary,
            actionIconContentColor = theme.textPrimary,
        ),
    )
}

/**
 * Shows one day's detail. Height and effective weight come from weight state, the day data comes
 * from the suspend loader, and a date change writes the new ISO date back to the shared state.
 */
@Composable
private fun dayDetailPane(
    detailDate: LocalDate,
    goalSteps: Int,
    weightState: WeightUiState,
    theme: MainichiTheme,
    load: suspend (LocalDate) -> Gate3StepCoordinator.DayDetail,
    selectedDateState: MutableState<String>,
    paddingValues: PaddingValues,
) {
    // A picked date is stored through LocalDate.toString, so it is in ISO yyyy-MM-dd form.
    DayDetailScreen(
        date = detailDate,
        goalSteps = goalSteps,
        heightCm = weightState.heightCm,
        energyWeightKg = weightState.effectiveWeightKg,
        theme = theme,
        load = load,
        onChangeDate = remember(selectedDateState) {
            { newDate: LocalDate -> selectedDateState.value = newDate.toString() }
        },
        modifier = Modifier.padding(paddingValues),
    )
}

/**
 * Top bar for the tabbed screens. Home shows the app mark and name, other tabs show their label,
 * and the gear sets the settings flag, which moves the content onto the settings branch.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("LongParameterList", "CyclomaticComplexMethod", "LongMethod", "FunctionNaming")
@Composable
private fun MainichiTopBar(tab: AppTab, theme: MainichiTheme, showSettings: MutableState<Boolean>) {
    // Home shows the app mark and app name, and other tabs show their label. The settings button
    // opens settings over the tabs.
    TopAppBar(
        title = {
            if (tab == AppTab.Home) {
                // Logo and title are read as one accessibility node.
                Row(Modifier.semantics(true) { }, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // The image is decorative (null description). The merged Row around it gives
                    // screen readers the app name as the label.
                    Image(
                        painter = painterResource(R.drawable.app_mark),
                        contentDescription = null,
                        modifier = Modifier.size(22.dp).clip(RoundedCornerShape(5.dp)),
                    )
                    // A fixed gap between the 22 dp mark and the title.
                    Spacer(Modifier.width(6.dp))
                    // The Home title is fixed text with its own size and weight, not the tab
                    // label.
                    Text("まいにちウォーク", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            } else {
                // Every non-Home tab uses its label, the same text the bottom bar shows.
                Text(tab.label)
            }
        },
        actions = {
            IconButton(onClick = { setFlag(showSettings, true) }) {
                // The only action on the tab bar. The button's icon colour comes from
                // actionIconContentColor below.
                Icon(imageVector = Icons.Rounded.Settings, contentDescription = "設定")
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent,
            titleContentColor = theme.textPrimary,
            navigationIconContentColor = theme.textPrimary,
            actionIconContentColor = theme.textPrimary,
        ),
    )
}

// MainichiWalkApp top-level helpers: small state readers and writers,
// and the callbacks that save settings or push weight changes to the coordinators.

private fun readFlagA(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagA(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagB(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCount(state: MutableState<Int?>): Int? = state.value

private fun currentTitle(state: MutableState<String>): String = state.value

/**
 * Launches the save in the composition scope, so the caller returns at once. The theme flow then
 * emits the new name and the UI recolours.
 */
private fun applyTheme(scope: CoroutineScope, store: AppSettingsStore, context: android.content.Context, theme: MainichiTheme) {
    scope.launch { applyTheme(store, theme, context) }
}

/**
 * Saves a new step goal in the background. The stored-goal effect in MainichiWalkApp then pushes
 * it to all three coordinators.
 */
private fun applyIndex(scope: CoroutineScope, store: AppSettingsStore, context: android.content.Context, value: Int) {
    scope.launch { applyGoalSteps(store, value, context) }
}

/**
 * Called when the activity hint is dismissed. Home hides the hint once the stored flag flows back
 * in.
 */
private fun clearStoredSettings(scope: CoroutineScope, store: AppSettingsStore) {
    scope.launch { dismissActivityHint(store) }
}

/**
 * Used for the settings weight value. The change and the plan follow-up both go through the weight
 * coordinator.
 */
private fun setWeightKg(coordinator: WeightCoordinator, planCoordinator: WeightPlanCoordinator, kg: Double) {
    // All three weight setters pass weightPlanRefreshA(planCoordinator), so the plan coordinator
    // gets the same follow-up whichever value changes.
    coordinator.setSettingWeightKg(kg, weightPlanRefreshA(planCoordinator))
}

/**
 * Changes which weight feeds the energy estimate, then triggers the same plan follow-up.
 */
private fun setEnergySource(
    coordinator: WeightCoordinator,
    planCoordinator: WeightPlanCoordinator,
    source: EnergyWeightSource,
) {
    // The energy source changes the estimate without writing a weight, so the plan coordinator is
    // refreshed through the passed follow-up.
    coordinator.setEnergyWeightSource(source, weightPlanRefreshA(planCoordinator))
}

/**
 * Used for the goal weight. explainOrDetailPane treats a goal of zero or less as unset.
 */
private fun setWeightGoal(coordinator: WeightCoordinator, planCoordinator: WeightPlanCoordinator, kg: Double) {
    coordinator.setWeightGoalKg(kg, weightPlanRefreshA(planCoordinator))
}

/**
 * Plain read of the settings flag. Calling it inside a composable subscribes that scope to
 * changes.
 */
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Also used for the History tab's settings link and the top bar's gear.
 */
private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Returns the saved tab name. The caller maps an unknown name to Home.
 */
private fun currentTab(state: MutableState<String>): String = state.value

/**
 * Returns the settings route: "", "bugReport" or "reportText". Any other value is handled like "".
 */
private fun currentNav(state: MutableState<String>): String = state.value

/**
 * Returns the raw ';'-joined info stack. The caller splits it and drops empty parts.
 */
private fun currentInfo(state: MutableState<String>): String = state.value

// 設定画面での「戻る」を一段ずつ戻す。
// レポート本文→報告一覧へ、報告一覧→設定トップへ戻し、それ以外では設定を閉じる。
private fun settingsBack(navState: MutableState<String>, settingsOpen: MutableState<Boolean>) {
    // Each press moves one level up: "reportText" goes to "bugReport", "bugReport" goes to "", and
    // "" closes settings. For example, two presses from the report text land on the settings top.
    val nav = currentNav(navState)
    // The report text in memory is kept, so going back here and then showing the report again
    // replaces it.
    if (nav == "reportText") {
        navState.value = "bugReport"
        return
    }
    // This clears the route but keeps the settings flag, so the settings top is shown next.
    if (nav == "bugReport") {
        navState.value = ""
        return
    }
    // The route is already empty here. Reopening settings therefore starts at the top page.
    setFlag(settingsOpen, false)
}

/**
 * Returns the ISO date string, or "" when no day detail is open.
 */
private fun currentDetail(state: MutableState<String>): String = state.value

// 案内の戻りスタックは ";" 区切りの文字列で持つ。pushInfo は一段積み、popInfo は一段戻す。
private fun pushInfo(stack: List<String>, infoState: MutableState<String>, kind: String) {
    // Pushes by joining the current list with the new entry. For example, ["explain:PLAN"] plus
    // "detail:PLAN" stores "explain:PLAN;detail:PLAN". An entry containing ';' would split into
    // two pages when read back.
    infoState.value = (stack + kind).joinToString(";")
}

/**
 * The list comes from the composition that built the callback. Popping [howto] stores "", which
 * reads back as an empty stack and leaves the info branch.
 */
private fun popInfo(stack: List<String>, infoState: MutableState<String>) {
    infoState.value = stack.dropLast(1).joinToString(";")
}

// 表示状態をすぐ通知し、破棄時にも通知する。
// 破棄時、ホーム表示中だった場合は非表示になったことを通知する。
private fun DisposableEffectScope.reportVisibility(
    callback: (Boolean) -> Unit,
    visible: Boolean,
): DisposableEffectResult {
    // The current value is reported as soon as the effect starts, so the coordinator learns the
    // value before any later change.
    callback(visible)
    // Dispose runs when the key changes or the effect leaves the composition.
    return onDispose {
        // When the effect started with false, dispose does nothing, so leaving while not visible
        // sends no extra call.
        if (visible) callback(false)
    }
}
