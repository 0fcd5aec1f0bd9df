package dev.garvano.steptracker.core.weight

import dev.garvano.steptracker.core.steps.DailySteps
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.sqrt
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Weight planning: fitting a projection to the recorded weights, forecasting from the current
 * weight average, and working out the steps needed for a target weight.
 */
object WeightPlan {
    val stepsRange = 0.0..30000.0
    val intakeRange = 1000.0..4000.0
    val maintenanceRange = 900.0..4000.0
    /** Snap increments: steps tick by 500, intake by 50 kcal and maintenance by 10 kcal. */
    const val stepsStride = 500.0
    const val intakeStride = 50.0
    const val maintenanceStride = 10.0
    /** Forecast horizon choices, in days. */
    val horizonChoicesDays = listOf(30.0, 90.0, 182.0, 365.0, 730.0, 1095.0)
    /** Default forecast horizon: about six months. */
    const val defaultHorizonDays = 182.0
    /** Records in the period needed before a fit mismatch is computed. */
    const val minCalibrationEntries = 2
    /** Largest root-mean-square fit residual (kg) counted as "line matches the data". */
    const val goodFitKg = 1.0
    /** BMI below which a weight counts as too low. */
    const val minBMI = 18.5

    /** Quick-start period lengths, in days. */
    val quickStartChoicesDays = listOf(14, 30, 90)

    data class CalibrationInput(
        val entries: List<WeightEntry>,
        val startDate: LocalDate,
        val endDate: LocalDate,
        val intakeKcalPerDay: Double,
        val steps: Double,
        val maintenanceKcalPerDay: Double,
        val strideMeters: Double,
        /** Today: the period's right edge is always capped here. */
        val now: LocalDate,
    ) {
        // An end date after today is capped, so a period starting after today is rejected in
        // calibrate.
        val periodEnd: LocalDate get() = minOf(endDate, now)
    }

    /**
     * A projection fitted to the weight records of a period, using the entered intake, steps and
     * maintenance, together with how far the records lie from it.
     */
    data class Calibration(
        /** The period start as entered. */
        val pickedStartDate: LocalDate,
        /** The period end, capped at today. */
        val pickedEndDate: LocalDate,
        /**
         * The actual line origin: the period start, or the first record in the period when the
         * start has no weight average.
         */
        val startDate: LocalDate,
        val startKg: Double,
        val days: Int,
        val entryCount: Int,
        val projection: Projection,
        val curve: List<Point>,
        /** The records within the period, sorted by date — what the fit is measured on. */
        val records: List<WeightEntry>,
        /** Moving averages within the period. */
        val averages: List<WeightPoint>,
        /** Root-mean-square residual (kg) between the records and the line; null with fewer than two records. */
        val mismatchKg: Double?,
    ) {
        /** The line projects from a later date than the range start the user picked. */
        val isLineStartShifted: Boolean get() = startDate > pickedStartDate
        /**
         * With no mismatch, meaning fewer than two records, the fit never counts as good.
         */
        val isGoodFit: Boolean get() = mismatchKg != null && mismatchKg <= goodFitKg
    }

    data class Input(
        val entries: List<WeightEntry>,
        val intakeKcalPerDay: Double,
        val steps: Double,
        val maintenanceKcalPerDay: Double,
        val strideMeters: Double,
        val heightCm: Double,
        val now: LocalDate,
        /** Length of the forecast curve in days; default [defaultHorizonDays]. */
        val horizonDays: Double = defaultHorizonDays,
    )

