/*
 * Holds the weight screen's UI state as Compose state and changes it from coroutines launched on
 * the caller's scope, drawing on a weight repository, a step repository and a diagnostics log.
 * initialize starts one collector of stored entries. Each emission rebuilds the sorted entries,
 * moving averages, week-over-week change and BMI, then recomputes the forecast from recent daily
 * steps. Most actions first re-read the stored settings and Health Connect permission flags, so
 * decisions use current values. Permission prompts go out through state.permissionRequest and come
 * back through onHealthConnectPermissionResult, which resumes a pending import or write remembered
 * in private fields.
 */
package dev.garvano.steptracker.ui.weight

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.garvano.steptracker.core.steps.StepAverageDays
import dev.garvano.steptracker.core.steps.stepsForForecast
import dev.garvano.steptracker.core.weight.EnergyWeightSource
import dev.garvano.steptracker.core.weight.WeightEntry
import dev.garvano.steptracker.core.weight.WeightForecast
import dev.garvano.steptracker.core.weight.WeightStatistics
import dev.garvano.steptracker.data.diagnostics.DiagnosticKind
import dev.garvano.steptracker.data.diagnostics.DiagnosticsStore
import dev.garvano.steptracker.data.repository.StepRepository
import dev.garvano.steptracker.data.repository.WeightRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import java.time.LocalDate

/**
 * Every update assigns a new value built with state.copy, so fields not named in a copy keep their
 * previous values.
 */
class WeightCoordinator(context: Context, private val scope: CoroutineScope) {
    /**
     * The setter is private, so only this class changes the state, and because it is
     * mutableStateOf, each assignment is observable by Compose.
     */
    var state by mutableStateOf(WeightUiState())
        private set

    private val repository = WeightRepository(context.applicationContext)
    private val steps = StepRepository(context.applicationContext)
    private val diagnostics = DiagnosticsStore.get(context.applicationContext)
    /**
     * Set once initialize has launched its collector, so a second call does not start another one.
     */
    private var observeJob: Job? = null
    /**
     * Each forecast computation takes the next number and applies its result only if no later
     * computation has started. For example, if calls 1 and 2 overlap, call 1 sees a counter of 2
     * when it resumes and drops its result.
     */
    private var calculationGeneration = 0
    /**
     * Date of a manual save whose Health Connect write is waiting for the outcome of a
     * write-permission request.
     */
    private var pendingWriteDate: LocalDate? = null
    /**
     * True while an import is waiting for the outcome of a read-permission request.
     */
    private var importAfterPermission = false
    /**
     * Used as the average step count when no step data exists, and kept in sync by setGoalSteps.
     */
    private var goalSteps = 8_000
    /**
     * Starts at 0, so the first auto-import after launch is never held back by the interval.
     */
    private var lastAutoImportAtEpochMillis = 0L

    fun initialize() {
        // initialized becomes true only after the first settings refresh, so observeJob is what
        // blocks a second call in the gap before that.
        if (state.initialized || observeJob != null) return
        observeJob = scope.launch {
            refreshSettingsAndPermissions()
            state = state.copy(initialized = true)
            // collectLatest cancels work on an older list when a newer one arrives, including a
            // forecast computation suspended on step data.
            repository.observeEntries().collectLatest { entries ->
                applyEntries(entries)
                refreshForecastInputs(entries)
            }
        }
    }

    /**
     * Re-reads settings and permissions, then recomputes from the entries already in state. The
     * auto-import comes last so it sees the fresh permission flags.
     */
    fun onResume() {
        scope.launch {
            refreshSettingsAndPermissions()
            applyEntries(state.entries)
            refreshForecastInputs(state.entries)
            maybeAutoImportFromHealthConnect()
        }
    }

    fun consumePermissionRequest(request: WeightPermissionRequest) {
        // Clears the request only if it matches, so consuming an old request does not erase a
        // newer one of the other kind.
        if (state.permissionRequest == request) state = state.copy(permissionRequest = WeightPermissionRequest.None)
    }

