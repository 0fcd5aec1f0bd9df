package dev.garvano.steptracker.ui.steps

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.garvano.steptracker.core.history.HistoryPeriod
import dev.garvano.steptracker.core.history.HistoryPoint
import dev.garvano.steptracker.core.history.HistorySummary
import dev.garvano.steptracker.core.history.goalStatus
import dev.garvano.steptracker.core.steps.DailySteps
import dev.garvano.steptracker.core.steps.HourlySteps
import dev.garvano.steptracker.data.diagnostics.DiagnosticKind
import dev.garvano.steptracker.data.diagnostics.DiagnosticsStore
import dev.garvano.steptracker.data.healthconnect.HealthConnectAvailability
import dev.garvano.steptracker.data.healthconnect.HealthConnectStepDataSource
import dev.garvano.steptracker.data.repository.StepMode
import dev.garvano.steptracker.data.repository.StepRepository
import dev.garvano.steptracker.data.repository.TodayStepsResult
import dev.garvano.steptracker.data.settings.StepModePreferenceStore
import dev.garvano.steptracker.notify.Notifications
import dev.garvano.steptracker.widget.WidgetSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Drives today's steps (fast mode on the step sensor, or Health Connect), the Home lists, the
 * history of the chosen period and the day detail, and hands the permission prompts to the UI.
 */
class Gate3StepCoordinator(context: Context, private val scope: CoroutineScope) {
    var state by mutableStateOf(Gate3StepUiState())
        private set

    private val appContext = context.applicationContext
    private val repository = StepRepository(appContext)
    // StepRepository has no pass-through for availability and the read-steps permission.
    private val healthConnect = HealthConnectStepDataSource(appContext)
    private val modeStore = StepModePreferenceStore(appContext)
    private val diagnostics = DiagnosticsStore.get(appContext)
    private var observeJob: Job? = null
    private var todayGeneration = 0
    // Counts today's results applied outside refresh (fast mode's begin and the live sensor).
    private var todayUpdates = 0
    private var historyGeneration = 0
    private var goalSteps = 8_000
    private var resumed = false
    private var homeVisible = false
    private var liveRunning = false
    // The mode the user chose while a permission prompt was pending; the result continues into it.
    private var modeAfterPermission: StepMode? = null

    fun initialize() {
        // observeJob is assigned at once, while initialized is set only inside the coroutine.
        if (state.initialized || observeJob != null) return
        observeJob = scope.launch {
            val saved = modeStore.load()
            state = state.copy(mode = saved.mode, didChooseMode = saved.didChooseMode)
            refreshAvailability()
            state = state.copy(initialized = true)
            diagnostics.log(DiagnosticKind.Mode, "load mode=${saved.mode} chosen=${saved.didChooseMode}")
            // Home may already have reported itself visible before the mode was known.
            updateLiveSensor()
        }
    }

    fun onResume() {
        resumed = true
        scope.launch {
            // The first resume follows onCreate at once, so the stored mode must be loaded first.
            observeJob?.join()
            updateLiveSensor()
            repository.backfillSavedDays()
            refresh()
            loadHistory()
        }
    }

    fun onPause() {
        // Called again on destroy; the second call finds the sensor already stopped.
        resumed = false
        updateLiveSensor()
    }

    fun setGoalSteps(goal: Int) {
        if (goal == goalSteps) return
        goalSteps = goal
        // Only the history's goal counts depend on the goal; Home reads the goal itself.
        if (state.initialized) scope.launch { loadHistory() }
    }

    fun setHomeVisible(visible: Boolean) {
        homeVisible = visible
        updateLiveSensor()
    }

    fun consumePermissionRequest(request: StepPermissionRequest) {
        // This only clears the request if it is still the one being handled, so a newer request is
        // kept.
        if (state.permissionRequest == request) state = state.copy(permissionRequest = StepPermissionRequest.None)
    }

    fun chooseFastMode() {
        scope.launch {
            diagnostics.log(DiagnosticKind.Mode, "choose Fast")
            if (!repository.hasActivityRecognitionPermission()) {
                modeAfterPermission = StepMode.Fast
                request(StepPermissionRequest.ActivityRecognition)
                return@launch
            }
            enterFastMode()
        }
    }

