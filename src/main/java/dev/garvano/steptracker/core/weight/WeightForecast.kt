package dev.garvano.steptracker.core.weight

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The weight forecast pipeline: records + average steps → fit → predictions + equilibrium
 * band.
 *
 * [make] returns an [Outcome]; whether a benign failure ([Outcome.NotEnoughRecords],
 * [Outcome.NoRecentRecord], [Outcome.TooFewInWindow]) becomes a visible state and what is
 * displayed is the decision of the screen.
 */
object WeightForecast {

    /** Days without a record after which the latest record is stale; default gap length of [recordGaps]. */
    const val recordGapDays = 7

    /** Fit window width (days). */
    const val fitWindowDays = 90

    /** Minimum records inside the window. */
    const val minFitEntries = 3

    /** Largest interval half-width (kg) at which the equilibrium band is still shown. */
    const val bandLimitKg = 3.0

    /** Highest daily step count considered when judging a goal. */
    const val maxSteps = 20000.0

    /** Minimum drawable horizon (days) for a prediction to be shown. */
    const val minHorizonDays = 60.0

    /** Allowed gap between the fitted curve and the current weight, as a share of that weight. */
    const val modelFitLimitRatio = 0.02

    /** Energy densities per kg of body weight tried when widening the equilibrium band. */
    val energyPerKgRange: ClosedFloatingPointRange<Double> = 6000.0..9440.0

    /** Look-backs (days) for hindsight checks. */
    val hindsightDaysAgo: List<Int> = listOf(30, 90)

    /**
     * Upper bound of the model-fit check (kg) at [weightKg] current weight — see
     * [modelFitLimitRatio].
     */
    fun modelFitLimitKg(weightKg: Double): Double = weightKg * modelFitLimitRatio

    /** Outer limit of the drawable forecast horizon (days). */
    const val maxHorizonDays = 365.0

    /** Whether a target weight is reachable and at what step count. */
    sealed interface GoalOutcome {
        /** Reachable at the current step count. */
        data object ReachedWithCurrentSteps : GoalOutcome

        /** Not reachable within [maxSteps] steps a day. */
        data class Unreachable(val reachableKg: Double) : GoalOutcome

        /** Reachable with [steps] steps a day, more than the current count. */
        data class NeedsSteps(val steps: Double) : GoalOutcome

        /** The target is invalid or its BMI is below 18.5. */
        data object TooLow : GoalOutcome
    }

    /**
     * Uses the coefficients, steps and start weight the forecast was made with.
     */
    fun goalOutcome(
        targetKg: Double,
        heightCm: Double,
        result: Result,
    ): GoalOutcome = goalOutcome(
        targetKg = targetKg,
        heightCm = heightCm,
        coefficients = result.coefficients,
        currentSteps = result.steps,
        currentWeightKg = result.startKg,
    )

    /**
     * Validity and BMI checks come first; the step requirement is then compared with the current
     * steps and with maxSteps.
     */
    fun goalOutcome(
        targetKg: Double,
        heightCm: Double,
        coefficients: WeightDynamics.Coefficients,
        currentSteps: Double,
        currentWeightKg: Double,
        intakeRatio: Double = 1.0,
    ): GoalOutcome {
        // NaN, infinite or non-positive targets and intake ratios are reported as TooLow.
        if (!targetKg.isFinite() || targetKg <= 0.0 ||
            !intakeRatio.isFinite() || intakeRatio <= 0.0
        ) return GoalOutcome.TooLow
        val bmi = WeightStatistics.bmi(targetKg, heightCm)
        // A null BMI skips the lower-limit check.
        if (bmi != null && bmi < 18.5) return GoalOutcome.TooLow
        val dMax = coefficients.d(maxSteps)
        val required =
            WeightDynamics.requiredSteps(
                targetKg = targetKg,
                coefficients = coefficients,
                currentSteps = currentSteps,
                currentWeightKg = currentWeightKg,
                intakeRatio = intakeRatio,
            )
        val plannedIntake =
            WeightDynamics.planIntake(
                coefficients = coefficients,
                startKg = currentWeightKg,
                baselineSteps = currentSteps,
                intakeRatio = intakeRatio,
            )
        // Weight reported as reachable when the goal cannot be met; it uses the step effect at
        // maxSteps.
        val reachable = plannedIntake / dMax
        // Checked before the comparisons below: a NaN compares false everywhere and would
        // otherwise fall through to NeedsSteps.
        if (!required.isFinite()) return GoalOutcome.Unreachable(reachable)
        return when {
            required <= currentSteps -> GoalOutcome.ReachedWithCurrentSteps
            required > maxSteps -> GoalOutcome.Unreachable(reachable)
            else -> GoalOutcome.NeedsSteps(required)
        }
    }