    fun requestHealthConnectImport() {
        scope.launch {
            refreshSettingsAndPermissions()
            if (!state.healthConnectAvailable) {
                state = state.copy(notice = "この端末ではHealth Connectを利用できないか、更新が必要です。手入力の体重記録はそのまま使えます。")
                return@launch
            }
            // && binds tighter than ||. Permission is requested when read is missing, or when
            // history reading exists on the device but is not granted. Example: read granted,
            // history available and not granted leads to a request.
            if (!state.healthConnectReadGranted || state.healthConnectHistoryAvailable && !state.healthConnectHistoryGranted) {
                // Lets the permission result carry on into the import without another tap.
                importAfterPermission = true
                diagnostics.log(DiagnosticKind.Permission, "request HealthConnectWeightRead history=${state.healthConnectHistoryAvailable && !state.healthConnectHistoryGranted}")
                state = state.copy(permissionRequest = WeightPermissionRequest.ReadWeight)
                return@launch
            }
            mergeFromHealthConnect(showNotice = true)
        }
    }

    fun onHealthConnectPermissionResult(grantedPermissions: Set<String>) {
        scope.launch {
            refreshSettingsAndPermissions()
            diagnostics.log(
                DiagnosticKind.Permission,
                "result HealthConnectWeight read=${state.healthConnectReadGranted} write=${state.healthConnectWriteGranted} history=${state.healthConnectHistoryGranted}",
            )
            // The flag is reset before importing, so a later permission result, such as one for
            // writing, does not repeat the import.
            if (importAfterPermission) {
                importAfterPermission = false
                if (state.healthConnectReadGranted) {
                    mergeFromHealthConnect(showNotice = true)
                } else {
                    state = state.copy(notice = "Health Connect の体重の読み取りは許可されませんでした。手入力の記録はそのまま使えます。許可の画面が出ないときは、Health Connect を開き、「アプリの権限」から「まいにちウォーク」を選んで、体重の読み取りを許可してください。")
                }
            }

            // Only a manual save that asked for write permission leaves a date here; otherwise the
            // handler ends.
            val date = pendingWriteDate ?: return@launch
            if (!state.healthConnectWriteGranted) {
                // Stores the decline in the repository. A SaveWeightResult with reason
                // PermissionDeclined is handled in saveManual without a notice or a new request.
                repository.setWritePermissionDeclined(true)
                state = state.copy(notice = "体重は端末内に保存しました。Health Connect への書き込みは許可されていないため、行いません。あとから書き込む場合は、設定の「Health Connect に書き込む」を入れ直してください。")
                pendingWriteDate = null
                return@launch
            }
            // A true result means the write succeeded and shows nothing; false shows a notice. In
            // both cases the pending date is cleared.
            val writeResult = repository.retryWriteManual(date)
            if (!writeResult) state = state.copy(notice = "体重は端末内に保存しましたが、Health Connect への書き込みはできませんでした。")
            pendingWriteDate = null
        }
    }

    fun saveManual(originalDate: LocalDate?, date: LocalDate, kg: Double) {
        scope.launch {
            val saveResult = repository.saveManual(date, kg)
            // When an edit moves an entry to another date, the new date is saved first and the old
            // one is deleted only if the save was not Invalid. A rejected edit therefore keeps the
            // original entry.
            if (saveResult != WeightRepository.SaveWeightResult.Invalid && originalDate != null && originalDate != date) {
                applyDeleteResult(repository.delete(originalDate))
            }
            when (saveResult) {
                // The range and date check is made by the repository; this only reports the
                // rejection.
                WeightRepository.SaveWeightResult.Invalid -> state = state.copy(notice = "体重は 20〜300 kg の範囲で、今日までの日付で入力してください。")
                is WeightRepository.SaveWeightResult.SavedLocalOnly -> when (saveResult.reason) {
                    WeightRepository.HealthConnectWriteReason.PermissionRequired -> {
                        // Remembered so onHealthConnectPermissionResult can retry the write once
                        // permission is granted.
                        pendingWriteDate = date
                        diagnostics.log(DiagnosticKind.Permission, "request HealthConnectWeightWrite")
                        state = state.copy(permissionRequest = WeightPermissionRequest.WriteWeight)
                    }
                    WeightRepository.HealthConnectWriteReason.WriteFailed -> state = state.copy(notice = "体重は端末内に保存しましたが、Health Connect への書き込みはできませんでした。")
                    // These reasons keep the local save without a notice or a permission request.
                    WeightRepository.HealthConnectWriteReason.Disabled,
                    WeightRepository.HealthConnectWriteReason.Unavailable,
                    WeightRepository.HealthConnectWriteReason.PermissionDeclined -> Unit
                }
                WeightRepository.SaveWeightResult.SavedAndWritten -> Unit
            }
        }
    }