    fun chooseHealthConnectMode() {
        scope.launch {
            diagnostics.log(DiagnosticKind.Mode, "choose HealthConnect")
            askOrEnterHealthConnectMode()
        }
    }

    /** Asks for the next access the mode wants (steps, then history), or enters it. */
    private suspend fun askOrEnterHealthConnectMode() {
        // Without Health Connect there is nothing to ask; Home then offers the store page.
        if (healthConnect.availability() == HealthConnectAvailability.Available) {
            // As for weight imports, history access is asked for when it is offered but not
            // yet granted.
            val next = when {
                !healthConnect.hasReadStepsPermission() -> StepPermissionRequest.HealthConnectSteps
                repository.isHealthConnectHistoryReadAvailable() &&
                    !repository.hasHealthConnectHistoryReadPermission() -> StepPermissionRequest.HealthConnectHistory
                else -> null
            }
            if (next != null) {
                modeAfterPermission = StepMode.HealthConnect
                request(next)
                return
            }
        }
        enterHealthConnectMode()
    }

    fun requestActivityPermissions() = request(StepPermissionRequest.HealthConnectActivity)

    fun requestBackgroundRead() = request(StepPermissionRequest.HealthConnectBackground)

    fun onActivityRecognitionResult(granted: Boolean) {
        scope.launch {
            diagnostics.log(DiagnosticKind.Permission, "result ActivityRecognition granted=$granted")
            continueAfterPermission(StepMode.Fast)
        }
    }

    fun onHealthConnectPermissionResult(granted: Set<String>) {
        scope.launch {
            diagnostics.log(
                DiagnosticKind.Permission,
                "result HealthConnectSteps steps=${HealthConnectStepDataSource.readStepsPermission in granted} " +
                    "activity=${granted.intersect(HealthConnectStepDataSource.activityPermissions).size}",
            )
            // Once steps are granted, choosing the mode goes on to history access.
            if (modeAfterPermission == StepMode.HealthConnect && HealthConnectStepDataSource.readStepsPermission in granted) {
                modeAfterPermission = null
                askOrEnterHealthConnectMode()
            } else {
                continueAfterPermission(StepMode.HealthConnect)
            }
        }
    }

    fun onHealthConnectHistoryPermissionResult(granted: Set<String>) {
        scope.launch {
            diagnostics.log(DiagnosticKind.Permission, "result HealthConnectHistory granted=${HealthConnectStepDataSource.readHistoryPermission in granted}")
            continueAfterPermission(StepMode.HealthConnect)
            // The readable window grows with history access, so the shown period is read again.
            loadHistory()
        }
    }

    fun onActivityPermissionResult(granted: Set<String>) {
        scope.launch {
            diagnostics.log(DiagnosticKind.Permission, "result HealthConnectActivity granted=${granted.size}")
            refresh()
        }
    }

    fun onBackgroundReadResult(granted: Set<String>) {
        scope.launch {
            diagnostics.log(DiagnosticKind.Permission, "result HealthConnectBackground granted=${HealthConnectStepDataSource.readBackgroundPermission in granted}")
            refresh()
        }
    }

    fun refreshToday() {
        scope.launch { refresh() }
    }

    suspend fun loadDay(date: LocalDate): DayDetail {
        val zone = ZoneId.systemDefault()
        val isToday = date == LocalDate.now()
        val start = date.atStartOfDay(zone).toInstant()
        val end = if (isToday) Instant.now() else date.plusDays(1).atStartOfDay(zone).toInstant()
        // Today shows the same count as Home; other days come from the daily history.
        val todaySteps = (state.today as? TodayStepsResult.Available)?.steps?.takeIf { isToday }
        val steps = todaySteps ?: repository.dailySteps(date, date.plusDays(1))?.firstOrNull()?.steps
        return DayDetail(
            steps = steps,
            hours = repository.hourlySteps(date).orEmpty(),
            activity = repository.readActivity(start, end),
        )
    }

    fun showHistory(period: HistoryPeriod, date: LocalDate) {
        state = state.copy(history = state.history.copy(period = period, anchor = date))
        scope.launch { loadHistory() }
    }

    fun selectHistoryPeriod(period: HistoryPeriod) = showHistory(period, state.history.anchor)

