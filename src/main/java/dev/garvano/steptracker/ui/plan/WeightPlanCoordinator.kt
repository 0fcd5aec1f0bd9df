/*
 * Keeps the weight-plan screen state in a Compose state holder and rebuilds it whenever the weight
 * entries, the saved settings or the step goal change. initialize loads the saved settings once
 * and then follows the weight entry stream. Every setter goes through updateSettings, which
 * publishes, saves and recalculates. recalculate works out the calibration window, step average,
 * start weight, maintenance and intake from the settings, with fallbacks, then asks WeightPlan for
 * a calibration, a projection and a goal estimate. Each setter and refresh launches its own
 * coroutine, so calculations can overlap, and a generation counter keeps only the newest result.
 */
package dev.garvano.steptracker.ui.plan

import android.content.Context

import androidx.compose.runtime.mutableStateOf

import dev.garvano.steptracker.core.steps.StepAverageDays
import dev.garvano.steptracker.core.steps.forPlanAverage
import dev.garvano.steptracker.core.steps.recordsBeganInPeriod
import dev.garvano.steptracker.core.weight.EnergyWeight
import dev.garvano.steptracker.core.weight.WeightDynamics
import dev.garvano.steptracker.core.weight.WeightPlan
import dev.garvano.steptracker.data.diagnostics.DiagnosticKind
import dev.garvano.steptracker.data.diagnostics.DiagnosticsStore
import dev.garvano.steptracker.data.repository.StepRepository
import dev.garvano.steptracker.data.repository.WeightRepository
import dev.garvano.steptracker.data.settings.WeightPlanSettings
import dev.garvano.steptracker.data.settings.WeightPlanSettingsStore

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * The context is not stored; only its application context is passed to the repositories and
 * stores.
 */