    fun delete(date: LocalDate) {
        scope.launch { applyDeleteResult(repository.delete(date)) }
    }

    /**
     * Only deletions that removed the local record but not the Health Connect one produce a
     * notice. A null result leaves any existing notice in place.
     */
    private fun applyDeleteResult(result: WeightRepository.DeleteWeightResult) {
        val notice = when (result) {
            WeightRepository.DeleteWeightResult.NotFound,
            WeightRepository.DeleteWeightResult.DeletedLocal,
            WeightRepository.DeleteWeightResult.DeletedEverywhere -> null
            is WeightRepository.DeleteWeightResult.DeletedLocalOnly -> when (result.reason) {
                WeightRepository.HealthConnectDeleteReason.PermissionRequired -> "端末内の記録を削除しました。Health Connect に書き込んだ記録は、書き込みの許可がないため削除できませんでした。"
                WeightRepository.HealthConnectDeleteReason.Unavailable -> "端末内の記録を削除しました。この端末では Health Connect を利用できないため、Health Connect に書き込んだ記録は削除できませんでした。"
                WeightRepository.HealthConnectDeleteReason.DeleteFailed -> "端末内の記録を削除しました。Health Connect に書き込んだ記録の削除には失敗しました。"
            }
        }
        if (notice != null) state = state.copy(notice = notice)
    }

    fun dismissNotice() { state = state.copy(notice = null) }
    /**
     * Each of these setters stores the value and then re-reads all settings, so the state shows
     * what was actually stored.
     */
    fun dismissPrompt() { scope.launch { repository.setPromptDismissed(true); refreshSettingsAndPermissions() } }
    fun dismissForecastHint() { scope.launch { repository.dismissForecastHint(); refreshSettingsAndPermissions() } }
    fun setWriteToHealthConnect(enabled: Boolean) { scope.launch { repository.setWriteToHealthConnectEnabled(enabled); refreshSettingsAndPermissions() } }
    fun setShowsForecast(enabled: Boolean) {
        scope.launch {
            repository.setShowsForecast(enabled)
            refreshSettingsAndPermissions()
            // Needed because refreshForecastInputs clears the forecast when it is turned off and
            // builds one when it is turned on.
            refreshForecastInputs(state.entries)
        }
    }
    fun setGoalSteps(goal: Int) {
        // An unchanged goal skips the recompute. Before initialization the goal is only stored,
        // and the first entry emission uses it.
        if (goal == goalSteps) return
        goalSteps = goal
        if (state.initialized) scope.launch { refreshForecastInputs(state.entries) }
    }
    /**
     * Height feeds the BMI, so entries are reapplied after the settings refresh has put the new
     * height in state. afterSaved runs only once all of that is done.
     */
    fun setHeightCm(value: Double, afterSaved: (() -> Unit)? = null) {
        scope.launch {
            repository.setHeightCm(value)
            refreshSettingsAndPermissions()
            applyEntries(state.entries)
            refreshForecastInputs(state.entries)
            afterSaved?.invoke()
        }
    }
    /**
     * Unlike height, these values trigger no recompute of entries or forecast here.
     */
    fun setSettingWeightKg(value: Double, afterSaved: (() -> Unit)? = null) {
        scope.launch {
            repository.setSettingWeightKg(value)
            refreshSettingsAndPermissions()
            afterSaved?.invoke()
        }
    }
    fun setEnergyWeightSource(source: EnergyWeightSource, afterSaved: (() -> Unit)? = null) {
        scope.launch {
            repository.setEnergyWeightSource(source)
            refreshSettingsAndPermissions()
            afterSaved?.invoke()
        }
    }
    fun setWeightGoalKg(value: Double, afterSaved: (() -> Unit)? = null) {
        scope.launch {
            repository.setWeightGoalKg(value)
            refreshSettingsAndPermissions()
            afterSaved?.invoke()
        }
    }