    fun moveHistory(delta: Int) {
        val history = state.history
        val step = delta.toLong()
        val moved = when (history.period) {
            HistoryPeriod.DAY -> history.anchor.plusDays(step)
            HistoryPeriod.WEEK -> history.anchor.plusWeeks(step)
            HistoryPeriod.MONTH -> history.anchor.plusMonths(step)
            HistoryPeriod.YEAR -> history.anchor.plusYears(step)
        }
        // The anchor never passes today.
        showHistory(history.period, minOf(moved, LocalDate.now()))
    }

    fun refreshHistory() {
        scope.launch { loadHistory() }
    }

    private fun request(request: StepPermissionRequest) {
        diagnostics.log(DiagnosticKind.Permission, "request $request")
        state = state.copy(permissionRequest = request)
    }

    /**
     * A denied prompt still enters the chosen mode: Home then shows why the count is unavailable
     * and how to fix it.
     */
    private suspend fun continueAfterPermission(mode: StepMode) {
        if (modeAfterPermission != mode) {
            refresh()
            return
        }
        modeAfterPermission = null
        if (mode == StepMode.Fast) enterFastMode() else enterHealthConnectMode()
    }

    private suspend fun enterFastMode() {
        val wasFast = state.didChooseMode && state.mode == StepMode.Fast
        modeStore.save(StepMode.Fast)
        state = state.copy(mode = StepMode.Fast, didChooseMode = true)
        diagnostics.log(DiagnosticKind.Mode, "mode Fast was_fast=$wasFast")
        // A running session is kept; beginning again would drop the steps counted since its
        // boundary.
        if (!wasFast) applyToday(repository.beginFastMode())
        updateLiveSensor()
        refresh()
    }

    private suspend fun enterHealthConnectMode() {
        val wasFast = state.didChooseMode && state.mode == StepMode.Fast
        modeStore.save(StepMode.HealthConnect)
        state = state.copy(mode = StepMode.HealthConnect, didChooseMode = true)
        diagnostics.log(DiagnosticKind.Mode, "mode HealthConnect was_fast=$wasFast")
        updateLiveSensor()
        // Leaving archives the fast session's steps so far.
        if (wasFast) repository.leaveFastMode()
        refresh()
    }

    /**
     * The live sensor runs only while the app is in front, Home is visible and fast mode is chosen.
     * Repeated calls with the same conditions do nothing.
     */
    private fun updateLiveSensor() {
        val wanted = resumed && homeVisible && state.didChooseMode && state.mode == StepMode.Fast
        if (wanted == liveRunning) return
        if (wanted) {
            liveRunning = repository.startLiveFastMode(scope) { result -> applyToday(result) }
        } else {
            repository.stopLiveFastMode()
            liveRunning = false
        }
    }

    private fun applyToday(result: TodayStepsResult) {
        todayUpdates++
        state = state.copy(
            today = result,
            recentDays = withToday(state.recentDays, result),
            historyDays = withToday(state.historyDays, result),
        )
        if (result is TodayStepsResult.Available) {
            scope.launch {
                WidgetSync.publishToday(appContext, result.steps, result.updatedAt)
                Notifications.onStepsUpdated(appContext, result.steps)
            }
        }
    }

    /**
     * Today's entry takes the count shown on Home, as the widget's week does.
     */
    private fun withToday(days: List<DailySteps>, result: TodayStepsResult?): List<DailySteps> {
        val steps = (result as? TodayStepsResult.Available)?.steps ?: return days
        val today = LocalDate.now()
        return days.map { if (it.date == today) it.copy(steps = steps) else it }
    }

    private suspend fun refreshAvailability() {
        // Everything is read before the copy, so the copy starts from the state as it is then.
        val fastModeSupported = repository.isStepSensorAvailable()
        val activityRecognitionGranted = repository.hasActivityRecognitionPermission()
        val availability = healthConnect.availability()
        val stepsGranted = healthConnect.hasReadStepsPermission()
        val recordingAvailability = repository.recordingAvailability()
        val activityPermissions = repository.grantedActivityPermissions()
        val backgroundAvailable = repository.isHealthConnectBackgroundReadAvailable()
        val backgroundGranted = repository.hasHealthConnectBackgroundReadPermission()
        val historyAvailable = repository.isHealthConnectHistoryReadAvailable()
        val historyGranted = repository.hasHealthConnectHistoryReadPermission()
        state = state.copy(
            fastModeSupported = fastModeSupported,
            activityRecognitionGranted = activityRecognitionGranted,
            healthConnectAvailability = availability,
            healthConnectStepsGranted = stepsGranted,
            recordingAvailability = recordingAvailability,
            activityPermissionsGranted = activityPermissions,
            backgroundReadAvailable = backgroundAvailable,
            backgroundReadGranted = backgroundGranted,
            history = state.history.copy(
                historyPermissionAvailable = historyAvailable,
                historyPermissionGranted = historyGranted,
            ),
        )
    }