    /** Weight trajectory from [startKg] under a fixed intake and step count. */
    data class Projection(
        val coefficients: WeightDynamics.IntakeCoefficients,
        val startKg: Double,
        val intakeKcalPerDay: Double,
        val steps: Double,
    ) {
        val convergenceKg: Double
            get() = coefficients.convergenceKg(intakeKcalPerDay, steps)
        val tau: Double
            get() = coefficients.tau(steps)
        val halfLifeDays: Double
            get() = tau * ln(2.0)

        fun kg(days: Double): Double =
            WeightDynamics.weight(days, startKg, convergenceKg, tau)

        fun band(days: Double): Band {
            val values = coefficients.bandCorners.map { coef ->
                WeightDynamics.weight(days, startKg, coef.convergenceKg(intakeKcalPerDay, steps), coef.tau(steps))
            } + kg(days)
            return Band(values.min(), values.max())
        }

        fun curve(start: LocalDate, totalDays: Double): List<Point> {
            // Rejects NaN, infinite and negative spans, and spans that would overflow toInt below.
            if (!totalDays.isFinite() || totalDays < 0 || totalDays >= Int.MAX_VALUE.toDouble()) return emptyList()
            val rounded = floor(totalDays + 0.5).toInt()
            // At most about 120 points, always including the last day.
            val step = max(ceil(rounded / 120.0).toInt(), 1)
            val offsets = ((0..rounded) step step).toMutableList()
            // offsets always holds 0, so last() cannot throw.
            if (offsets.last() != rounded) offsets.add(rounded)
            return offsets.map { offset ->
                val band = band(offset.toDouble())
                Point(
                    date = start.plusDays(offset.toLong()),
                    kg = kg(offset.toDouble()),
                    lowKg = band.low,
                    highKg = band.high,
                )
            }
        }
    }

    data class Band(val low: Double, val high: Double)
    data class Point(val date: LocalDate, val kg: Double, val lowKg: Double, val highKg: Double)

    data class Result(
        val startKg: Double,
        val projection: Projection,
        val convergenceKg: Double,
        val convergenceLowKg: Double,
        val convergenceHighKg: Double,
        val halfLifeLowDays: Double,
        val halfLifeHighDays: Double,
        val oneYearKg: Double,
        val curve: List<Point>,
        /** The convergence weight falls below BMI 18.5 for the given height. */
        val isBelowMinBMI: Boolean,
    ) {
        /**
         * Positive when the convergence lies below the start weight.
         */
        val dropKg: Double get() = startKg - convergenceKg
    }

    /** Mean of the weights recorded in the seven days ending on [endingOn]; null when there are none. */
    fun averageKg(entries: List<WeightEntry>, endingOn: LocalDate): Double? {
        // This throws on any duplicated date in the whole list, not only inside the window.
        // Because calibrate and make call this, duplicates make them throw too.
        require(entries.map { it.date }.distinct().size == entries.size) {
            "One weight per date is required"
        }
        // The seven days run from endingOn minus 6 to endingOn, both ends included.
        val first = endingOn.minusDays(6)
        val window = entries.filter { it.date >= first && it.date <= endingOn }
        return window.takeIf { it.isNotEmpty() }?.sumOf { it.kg }?.div(window.size)
    }

    fun isBelowMinBMI(convergenceKg: Double, heightCm: Double): Boolean {
        val m = heightCm / 100
        // A height of zero or below returns false. Example: 53 kg at 170 cm gives 53 / 2.89 =
        // 18.3, which is below the threshold.
        return m > 0 && convergenceKg / (m * m) < 18.5
    }

    data class StepSummary(
        val averageSteps: Double?,
        val recordedDays: Int,
        val totalDays: Int,
    )

    /** Hide the average whenever any daily count is absent, not merely when every value is absent. */
    fun stepSummary(daily: List<DailySteps>): StepSummary {
        require(daily.map { it.date }.distinct().size == daily.size) {
            "One step record per date is required"
        }
        val counts = daily.mapNotNull { it.steps }
        return StepSummary(
            averageSteps = counts.takeIf { daily.isNotEmpty() && it.size == daily.size }?.average(),
            recordedDays = counts.count { it > 0 },
            totalDays = daily.size,
        )
    }

    /** Intake whose absorbed part (0.9) matches the daily burn at [startKg] and [steps]. */
    fun maintenanceIntake(
        coefficients: WeightDynamics.IntakeCoefficients,
        startKg: Double,
        steps: Double,
    ): Double {
        val exposure = coefficients.burnPerKg(steps) * startKg
        // Example: a burn of 2,250 kcal needs an intake of 2,500 kcal, of which 90% is absorbed.
        return exposure / 0.9
    }