    /** z-score of the bands (two-sided 80% interval). */
    const val intervalZ = 1.2816

    /** Look-back (days) for the observed pace in [Diagnostics]. */
    const val observedPaceSpanDays = 14

    /** Shortest span (days) for which the observed pace is reported. */
    const val observedPaceMinSpanDays = 7

    data class Input(
        val entries: List<WeightEntry>,
        val averageSteps: Double,
        val strideMeters: Double,
        val now: LocalDate,
    )

    sealed interface Outcome {
        /**
         * Non-null only for Ready.
         */
        val result: Result? get() = (this as? Ready)?.value

        data class Ready(val value: Result) : Outcome
        data class NotEnoughRecords(val have: Int) : Outcome
        data class NoRecentRecord(val days: Int) : Outcome
        data class TooFewInWindow(val have: Int) : Outcome

        /** The step average is not usable or the model could not be fitted. */
        data object CannotFit : Outcome
    }

    fun make(input: Input): Outcome {
        val sorted = input.entries.filter { it.date <= input.now }.sortedBy { it.date }
        // Throws IllegalArgumentException on duplicate dates; records dated after now are dropped
        // before this check.
        require(sorted.map { it.date }.distinct().size == sorted.size) { "One weight per date is required" }
        // Fewer than 14 records: no forecast yet.
        if (sorted.size < 14) return Outcome.NotEnoughRecords(sorted.size)
        // Never negative, since every record left is dated on or before now.
        val sinceLast = ChronoUnit.DAYS.between(sorted.last().date, input.now).toInt()
        if (sinceLast > recordGapDays) return Outcome.NoRecentRecord(sinceLast)
        // Minus 89 days, so the window spans exactly fitWindowDays calendar days including now.
        val window = sorted.filter { it.date >= input.now.minusDays(fitWindowDays - 1L) }
        if (window.size < minFitEntries) return Outcome.TooFewInWindow(window.size)
        if (!input.averageSteps.isFinite()) return Outcome.CannotFit

        // Days relative to now (zero or negative).
        val days = window.map { ChronoUnit.DAYS.between(input.now, it.date).toDouble() }
        val weights = window.map { it.kg }
        val averages = WeightStatistics.movingAverage(window)
        val startKg = averages.last().kg
        // A negative step average is treated as zero steps.
        val steps = max(input.averageSteps, 0.0)
        val coefficients = WeightDynamics.Coefficients.fromStride(input.strideMeters)
        val tau = coefficients.tau(steps)
        val fit = WeightDynamics.fit(days, weights, tau) ?: return Outcome.CannotFit

        val decay = exp(-days.last() / tau)
        // The fitted curve evaluated at the latest record. days.last() is zero or negative, so
        // decay ≥ 1; at day 0 the curve equals fit.w0.
        val fitGapKg = abs(fit.w0 * decay + fit.a * tau * (1 - decay) - startKg)
        val d = coefficients.d(steps)
        val kgPerWeek = 7 * (fit.a - fit.w0 * d)
        // Standard deviation of (a − d·w0) from the fit's variances and covariance, times 49 (7²)
        // for a weekly figure. The max(…, 0) keeps rounding from passing a negative value to sqrt.
        val paceSpread =
            sqrt(max(49 * (fit.varA + d * d * fit.varW0 - 2 * d * fit.covW0A), 0.0)) * intervalZ
        val estimate = WeightDynamics.equilibrium(fit, coefficients, steps)
        return Outcome.Ready(
            Result(
                coefficients = coefficients,
                fit = fit,
                startKg = startKg,
                steps = steps,
                pace = Pace(kgPerWeek, kgPerWeek - paceSpread, kgPerWeek + paceSpread),
                equilibriumSigma = estimate.sigma,
                drawableDays = drawableHorizon(estimate.sigma, tau),
                equilibrium = makeEquilibrium(input, days, weights, steps, estimate, coefficients),
                fitGapKg = fitGapKg,
                diagnostics = makeDiagnostics(window, days, averages, fit, tau, sinceLast),
            ),
        )
    }