    private suspend fun refresh() {
        // Each call takes a new generation number; a result is written only if no later call has
        // started.
        val generation = ++todayGeneration
        state = state.copy(isRefreshing = true)
        refreshAvailability()
        if (!state.didChooseMode) {
            if (generation == todayGeneration) state = state.copy(isRefreshing = false)
            return
        }
        val now = Instant.now()
        val zone = ZoneId.systemDefault()
        val today = now.atZone(zone).toLocalDate()
        val updatesBefore = todayUpdates
        val result = runCatching {
            when (state.mode) {
                StepMode.Fast -> repository.currentFastMode(now, zone)
                StepMode.HealthConnect -> repository.healthConnectToday(now, zone)
            }
        }.onFailure {
            diagnostics.log(DiagnosticKind.Error, "today_read_failed type=${it::class.java.simpleName}")
        }.getOrNull()
        val hours = repository.hourlySteps(today, zone)
        val recent = repository.dailySteps(today.minusDays(RECENT_DAYS - 1), today.plusDays(1))
        val heatmap = repository.dailySteps(today.minusMonths(HEATMAP_MONTHS).plusDays(1), today.plusDays(1))
        val activity = repository.readActivity(today.atStartOfDay(zone).toInstant(), now)
        val allTime = repository.allTimeSteps(now, zone)
        val saved = repository.savedStepsSummary()
        if (generation != todayGeneration) return

        // A sensor result that arrived during the reads is newer than the one read here.
        val shownToday = if (todayUpdates != updatesBefore) state.today else result ?: state.today
        // A failed list keeps what is already shown. Without read access nothing is expected, so
        // only a failure with access granted is reported, and only when today's count did update.
        val listsFailed = state.healthConnectStepsGranted && (hours == null || recent == null || heatmap == null)
        state = state.copy(
            today = shownToday,
            todayHours = hours ?: state.todayHours,
            recentDays = withToday(recent ?: state.recentDays, shownToday),
            historyDays = withToday(heatmap ?: state.historyDays, shownToday),
            todayActivity = activity,
            allTime = allTime,
            savedSteps = saved,
            isRefreshing = false,
            notice = when {
                result == null -> "歩数を読み込めませんでした。「もう一度読み込む」を押すと、もう一度読み込みます。"
                listsFailed && result is TodayStepsResult.Available -> "Health Connect を読み込めませんでした。今日の歩数だけ更新しています。「もう一度読み込む」を押すと、もう一度読み込みます。"
                else -> null
            },
        )
        diagnostics.log(
            DiagnosticKind.Repository,
            "step_refresh mode=${state.mode} today=${(result as? TodayStepsResult.Available)?.steps ?: result} " +
                "hours=${hours != null} recent=${recent != null} heatmap=${heatmap?.size}",
        )
        if (shownToday is TodayStepsResult.Available) {
            if (recent != null) {
                WidgetSync.publishWeek(appContext, shownToday.steps, shownToday.updatedAt, state.recentDays)
            } else {
                WidgetSync.publishToday(appContext, shownToday.steps, shownToday.updatedAt)
            }
            Notifications.onStepsUpdated(appContext, shownToday.steps)
        }
    }

    private suspend fun loadHistory() {
        val generation = ++historyGeneration
        val period = state.history.period
        val anchor = state.history.anchor
        val today = LocalDate.now()
        val (start, end) = periodRange(period, anchor)
        state = state.copy(
            history = state.history.copy(
                title = periodTitle(period, start, end),
                isLoading = true,
                // The next period starts on or before today only when this one has ended.
                canGoForward = !end.isAfter(today),
            ),
        )
        val points = readPoints(period, start, end)
        val previousStart = periodRange(period, start.minusDays(1)).first
        val previous = readPoints(period, previousStart, start)
        if (generation != historyGeneration) return

        state = state.copy(
            history = state.history.copy(
                points = points.orEmpty(),
                summary = points?.let { summarize(period, it, previous) },
                isLoading = false,
                notice = when {
                    points != null -> null
                    !state.healthConnectStepsGranted -> "Health Connect の歩数の読み取りが許可されていないため、履歴を表示できません。"
                    else -> "歩数履歴を読み込めませんでした。"
                },
            ),
        )
    }