    private suspend fun maybeAutoImportFromHealthConnect() {
        // Skipped when Health Connect is unavailable, reading is not granted, or an import is
        // already running.
        if (!state.healthConnectAvailable || !state.healthConnectReadGranted || state.isRefreshingHealthConnect) return
        val now = System.currentTimeMillis()
        // Throttled to one attempt per interval. For example, resumes at 10:00 and 10:20 import
        // only once. The time is stored before merging, so a failed merge still counts as an
        // attempt.
        if (now - lastAutoImportAtEpochMillis < AUTO_IMPORT_INTERVAL_MILLIS) return
        lastAutoImportAtEpochMillis = now
        mergeFromHealthConnect(showNotice = false)
    }

    private suspend fun mergeFromHealthConnect(showNotice: Boolean) {
        // A user-started import clears the old notice; an automatic one keeps it and adds none.
        state = state.copy(isRefreshingHealthConnect = true, notice = if (showNotice) null else state.notice)
        val today = LocalDate.now()
        val historyGranted = state.healthConnectHistoryGranted
        // 400 days with history permission, otherwise 30. The start is today minus (days − 1), so
        // 30 days gives today−29, and the end passed is tomorrow.
        val importDays = if (historyGranted) HEALTH_CONNECT_IMPORT_DAYS else HEALTH_CONNECT_RECENT_DAYS
        val result = repository.mergeFromHealthConnect(today.minusDays(importDays - 1), today.plusDays(1))
        val message = when (result) {
            WeightRepository.MergeWeightResult.Unavailable -> "この端末ではHealth Connectを利用できないか、更新が必要です。"
            WeightRepository.MergeWeightResult.PermissionRequired -> "Health Connectの体重読み取り権限が必要です。"
            WeightRepository.MergeWeightResult.ReadFailed -> "Health Connectから体重を読み取れませんでした。権限やHealth Connectの状態を確認して、もう一度お試しください。"
            WeightRepository.MergeWeightResult.NoExternalRecords -> if (historyGranted) {
                "Health Connectに取り込める体重記録はありませんでした。"
            } else {
                "直近30日には、Health Connectから取り込める体重記録がありませんでした。"
            }
            is WeightRepository.MergeWeightResult.Merged ->
                if (result.count == 0) {
                    if (historyGranted) "Health Connectの記録は確認しました。手入力の記録は上書きしていません。"
                    else "直近30日のHealth Connect記録を確認しました。手入力の記録は上書きしていません。"
                } else {
                    // This local scope shadows the class's scope property only inside this branch.
                    val scope = if (historyGranted) "" else "(直近30日)"
                    "Health Connectから${result.count}日分の体重を取り込みました。$scope"
                }
        }
        state = state.copy(isRefreshingHealthConnect = false, notice = if (showNotice) message else state.notice)
        diagnostics.log(DiagnosticKind.Repository, "weight_auto_merge show_notice=$showNotice result=$result")
    }

    /**
     * Reads every stored setting and each Health Connect flag and writes them in one assignment.
     * Body weight, energy source and the entered flag all come from the same bodySettings
     * snapshot.
     */
    private suspend fun refreshSettingsAndPermissions() {
        // Everything is read before the copy, so the copy starts from the state as it is then.
        val bodySettings = repository.bodySettings()
        val readGranted = repository.hasHealthConnectReadPermission()
        val writeGranted = repository.hasHealthConnectWritePermission()
        val historyGranted = repository.hasHealthConnectHistoryReadPermission()
        val writeToHealthConnect = repository.writeToHealthConnectEnabled()
        val showsForecast = repository.showsForecast()
        val heightCm = repository.heightCm()
        val weightGoalKg = repository.weightGoalKg()
        val promptDismissed = repository.promptDismissed()
        val forecastHintDismissed = repository.forecastHintDismissed()
        state = state.copy(
            healthConnectAvailable = repository.isHealthConnectAvailable(),
            healthConnectReadGranted = readGranted,
            healthConnectWriteGranted = writeGranted,
            healthConnectHistoryAvailable = repository.isHealthConnectHistoryReadAvailable(),
            healthConnectHistoryGranted = historyGranted,
            writeToHealthConnect = writeToHealthConnect,
            showsForecast = showsForecast,
            heightCm = heightCm,
            settingWeightKg = bodySettings.weightKg,
            weightGoalKg = weightGoalKg,
            energyWeightSource = bodySettings.energyWeightSource,
            bodyMetricsEntered = bodySettings.bodyMetricsEntered,
            promptDismissed = promptDismissed,
            forecastHintDismissed = forecastHintDismissed,
        )
    }