    private fun makeDiagnostics(
        window: List<WeightEntry>,
        days: List<Double>,
        averages: List<WeightPoint>,
        fit: WeightDynamics.Fit,
        tau: Double,
        sinceLast: Int,
    ): Diagnostics {
        val latest = averages.last()
        val target = latest.date.minusDays(observedPaceSpanDays.toLong())
        // dropLast(1) excludes the latest average itself, so the span cannot be zero.
        val reference = averages.dropLast(1).minByOrNull { abs(ChronoUnit.DAYS.between(target, it.date)) }
        // Spans shorter than observedPaceMinSpanDays give no observed pace.
        val spanDays = reference
            ?.let { ChronoUnit.DAYS.between(it.date, latest.date).toInt() }
            ?.takeIf { it >= observedPaceMinSpanDays }
        // reference is non-null whenever spanDays is, so requireNotNull cannot throw. Example: −1
        // kg over 14 days gives −0.5 kg/week.
        val observedKgPerWeek = spanDays?.let { (latest.kg - requireNotNull(reference).kg) / it * 7 }
        val worstOutlier = window.indices
            .map { index ->
                val decay = exp(-days[index] / tau)
                // Residual against the same curve as fitGapKg uses.
                Outlier(
                    window[index].date,
                    window[index].kg - (fit.w0 * decay + fit.a * tau * (1 - decay)),
                )
            }
            .maxByOrNull { abs(it.deviationKg) }
        return Diagnostics(observedKgPerWeek, spanDays, worstOutlier, fit.n, max(sinceLast, 0))
    }

    /** Days until the widening band reaches [bandLimitKg], capped at [maxHorizonDays]. */
    private fun drawableHorizon(equilibriumSigma: Double, tau: Double): Double {
        val halfWidth = equilibriumSigma * intervalZ
        // A NaN, infinite or zero sigma yields a zero horizon rather than the full one, so nothing
        // is drawable.
        if (!halfWidth.isFinite() || halfWidth <= 0.0) return 0.0
        if (halfWidth <= bandLimitKg) return maxHorizonDays
        val remaining = 1 - bandLimitKg / halfWidth
        if (remaining <= 0.0 || remaining >= 1.0) return 0.0
        // With the band half-width H growing as H·(1 − e^(−t/tau)), it reaches bandLimitKg at t =
        // −tau·ln(1 − bandLimitKg/H). Example: H = 6, tau = 100 gives t = 100·ln 2 ≈ 69 days.
        return min(-tau * ln(remaining), maxHorizonDays)
    }

    data class Outlier(val date: LocalDate, val deviationKg: Double)

    /** Plausibility figures shown next to the forecast; none of them enter it. */
    data class Diagnostics(
        /** kg/week between the latest moving average and the one closest to [observedPaceSpanDays] days earlier. */
        val observedKgPerWeek: Double?,
        val observedSpanDays: Int?,
        /** The record deviating most from the fitted curve. */
        val worstOutlier: Outlier?,
        val entryCount: Int,
        val daysSinceLastEntry: Int,
    )

    data class Equilibrium(
        val kg: Double,
        val lowKg: Double,
        val highKg: Double,
        val settleDays: Double,
    )

    /** Predicted weight after [days] days. */
    data class Prediction(
        val days: Double,
        val kg: Double,
        val lowKg: Double,
        val highKg: Double,
    )