    /**
     * True when the weight average at the period end lies outside the weights the calibrated line
     * reaches with the lowest and the highest maintenance in [maintenanceRange]. False when there is
     * no calibration or no average, or when a projection is not finite.
     */
    fun isOutOfCalibrationRange(input: CalibrationInput): Boolean {
        val fit = calibrate(input) ?: return false
        val averageKg = averageKg(input.entries, input.periodEnd) ?: return false
        val days = ChronoUnit.DAYS.between(fit.startDate, input.periodEnd).toDouble()
        // Which maintenance end yields the lower weight is not assumed; min and max of both are
        // taken below.
        val reachable = listOf(maintenanceRange.start, maintenanceRange.endInclusive)
            .map { maintenance ->
                val projection = Projection(
                    coefficients = WeightDynamics.IntakeCoefficients.fromMaintenance(
                        maintenanceKcalPerDay = maintenance,
                        startKg = fit.startKg,
                        strideMeters = input.strideMeters,
                    ),
                    startKg = fit.startKg,
                    intakeKcalPerDay = input.intakeKcalPerDay,
                    steps = input.steps,
                )
                projection.kg(days)
            }
        // Non-finite projections are treated as in range rather than flagged.
        if (reachable.any { !it.isFinite() }) return false
        return averageKg < reachable.min() || averageKg > reachable.max()
    }

    /**
     * Projects the period's weights with the entered intake, steps and maintenance and measures how
     * far the records lie from the line. Null when the period is reversed or has no usable weights.
     */
    fun calibrate(input: CalibrationInput): Calibration? {
        val finalDate = input.periodEnd
        val finalStart = input.startDate
        if (finalStart > finalDate) return null
        // The line starts at the period start, or at the first record in the period when the
        // start has no weight average.
        val lineStart = if (averageKg(input.entries, finalStart) != null) finalStart
            else input.entries.filter { it.date in finalStart..finalDate }
                .sortedBy { it.date }.firstOrNull()?.date ?: return null
        // A shifted start is a record date, so its average is never null there. Null here only
        // follows a missing record.
        val startKg = averageKg(input.entries, lineStart) ?: return null
        val projection = Projection(
            coefficients = WeightDynamics.IntakeCoefficients.fromMaintenance(
                maintenanceKcalPerDay = input.maintenanceKcalPerDay,
                startKg = startKg,
                strideMeters = input.strideMeters,
            ),
            startKg = startKg,
            intakeKcalPerDay = input.intakeKcalPerDay,
            steps = input.steps,
        )
        val days = ChronoUnit.DAYS.between(lineStart, finalDate)
        val focus = input.entries
            .filter { it.date in finalStart..finalDate }
            .sortedBy { it.date }
        // Averaging runs over all entries before filtering, so early points in the period can draw
        // on records before it.
        val averages = WeightStatistics.movingAverage(input.entries)
            .filter { it.date in finalStart..finalDate }
        // Offsets are never negative, because every record in the period lies on or after
        // lineStart. Example: residuals of 1.0 and -1.0 give sqrt(2 / 2) = 1.0, which still counts
        // as a good fit.
        val mismatch = focus.takeIf { it.size >= 2 }?.let { entries ->
            sqrt(entries.sumOf { entry ->
                val diff = entry.kg - projection.kg(
                    ChronoUnit.DAYS.between(lineStart, entry.date).toDouble(),
                )
                diff * diff
            } / entries.size)
        }
        return Calibration(
            pickedStartDate = finalStart,
            pickedEndDate = finalDate,
            startDate = lineStart,
            startKg = startKg,
            days = ChronoUnit.DAYS.between(finalStart, finalDate).toInt(),
            entryCount = focus.size,
            projection = projection,
            curve = projection.curve(lineStart, days.toDouble()),
            records = focus,
            averages = averages,
            mismatchKg = mismatch,
        )
    }