    /**
     * The half-open range of the period holding [anchor]. Weeks run Sunday to Saturday, like the
     * Home heatmap's columns.
     */
    private fun periodRange(period: HistoryPeriod, anchor: LocalDate): Pair<LocalDate, LocalDate> = when (period) {
        HistoryPeriod.DAY -> anchor to anchor.plusDays(1)
        HistoryPeriod.WEEK -> anchor.minusDays(anchor.dayOfWeek.value % 7L).let { it to it.plusWeeks(1) }
        HistoryPeriod.MONTH -> anchor.withDayOfMonth(1).let { it to it.plusMonths(1) }
        HistoryPeriod.YEAR -> anchor.withDayOfYear(1).let { it to it.plusYears(1) }
    }

    private fun periodTitle(period: HistoryPeriod, start: LocalDate, end: LocalDate): String = when (period) {
        HistoryPeriod.DAY -> start.format(DateTimeFormatter.ofPattern("yyyy年M月d日(E)", Locale.JAPAN))
        HistoryPeriod.WEEK -> start.format(DateTimeFormatter.ofPattern("M月d日", Locale.JAPAN)) + "〜" +
            end.minusDays(1).format(DateTimeFormatter.ofPattern("M月d日", Locale.JAPAN))
        HistoryPeriod.MONTH -> start.format(DateTimeFormatter.ofPattern("yyyy年M月", Locale.JAPAN))
        HistoryPeriod.YEAR -> "${start.year}年"
    }

    /**
     * Points by hour (day), by day (week, month) or by month (year). Null when Health Connect could
     * not be read.
     */
    private suspend fun readPoints(period: HistoryPeriod, start: LocalDate, end: LocalDate): List<HistoryPoint>? {
        if (period == HistoryPeriod.DAY) {
            return repository.hourlySteps(start)?.map { HistoryPoint(start, it.steps?.toLong(), it.hour) }
        }
        val days = withToday(repository.dailySteps(start, end) ?: return null, state.today)
        if (period != HistoryPeriod.YEAR) return days.map { HistoryPoint(it.date, it.steps?.toLong()) }
        // A month without any readable day stays null rather than 0.
        return days.groupBy { it.date.withDayOfMonth(1) }.map { (month, monthDays) ->
            HistoryPoint(month, monthDays.mapNotNull { it.steps?.toLong() }.takeIf { it.isNotEmpty() }?.sum())
        }
    }

    private fun summarize(period: HistoryPeriod, points: List<HistoryPoint>, previous: List<HistoryPoint>?): HistorySummary {
        val known = points.mapNotNull { it.steps }
        val total = known.takeIf { it.isNotEmpty() }?.sum()
        // The same judgement as the chart's bar colours, so the counts match the bars.
        val now = LocalDateTime.now()
        val statuses = points.map { goalStatus(it, period, goalSteps, known.sum(), now) }
        return HistorySummary(
            points = points,
            total = total,
            // The average is per unit with a reading (hour, day or month); unread units are left out.
            average = total?.let { it / known.size },
            best = points.filter { it.steps != null }.maxByOrNull { it.steps!! },
            achievedCount = statuses.count { it.countsInRatio && it.isReaching },
            unitCount = statuses.count { it.countsInRatio },
            previousTotal = previous?.mapNotNull { it.steps }?.takeIf { it.isNotEmpty() }?.sum(),
        )
    }

    /**
     * One day for the day detail. Null steps mean the day could not be read; hours has 24 entries
     * when it was.
     */
    data class DayDetail(
        val steps: Int?,
        val hours: List<HourlySteps>,
        val activity: HealthConnectStepDataSource.ActivityReading?,
    )

    companion object {
        private const val RECENT_DAYS = 7L
        /**
         * The Home heatmap covers about three months ending today.
         */
        private const val HEATMAP_MONTHS = 3L
    }
}