class WeightPlanCoordinator(
    context: Context,
    private val scope: CoroutineScope
) {
    private val weightRepository = WeightRepository(context.applicationContext)
    private val stepRepository = StepRepository(context.applicationContext)
    internal val settingsStore = WeightPlanSettingsStore(context.applicationContext)
    private val diagnostics = DiagnosticsStore.get(context.applicationContext)
    /**
     * This is the backing Compose state, so a composition that reads state recomposes whenever a
     * new copy is assigned.
     */
    private val stateDelegate = mutableStateOf(WeightPlanUiState())
    /**
     * It becomes non-null on the first initialize, which makes later calls no-ops. It is never
     * cleared, so the observation lasts as long as scope.
     */
    private var observeJob: Job? = null

    /**
     * This is the fallback for calibration steps when they are manual but unset. It starts at
     * 8,000 until setGoalSteps changes it.
     */
    private var goalSteps = 8_000

    var state: WeightPlanUiState
        get() = stateDelegate.value
        private set(value) { stateDelegate.value = value }

    fun initialize() {
        if (observeJob != null) return
        observeJob = scope.launch {
            // Settings load before the entries are collected, so the first recalculate already
            // sees the saved settings rather than the defaults.
            val saved = settingsStore.load()
            state = state.copy(initialized = true, settings = saved)
            // collectLatest cancels the previous block when a new entry list arrives, so a
            // recalculate still running for an older list is cancelled at its next suspension
            // point.
            weightRepository.observeEntries().collectLatest { entries ->
                state = state.copy(entries = entries)
                recalculate()
            }
        }
    }

    /**
     * An equal goal returns early with no state change and no refresh. Before initialization the
     * goal is only stored, and the first entry emission picks it up.
     */
    fun setGoalSteps(goal: Int) {
        if (goal == goalSteps) return
        goalSteps = goal
        state = state.copy(goalSteps = goal)
        if (state.initialized) refresh()
    }

    /**
     * Each call launches a separate recalculate, and calculationGeneration sorts out overlapping
     * runs.
     */
    fun refresh() {
        scope.launch { recalculate() }
    }

    /**
     * A null end leaves the period open, and recalculate reads it as today, so the window moves
     * forward each day.
     */
    fun setCalibrationPeriod(start: LocalDate, end: LocalDate?) {
        updateSettings { it.copy(
            calibrationStartDate = start,
            calibrationEndDate = end
        ) }
    }

    /**
     * With days = 30, the start is set thirty days before today and the end is left open.
     * recalculate still raises the start to the first weight entry if that entry is later.
     */
    fun useQuickStart(days: Int) {
        updateSettings { it.copy(
            calibrationStartDate = LocalDate.now().minusDays(days.toLong()),
            calibrationEndDate = null
        ) }
    }

    /**
     * recalculate uses the stored intake only when it is above zero; otherwise it derives one from
     * maintenance.
     */
    fun setCalibrationIntakeKcal(value: Double) {
        updateSettings { it.copy(
            calibrationIntakeKcal = WeightPlan.snap(value, 50.0, WeightPlan.intakeRange)
        ) }
    }

    /**
     * A stored maintenance of zero or less makes recalculate compute a default from the start
     * weight and height.
     */
    fun setMaintenanceKcalPerDay(value: Double) {
        updateSettings { it.copy(
            maintenanceKcalPerDay = WeightPlan.snap(value, 10.0, WeightPlan.maintenanceRange)
        ) }
    }

    /**
     * This marks the steps as manual, so recalculate prefers this value over the recorded average.
     */
    fun setCalibrationSteps(value: Double) {
        updateSettings { it.copy(
            calibrationSteps = WeightPlan.snap(value, 500.0, WeightPlan.stepsRange),
            calibrationStepsIsManual = true
        ) }
    }

    /**
     * Clearing the flag takes effect only when recorded steps exist. With no recorded days,
     * recalculate still forces manual steps.
     */
    fun useRecordedCalibrationSteps() {
        updateSettings { it.copy(calibrationStepsIsManual = false) }
    }

    /**
     * Setting either plan value turns the plan on. If the other plan value is still zero,
     * recalculate falls back to the calibration value for it.
     */
    fun setPlanIntakeKcal(value: Double) {
        updateSettings {
            it.copy(
                hasPlan = true,
                planIntakeKcal = WeightPlan.snap(value, 50.0, WeightPlan.intakeRange)
            )
        }
    }

    fun setPlanSteps(value: Double) {
        updateSettings {
            it.copy(
                hasPlan = true,
                planSteps = WeightPlan.snap(value, 500.0, WeightPlan.stepsRange)
            )
        }
    }

    /**
     * The value is clamped to 30..1095 days, so 10 becomes 30 and 2000 becomes 1095. Unlike the
     * other plan setters, this one leaves hasPlan unchanged.
     */
    fun setPlanHorizonDays(value: Double) {
        updateSettings { it.copy(
            planHorizonDays = value.coerceIn(30.0, 1095.0)
        ) }
    }

    /**
     * recalculate treats these zeros as unset, so after clearing, the projection runs with the
     * calibration intake and steps over the default 182-day horizon.
     */
    fun clearPlan() {
        updateSettings {
            it.copy(
                hasPlan = false,
                planIntakeKcal = 0.0,
                planSteps = 0.0,
                planHorizonDays = 182.0
            )
        }
    }

    /**
     * Every setter above funnels through here. The lambda receives the published settings and
     * returns the full replacement.
     */
    private fun updateSettings(
        mutate: (WeightPlanSettings) -> WeightPlanSettings
    ) {
        // Order matters here. The change is built from the current settings, persisted after it is
        // published, and only then is recalculate run, so it reads the new settings.
        // Publishing first lets a setter called during the save build on this change.
        scope.launch {
            val next = mutate(state.settings)
            state = state.copy(settings = next)
            settingsStore.save(next)
            recalculate()
        }
    }

    /**
     * It is raised at the start of each recalculate. A run whose number is no longer current when
     * it finishes drops its result.
     */
    private var calculationGeneration: Int = 0

    private suspend fun recalculate() {
        val generation = calculationGeneration + 1
        calculationGeneration = generation
        // Sorting by date makes first() the earliest entry, which bounds the calibration start.
        val entries = state.entries.sortedBy { it.date }
        // With no entries, neither calibration nor a plan is possible. The window falls back to
        // the last 90 days ending today, every derived value is cleared, and a notice about weight
        // records is shown.
        if (entries.isEmpty()) {
            val settings = state.settings
            val today = LocalDate.now()
            val calibrationStart = settings.calibrationStartDate
                ?: today.minusDays(90)
            val calibrationEnd = settings.calibrationEndDate
                ?: today
            state = state.copy(
                effectiveStartDate = calibrationStart,
                effectiveEndDate = calibrationEnd,
                stepSummary = WeightPlan.StepSummary(null, 0, 0),
                stepRecordsBeganOn = null,
                calibrationStepsUsed = null,
                stepHistoryRestricted = false,
                effectiveCalibrationIntakeKcal = null,
                effectiveMaintenanceKcalPerDay = null,
                effectivePlanIntakeKcal = null,
                effectivePlanSteps = null,
                calibration = null,
                plan = null,
                goalKg = 0.0,
                goalOutcome = null,
                isCalculating = false,
                notice = "体重を記録すると、記録との照合と計画を使えます。"
            )
            return
        }

        val settings = state.settings
        val today = LocalDate.now()
        val firstEntryDate = entries.first().date
        // A first entry dated after today is capped to today. This keeps the coerceIn range below
        // non-empty, which coerceIn requires.
        val minimumStart = minOf(firstEntryDate, today)
        // For example, with no saved start and a first entry 40 days ago, the default of 90 days
        // ago is raised to 40 days ago. A saved start in the future is lowered to today.
        val calibrationStart = (
            settings.calibrationStartDate ?: today.minusDays(90)
        ).coerceIn(minimumStart, today)
        // The end is kept between the start and today, so an end before the start collapses onto
        // the start.
        val calibrationEnd = (
            settings.calibrationEndDate ?: today
        ).coerceIn(calibrationStart, today)
        // This is published before the suspending repository calls, so the UI shows the window and
        // the calculating flag. It happens even for a run that is later discarded.
        state = state.copy(
            effectiveStartDate = calibrationStart,
            effectiveEndDate = calibrationEnd,
            isCalculating = true,
            notice = null
        )
        // This is true when the start is 30 or more days before today, that is, earlier than today
        // minus 29 days.
        val missingRecentAccess = calibrationStart.isBefore(
            today.minusDays(29)
        )
        val historyPermissionAvailable = stepRepository
            .isHealthConnectHistoryReadAvailable() &&
            stepRepository.hasHealthConnectHistoryReadPermission()
        // History permission matters only when the window reaches that far back and history read
        // is either unavailable or not granted.
        val historyPermissionRequired =
            missingRecentAccess && !historyPermissionAvailable
        val stepRecordStart = stepRepository.stepRecordStart()
        val stepEnd = StepAverageDays.planEndExclusive(
            calibrationEnd,
            today
        )
        val summarySteps = stepRepository.dailySteps(
            startDate = calibrationStart,
            endDateExclusive = stepEnd
        )
        // Both values are null when the repository returns no daily steps.
        val recordedStepDays =
            summarySteps?.recordsBeganInPeriod(stepRecordStart)
        val averageSteps = summarySteps
            ?.forPlanAverage(stepRecordStart)
        val stepSummary = averageSteps?.let { WeightPlan.stepSummary(it) }
            ?: WeightPlan.StepSummary(null, 0, 0)
        // Recorded steps count as missing when there is no average or no recorded day. That forces
        // manual steps regardless of the saved flag.
        val autoStepsMissing = stepSummary.averageSteps == null ||
            stepSummary.recordedDays == 0
        val stepsManual = autoStepsMissing ||
            settings.calibrationStepsIsManual
        // For example, manual steps with a saved value of 0 and goalSteps of 8000 give 8000, while
        // a saved 6500 is used as is. The automatic branch can require a non-null average because
        // autoStepsMissing is false there.
        val calibrationSteps = if (stepsManual) {
            settings.calibrationSteps
                .takeIf { it > 0 }
                ?: goalSteps.toDouble()
        } else {
            WeightPlan.snap(requireNotNull(stepSummary.averageSteps), 500.0, WeightPlan.stepsRange)
        }

        val bodySettings = weightRepository.bodySettings()
        // The start weight tries WeightPlan.averageKg at the calibration start, then at today. If
        // both are null, it uses EnergyWeight.effectiveKg with the last sorted entry and the body
        // settings weight.
        val calibrationStartWeightKg =
            WeightPlan.averageKg(entries, calibrationStart)
                ?: WeightPlan.averageKg(entries, today)
                ?: EnergyWeight.effectiveKg(
                    bodySettings.energyWeightSource,
                    entries.maxByOrNull { it.date },
                    bodySettings.weightKg
                )
        val heightCm = weightRepository.heightCm()
        val targetWeightKg = weightRepository.weightGoalKg()
        val strideMeters = weightRepository.strideMeters()

        // Maintenance, the intake coefficients and the calibration intake build on each other. A
        // saved positive value wins; otherwise each is derived from the one before it.
        val maintenanceKcal = settings.maintenanceKcalPerDay
            .takeIf { it > 0 }
            ?: WeightPlan.defaultMaintenanceKcalPerDay(
                calibrationStartWeightKg,
                heightCm
            )
        val inferredIntakeCoefficients = WeightDynamics.IntakeCoefficients
            .fromMaintenance(
                maintenanceKcalPerDay = maintenanceKcal,
                startKg = calibrationStartWeightKg,
                strideMeters = strideMeters
            )
        // An unset calibration intake becomes the WeightPlan.maintenanceIntake result for the
        // start weight and calibration steps, snapped with 50.0 and the intake range.
        val calibrationIntakeKcal = settings.calibrationIntakeKcal
            .takeIf { it > 0 }
            ?: WeightPlan.snap(
                WeightPlan.maintenanceIntake(
                    coefficients = inferredIntakeCoefficients,
                    startKg = calibrationStartWeightKg,
                    steps = calibrationSteps
                ),
                50.0,
                WeightPlan.intakeRange
            )
        // Plan intake ignores hasPlan and needs only a positive value. clearPlan zeros it, so the
        // calibration intake is used after clearing.
        val planIntakeKcal = settings.planIntakeKcal
            .takeIf { it > 0 }
            ?: calibrationIntakeKcal
        // Without a plan, or with the plan steps unset (0), the projection uses the calibration
        // steps.
        val planSteps = settings.planSteps
            .takeIf { settings.hasPlan && it > 0 }
            ?: calibrationSteps
        val planHorizonDays = settings.planHorizonDays
        val weightDynamics = WeightPlan.CalibrationInput(
            entries = entries,
            startDate = calibrationStart,
            endDate = calibrationEnd,
            intakeKcalPerDay = calibrationIntakeKcal,
            steps = calibrationSteps,
            maintenanceKcalPerDay = maintenanceKcal,
            strideMeters = strideMeters,
            now = today
        )
        // Calibration uses the resolved window and calibration values, while the projection below
        // uses the plan values over the horizon.
        val calibration = WeightPlan.calibrate(weightDynamics)
        val outOfCalibrationRange =
            WeightPlan.isOutOfCalibrationRange(weightDynamics)
        val projection = WeightPlan.make(
            WeightPlan.Input(
                entries = entries,
                intakeKcalPerDay = planIntakeKcal,
                steps = planSteps,
                maintenanceKcalPerDay = maintenanceKcal,
                strideMeters = strideMeters,
                heightCm = heightCm,
                now = today,
                horizonDays = planHorizonDays
            )
        )
        // A goal estimate needs both a positive target weight and a projection; otherwise it is
        // null.
        val goalEstimate = if (targetWeightKg > 0 && projection != null) {
            WeightPlan.goalSteps(
                targetKg = targetWeightKg,
                heightCm = heightCm,
                result = projection,
                intakeKcalPerDay = planIntakeKcal
            )
        } else {
            null
        }

        // A newer recalculation started while this one was suspended; drop
        // this stale result instead of letting it overwrite newer state.
        if (generation != calculationGeneration) {
            // The log names the discarded generation, and the newer run publishes its own result.
            diagnostics.log(
                DiagnosticKind.Repository,
                "weight_plan_discarded generation=$generation"
            )
            return
        }

        // One copy publishes every derived value together and clears isCalculating. The notice
        // appears only when the window needs history access that is missing and no recorded steps
        // were found.
        state = state.copy(
            stepSummary = stepSummary,
            stepRecordsBeganOn = recordedStepDays,
            calibrationStepsUsed = calibrationSteps,
            calibrationStepsAreManual = stepsManual,
            calibrationStepsMustBeManual = autoStepsMissing,
            stepHistoryRestricted =
                historyPermissionRequired,
            effectiveCalibrationIntakeKcal = calibrationIntakeKcal,
            effectiveMaintenanceKcalPerDay = maintenanceKcal,
            effectivePlanIntakeKcal = planIntakeKcal,
            effectivePlanSteps = planSteps,
            calibration = calibration,
            isOutOfCalibrationRange = outOfCalibrationRange,
            plan = projection,
            goalKg = targetWeightKg,
            goalOutcome = goalEstimate,
            isCalculating = false,
            notice = if (historyPermissionRequired && autoStepsMissing) {
                "この期間は30日より前を含みます。" +
                    "Health Connectの過去データ追加アクセスがないため、" +
                    "歩数の自動平均を使えません。" +
                    "歩数を手入力すると照合できます。"
            } else {
                null
            }
        )
        // This is logged only for published results, with step coverage next to the entry count
        // and the calibration and plan outcomes.
        diagnostics.log(
            DiagnosticKind.Repository,
            "weight_plan recalculated " +
                "entries=${entries.size} " +
                "steps_recorded=${stepSummary.recordedDays}/${stepSummary.totalDays} " +
                "records_from=$stepRecordStart " +
                "calibration=${calibration != null} " +
                "plan=${projection != null}"
        )
    }

    companion object {
        private const val HEALTH_CONNECT_RECENT_DAYS = 30L
    }
}