    data class Result(
        val coefficients: WeightDynamics.Coefficients,
        val fit: WeightDynamics.Fit,
        /** Latest moving-average weight. */
        val startKg: Double,
        val steps: Double,
        val pace: Pace,
        /** Standard deviation of the equilibrium estimate. */
        val equilibriumSigma: Double,
        /** How far ahead the forecast may be drawn (days). */
        val drawableDays: Double,
        val equilibrium: Equilibrium?,
        /** Gap between the fitted curve and [startKg] at the latest record (kg). */
        val fitGapKg: Double,
        val diagnostics: Diagnostics,
    ) {
        val fitLimitKg: Double get() = modelFitLimitKg(startKg)

        /** Honesty check — prediction only at/below the limit (→ [fitGapKg]). */
        val isModelAdequate: Boolean get() = fitGapKg <= fitLimitKg

        /**
         * Both the model-fit check and the minimum horizon must pass.
         */
        fun canShowPrediction(): Boolean = isModelAdequate && drawableDays >= minHorizonDays

        /**
         * @param otherSteps per day; by default the steps the forecast was made with.
         */
        fun prediction(days: Double, otherSteps: Double = this.steps): Prediction {
            val predicted = WeightDynamics.predict(fit, coefficients, otherSteps, days, startKg)
            // Zero at day 0, rising towards the full equilibrium half-width. At days = tau it is
            // about 63% of it.
            val parameterSpread =
                equilibriumSigma * intervalZ * (1 - exp(-days / coefficients.tau(otherSteps)))
            return Prediction(
                days = days,
                kg = predicted.kg,
                lowKg = predicted.kg - parameterSpread,
                highKg = predicted.kg + parameterSpread,
            )
        }

        fun curve(days: Double, otherSteps: Double = this.steps, stepDays: Double = 7.0): List<Prediction> {
            // Points are never drawn beyond [drawableDays].
            val horizon = min(days, drawableDays)
            if (!horizon.isFinite() || horizon <= 0.0 || !stepDays.isFinite() || stepDays <= 0.0) {
                return emptyList()
            }
            val points = mutableListOf<Prediction>()
            var day = 0.0
            while (day <= horizon) {
                points += prediction(day, otherSteps)
                val nextDay = day + stepDays
                // Stops when stepDays is too small to change a large day value in floating point,
                // which would otherwise loop forever.
                if (nextDay <= day) break
                day = nextDay
            }
            // Adds the horizon itself as the last point. Example: horizon 60, step 7 gives 0, 7,
            // …, 56, then 60. points is never empty here, because day 0 ≤ horizon.
            if (points.last().days < horizon) points += prediction(horizon, otherSteps)
            return points
        }
    }

    data class Pace(
        val kgPerWeek: Double,
        val lowKgPerWeek: Double,
        val highKgPerWeek: Double,
    ) {
        /** The pace interval contains zero. */
        val isFlat: Boolean get() = lowKgPerWeek <= 0.0 && highKgPerWeek >= 0.0
    }

    /**
     * Equilibrium band: the spread of the equilibrium over [energyPerKgRange], widened by the
     * interval half-width; null when that half-width exceeds [bandLimitKg] or the band is not
     * a valid weight range.
     */
    private fun makeEquilibrium(
        input: Input,
        days: List<Double>,
        weights: List<Double>,
        steps: Double,
        center: WeightDynamics.Estimate,
        coefficients: WeightDynamics.Coefficients,
    ): Equilibrium? {
        val widthKg = intervalZ * center.sigma
        // A NaN sigma passes this check but produces a NaN high below, which returns null.
        if (widthKg > bandLimitKg) return null

        val midpoints = mutableListOf(center.kg)
        for (energyPerKg in listOf(energyPerKgRange.start, energyPerKgRange.endInclusive)) {
            val modelCoefficients =
                WeightDynamics.Coefficients.fromStride(input.strideMeters, energyPerKg = energyPerKg)
            // A refit that fails is skipped, so the band may rest on the center estimate alone.
            val fit = WeightDynamics.fit(days, weights, modelCoefficients.tau(steps)) ?: continue
            midpoints += WeightDynamics.equilibrium(fit, modelCoefficients, steps).kg
        }
        val low = midpoints.min() - widthKg
        val high = midpoints.max() + widthKg
        if (low <= 0.0 || !high.isFinite()) return null
        // After 3·tau the approach to equilibrium is about 95% complete (1 − e^(−3)).
        return Equilibrium(center.kg, low, high, 3 * coefficients.tau(steps))
    }

    /**
     * The forecast as it would have been made on [date] from the records up to that date,
     * with the current step average and stride.
     */
    fun asOf(input: Input, date: LocalDate): Outcome = make(
        input.copy(entries = input.entries.filter { it.date <= date }, now = date),
    )