    /** Forecast from the current weight average; null without recent weights. */
    fun make(input: Input): Result? {
        val startKg = averageKg(input.entries, input.now) ?: return null
        val coefficients = WeightDynamics.IntakeCoefficients.fromMaintenance(
            maintenanceKcalPerDay = input.maintenanceKcalPerDay,
            startKg = startKg,
            strideMeters = input.strideMeters,
        )
        val projection = Projection(
            coefficients = coefficients,
            startKg = startKg,
            intakeKcalPerDay = input.intakeKcalPerDay,
            steps = input.steps,
        )
        val plausible = coefficients.bandCorners
        val convergences = plausible.map { it.convergenceKg(input.intakeKcalPerDay, input.steps) }
        // Example: a tau of 100 days gives a half-life of 69.3 days.
        val halfLives = plausible.map { it.tau(input.steps) * ln(2.0) }
        val result = Result(
            startKg = startKg,
            projection = projection,
            convergenceKg = projection.convergenceKg,
            convergenceLowKg = convergences.min(),
            convergenceHighKg = convergences.max(),
            halfLifeLowDays = halfLives.min(),
            halfLifeHighDays = halfLives.max(),
            oneYearKg = projection.kg(365.0),
            curve = projection.curve(input.now, input.horizonDays),
            isBelowMinBMI = isBelowMinBMI(projection.convergenceKg, input.heightCm),
        )
        return result
    }

    /** Steps needed to converge on [targetKg] at the given intake, up to 20,000 steps. */
    fun goalSteps(
        targetKg: Double,
        heightCm: Double,
        result: Result,
        intakeKcalPerDay: Double,
    ): WeightForecast.GoalOutcome {
        // A null BMI does not count as too low, so only a known BMI below minBMI is rejected here.
        if (!targetKg.isFinite() || targetKg <= 0.0 ||
            WeightStatistics.bmi(targetKg, heightCm)?.let { it < minBMI } == true
        ) return WeightForecast.GoalOutcome.TooLow
        val coef = result.projection.coefficients
        val requiredModernSteps = coef.requiredSteps(targetKg, intakeKcalPerDay)
        val maxSteps = 20_000.0
        // The weight reached at the 20,000-step cap, reported with Unreachable.
        val floorKg = coef.convergenceKg(intakeKcalPerDay, maxSteps)
        return when {
            !requiredModernSteps.isFinite() ->
                WeightForecast.GoalOutcome.Unreachable(floorKg)
            // This check comes before the cap. A target already met by current steps above 20,000
            // therefore reports ReachedWithCurrentSteps, not Unreachable.
            requiredModernSteps <= result.projection.steps ->
                WeightForecast.GoalOutcome.ReachedWithCurrentSteps
            requiredModernSteps > maxSteps ->
                WeightForecast.GoalOutcome.Unreachable(floorKg)
            else -> WeightForecast.GoalOutcome.NeedsSteps(requiredModernSteps)
        }
    }

    /** Default maintenance estimate from the basal need, snapped to [maintenanceStride] within [maintenanceRange]. */
    fun defaultMaintenanceKcalPerDay(weightKg: Double, heightCm: Double): Double =
        snap(
            WeightDynamics.defaultBasalKcalPerDay(weightKg, heightCm) * 1.28,
            maintenanceStride,
            maintenanceRange,
        )

    fun snap(value: Double, step: Double, range: ClosedFloatingPointRange<Double>): Double {
        // A non-finite value or a step that is not positive falls back to the range start.
        // Example: snap(1234.0, 50.0, intakeRange) gives 24.68, rounds to 25 and returns 1250.0. A
        // result past the range end is clamped, so 12345.0 at stride 10 returns 4000.0.
        if (!value.isFinite() || !step.isFinite() || step <= 0.0) return range.start
        return (value / step).roundHalfUp().times(step).coerceIn(range.start, range.endInclusive)
    }

    private fun Double.roundHalfUp(): Double {
        // Rounds half away from zero, so 2.5 becomes 3.0 and -2.5 becomes -3.0. kotlin.math.round
        // rounds half to even and would give 2.0 for 2.5.
        val s = if (this < 0) -1.0 else 1.0
        return s * floor(abs(this) + 0.5)
    }
}
