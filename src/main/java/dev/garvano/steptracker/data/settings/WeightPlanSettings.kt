package dev.garvano.steptracker.data.settings

import java.time.LocalDate

/**
 * The weight-plan configuration: a calibration window with its assumed intake and steps,
 * the resulting maintenance, and the plan values.
 */
data class WeightPlanSettings(
    val hasPlan: Boolean = false,

    val calibrationStartDate: LocalDate? = null,
    val calibrationEndDate: LocalDate? = null,
    /** Assumed average daily intake over the calibration window (kcal/day). */
    val calibrationIntakeKcal: Double = 0.0,
    /** Assumed average daily steps over the calibration window. */
    val calibrationSteps: Double = 0.0,
    /** True when the calibration steps were entered by the user. */
    val calibrationStepsIsManual: Boolean = false,

    /** Maintenance (kcal/day). */
    val maintenanceKcalPerDay: Double = 0.0,

    val planIntakeKcal: Double = 0.0,
    val planSteps: Double = 0.0,
    /** Forward projection length, in days, for the prediction. */
    val planHorizonDays: Double = 182.0,
)