    data class Hindsight(
        /** Days between the forecast and now. */
        val daysAgo: Int,
        val predictedKg: Double,
        val actualKg: Double,
        val drawableDays: Double,
        val wasModelAdequate: Boolean,
    ) {
        // True only if the past forecast's drawable horizon reached today.
        val wasDrawable: Boolean get() = drawableDays >= daysAgo
        val gapKg: Double get() = actualKg - predictedKg
    }

    /** Compares the forecast made [daysAgo] days ago with the current weight [currentKg]. */
    fun hindsight(
        input: Input,
        daysAgo: Int,
        currentKg: Double,
    ): Hindsight? {
        if (daysAgo <= 0 || !currentKg.isFinite() || currentKg <= 0.0) return null
        // The forecast as made daysAgo days ago, then evaluated daysAgo days ahead, which is
        // today.
        val past = asOf(input, input.now.minusDays(daysAgo.toLong())).result ?: return null
        return Hindsight(
            daysAgo = daysAgo,
            predictedKg = past.prediction(daysAgo.toDouble()).kg,
            actualKg = currentKg,
            drawableDays = past.drawableDays,
            wasModelAdequate = past.isModelAdequate,
        )
    }

    /** A pause between records. */
    data class RecordGap(val start: LocalDate, val end: LocalDate) {
        /**
         * Whole days from start to end; a daily record pair with no missing day gives 1.
         */
        val days: Int get() = ChronoUnit.DAYS.between(start, end).toInt()
    }

    /** Pauses of at least [minDays] days between the records dated within [from]..[to]. */
    fun recordGaps(
        entries: List<WeightEntry>,
        from: LocalDate,
        to: LocalDate,
        minDays: Int = recordGapDays,
    ): List<RecordGap> = entries
        .filter { it.date >= from && it.date <= to }
        .sortedBy { it.date }
        .zipWithNext()
        .filter { (earlier, later) -> ChronoUnit.DAYS.between(earlier.date, later.date) >= minDays }
        .map { (earlier, later) -> RecordGap(earlier.date, later.date) }

    /**
     * How many more records are needed before the equilibrium half-width drops to
     * [bandLimitKg], assuming the residual spread stays the same. Null when the equilibrium
     * is already visible or the count is not reached within the fit window.
     */
    fun daysUntilEquilibriumVisible(result: Result): Int? {
        if (result.equilibrium != null) return null
        // Counts one added record per day. If fit.n is already fitWindowDays or more, the range is
        // empty and the result is null.
        val maxDays = fitWindowDays - result.fit.n
        return (1..maxDays).firstOrNull { days ->
            val halfWidth = equilibriumHalfWidth(
                entryCount = result.fit.n + days,
                residualSD = result.fit.residualSD,
                coefficients = result.coefficients,
                steps = result.steps,
            )
            halfWidth != null && halfWidth <= bandLimitKg
        }
    }

    /**
     * Equilibrium-band half-width expected at [entryCount] daily records and the given
     * residual spread.
     */
    fun equilibriumHalfWidth(
        entryCount: Int,
        residualSD: Double,
        coefficients: WeightDynamics.Coefficients,
        steps: Double,
    ): Double? {
        if (entryCount < minFitEntries || !residualSD.isFinite() || residualSD <= 0.0) return null
        val tau = coefficients.tau(steps)
        // Day offsets −(entryCount−1)..0, matching the "days relative to now" convention of make.
        val day = (0 until entryCount).map { (it - (entryCount - 1)).toDouble() }
        // Synthetic daily weight series with a small variability; the result is rescaled
        // by the ratio of the given residual spread to its own.
        val weight = (0 until entryCount).map { 70.0 + 0.3 * sin(0.7 * it) + 0.12 * cos(2.3 * it) }
        val fit = WeightDynamics.fit(day, weight, tau) ?: return null
        if (fit.residualSD <= 0.0) return null
        // For a fixed tau and fixed days the fit is linear in w0 and a, so sd(a) scales linearly
        // with the residual SD. That justifies rescaling the synthetic result.
        return intervalZ * tau * sqrt(fit.varA) * (residualSD / fit.residualSD)
    }
}
