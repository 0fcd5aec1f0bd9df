/*
 * Holds one immutable snapshot of the weight plan view: settings, weight entries, step data,
 * calibration, calorie figures, the plan result and the goal outcome. As a data class, each update
 * builds a new instance with copy rather than changing fields.
 */
package dev.garvano.steptracker.ui.plan

import dev.garvano.steptracker.core.weight.WeightEntry
import dev.garvano.steptracker.core.weight.WeightForecast
import dev.garvano.steptracker.core.weight.WeightPlan
import dev.garvano.steptracker.data.settings.WeightPlanSettings

import java.time.LocalDate

/**
 * Defaults describe the state before initialized becomes true. Both window dates are read from the
 * system clock each time a default is used, giving a 90-day window ending today. The step summary
 * starts as null with zero counts. Every derived calorie, calibration, plan and goal value starts
 * as null until it is computed.
 */
data class WeightPlanUiState(
    val initialized: Boolean = false,
    val settings: WeightPlanSettings = WeightPlanSettings(),
    val entries: List<WeightEntry> = emptyList(),
    val effectiveStartDate: LocalDate = LocalDate.now().minusDays(90),
    val effectiveEndDate: LocalDate = LocalDate.now(),
    val stepSummary: WeightPlan.StepSummary = WeightPlan.StepSummary(null, 0, 0),
    val stepRecordsBeganOn: LocalDate? = null,
    val calibrationStepsUsed: Double? = null,
    val goalSteps: Int = 8000,
    val calibrationStepsAreManual: Boolean = false,
    val calibrationStepsMustBeManual: Boolean = true,
    val stepHistoryRestricted: Boolean = false,
    val effectiveCalibrationIntakeKcal: Double? = null,
    val effectiveMaintenanceKcalPerDay: Double? = null,
    val effectivePlanIntakeKcal: Double? = null,
    val effectivePlanSteps: Double? = null,
    val calibration: WeightPlan.Calibration? = null,
    val isOutOfCalibrationRange: Boolean = false,
    val plan: WeightPlan.Result? = null,
    val goalKg: Double = 0.0,
    val goalOutcome: WeightForecast.GoalOutcome? = null,
    val isCalculating: Boolean = false,
    val notice: String? = null,
)