    private fun applyEntries(entries: List<WeightEntry>) {
        // Sorting ascending by date makes lastOrNull the newest entry, and an empty list skips the
        // statistics call.
        val sorted = entries.sortedBy { it.date }
        val averages = if (sorted.isEmpty()) emptyList() else WeightStatistics.movingAverage(sorted)
        val latest = sorted.lastOrNull()
        val latestAverage = averages.lastOrNull()
        // Compares the newest average with the last average dated at least 7 days earlier.
        // Example: newest is 60.0 kg on 1 Mar, and the points are 61.0 on 20 Feb and 60.8 on 23
        // Feb. The cutoff is 22 Feb, so 20 Feb is chosen and the delta is −1.0.
        val sevenDaysBefore = latestAverage?.let {
            val cutoff = it.date.minusDays(7)
            averages.lastOrNull { point -> point.date <= cutoff }
        }
        // BMI uses state.heightCm as it is at this moment, so a new height counts only after
        // refreshSettingsAndPermissions has run.
        state = state.copy(
            entries = sorted,
            averages = averages,
            latest = latest,
            weekOverWeekDeltaKg = if (latestAverage != null && sevenDaysBefore != null) latestAverage.kg - sevenDaysBefore.kg else null,
            bmi = latest?.let { WeightStatistics.bmi(it.kg, state.heightCm) },
        )
    }

    private suspend fun refreshForecastInputs(entries: List<WeightEntry>) {
        // Taken before any suspension, so every later call makes this result stale.
        val generation = ++calculationGeneration
        if (!state.showsForecast || entries.isEmpty()) {
            if (generation == calculationGeneration) state = state.copy(forecast = null)
            return
        }
        val today = LocalDate.now()
        // Steps are read from forecastStart(today, 90) to forecastEndExclusive(today), and a null
        // result is treated as no days.
        val stepStart = StepAverageDays.forecastStart(today, 90)
        val dailySteps = steps.dailySteps(stepStart, StepAverageDays.forecastEndExclusive(today)).orEmpty()
        val recordStart = steps.stepRecordStart()
        val target = dailySteps.stepsForForecast(recordStart)
        val stepGoal = goalSteps
        val hasStepData = target.isNotEmpty()
        // With no step data, the step goal stands in for the average and averageStepsComplete is
        // false.
        val averageSteps = if (hasStepData) target.average() else stepGoal.toDouble()
        val strideMeters = repository.strideMeters()
        val nextForecast = WeightForecast.make(
            WeightForecast.Input(
                entries = entries,
                averageSteps = averageSteps,
                strideMeters = strideMeters,
                now = today,
            ),
        )
        // A newer calculation started while this one was suspended; drop the stale result.
        if (generation != calculationGeneration) return

        // Example: 60 usable days averaging 7,500 give averageSteps 7,500, averageStepDays 60 and
        // complete true. With none, the values are the goal (8,000 by default), 0 and false.
        state = state.copy(
            forecast = nextForecast,
            averageSteps = averageSteps,
            averageStepDays = target.size,
            averageStepsComplete = hasStepData,
            strideMeters = strideMeters,
        )
        // The average is logged truncated to an integer, and the outcome appears as the forecast
        // result's class name.
        diagnostics.log(
            DiagnosticKind.Repository,
            "weight_forecast entries=${entries.size} step_days=${target.size} records_from=$recordStart average_steps=${averageSteps.toInt()} complete=$hasStepData outcome=${nextForecast::class.java.simpleName}",
        )
    }

    companion object {
        /**
         * The 30-day window matches the "直近30日" wording in the import notices.
         */
        private const val HEALTH_CONNECT_IMPORT_DAYS = 400L
        private const val HEALTH_CONNECT_RECENT_DAYS = 30L
        /**
         * 30 minutes, which is 1,800,000 ms.
         */
        private const val AUTO_IMPORT_INTERVAL_MILLIS = 30 * 60 * 1000L
    }
}
