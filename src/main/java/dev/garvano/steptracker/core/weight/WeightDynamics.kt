package dev.garvano.steptracker.core.weight

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Pure-Kotlin weight-change model (no Android).
 *
 * Weight relaxes exponentially toward an activity-dependent equilibrium:
 *
 *     W(t)  = W_eq + (W_0 - W_eq) * exp(-t / tau)
 *     b     = slope / energyPerKg,  c = gamma / energyPerKg
 *     gamma = stride(m) * 0.0005
 *     d(s)  = b + c*s   -> tau(s) = 1 / d(s)
 *
 * fit() estimates W_0 and the rate a (equilibrium = a * tau) by least squares on
 * W(t) = w0 * exp(-t / tau) + a * tau * (1 - exp(-t / tau)), with variances inflated
 * for lag-1 residual autocorrelation. predict() and equilibrium() turn a fit into
 * a weight estimate with a 1-sigma band; requiredSteps() inverts the equilibrium.
 */
object WeightDynamics {

    /**
     * Strides outside 0.40..1.00, including NaN, use 0.70. A stride of 0.70 m gives gamma 0.00035.
     */
    fun gamma(strideMeters: Double): Double =
        (if (strideMeters in strideValidRange) strideMeters else strideDefault) * 0.0005

    /**
     * Coefficients of the model d(s) = b + c*s.
     * The Coefficients object derives b, c, d, tau.
     */
    data class Coefficients(
        val gamma: Double,
        val beta: Double = betaDefault,
        val slope: Double = slopeDefault,
        val energyPerKg: Double = energyPerKgDefault,
    ) {
        /** b = slope / energyPerKg. */
        val b: Double get() = slope / energyPerKg
        /** c = gamma / energyPerKg (per step). */
        val c: Double get() = gamma / energyPerKg
        /** d(s) = b + c * s. */
        fun d(steps: Double): Double = b + c * steps
        /** tau(s) in days: time to close ~63% of the gap to equilibrium. */
        fun tau(steps: Double): Double = 1.0 / d(steps)

        companion object {
            fun fromStride(
                strideMeters: Double,
                beta: Double = betaDefault,
                slope: Double = slopeDefault,
                energyPerKg: Double = energyPerKgDefault,
            ): Coefficients = Coefficients(gamma(strideMeters), beta, slope, energyPerKg)
        }
    }

    /**
     * Result of fit(): start weight w0, rate a (equilibrium = a * tau), their
     * variances and covariance, residual SD, lag-1 residual autocorrelation and
     * the number of points.
     */
    data class Fit(
        val w0: Double,
        val a: Double,
        val varW0: Double,
        val varA: Double,
        val covW0A: Double,
        val residualSD: Double,
        val lag1Rho: Double,
        val n: Int,
    )

    /**
     * Least-squares fit of W(t) = w0 * exp(-t / tau) + a * tau * (1 - exp(-t / tau)).
     * Returns null for fewer than 3 points, mismatched lists, an unusable tau,
     * non-finite data or a singular system.
     */
    fun fit(
        days: List<Double>,
        weights: List<Double>,
        tau: Double,
    ): Fit? {
        val n = days.size
        if (n < 3 || n != weights.size) return null
        if (tau <= 0.0 || !tau.isFinite()) return null
        if (days.any { !it.isFinite() }) return null
        if (weights.any { !it.isFinite() }) return null

        // Regressors: u multiplies w0, v multiplies a.
        val u = days.map { exp(-it / tau) }
        /**
         * A day far below zero relative to tau can overflow exp to infinity.
         */
        if (u.any { !it.isFinite() }) return null
        /**
         * v is tau * (1 - u) and is 0 at day 0, so w0 is the weight at day 0 and a only acts as
         * days pass.
         */
        val v = u.map { (1.0 - it) * tau }

        val suu = u.sumOf { it * it }
        val suv = u.indices.sumOf { u[it] * v[it] }
        val svv = v.sumOf { it * it }
        val det = suu * svv - suv * suv
        /**
         * det is near zero when u and v are almost proportional, for example when all days are
         * equal.
         */
        if (!det.isFinite() || abs(det) <= 1e-18) return null

        val suw = u.indices.sumOf { weights[it] * u[it] }
        val svw = v.indices.sumOf { weights[it] * v[it] }
        /**
         * Cramer's rule on the normal equations [[suu, suv], [suv, svv]] * (w0, a) = (suw, svw).
         */
        val w0 = (svv * suw - suv * svw) / det
        val a = (suw * -suv + svw * suu) / det

        val residuals = days.indices.map { i -> weights[i] - (u[i] * w0 + v[i] * a) }
        val ssr: Double = residuals.sumOf { it * it }
        /**
         * n is at least 3 here, so this divides by the n - 2 degrees of freedom left after fitting
         * w0 and a.
         */
        val residualVariance = ssr / max(n - 2, 1)

        /**
         * Autocorrelation is only estimated for more than 3 points with nonzero residuals;
         * clamping to 0..0.9 keeps a negative estimate from shrinking the variances and bounds the
         * inflation.
         */
        val lag1Rho = if (n > 3 && ssr > 0.0) {
            var lag1 = 0.0
            for (i in 1 until n) lag1 += residuals[i] * residuals[i - 1]
            (lag1 / ssr).coerceIn(0.0, 0.9)
        } else 0.0

        val inflation = ar1Inflation(u, v, det, suu, suv, svv, lag1Rho)
        val fit = Fit(
            w0 = w0,
            a = a,
            varW0 = svv / det * residualVariance * inflation[0],
            varA = suu / det * residualVariance * inflation[1],
            covW0A = inflation[2] * (-suv / det * residualVariance),
            residualSD = sqrt(residualVariance),
            lag1Rho = lag1Rho,
            n = n,
        )
        /**
         * Any non-finite estimate, variance or SD turns the whole fit into null.
         */
        return if (listOf(fit.w0, fit.a, fit.varW0, fit.varA, fit.covW0A, fit.residualSD).all { it.isFinite() }) fit else null
    }

    /**
     * Ratios of the AR(1) sandwich covariance (X'X)^-1 X'RX (X'X)^-1, R[i][j] = rho^|i-j|,
     * to the plain (X'X)^-1, for (w0, a, w0-a). All 1 when rho <= 0.
     */
    private fun ar1Inflation(
        u: List<Double>,
        v: List<Double>,
        det: Double,
        suu: Double,
        suv: Double,
        svv: Double,
        rho: Double,
    ): DoubleArray {
        // fit() passes rho 0 for 3 points or zero residuals, so those fits keep the plain
        // variances.
        if (rho <= 0.0) return doubleArrayOf(1.0, 1.0, 1.0)
        val meat = Array(2) { DoubleArray(2) }
        for (i in u.indices) {
            val xi = doubleArrayOf(u[i], v[i])
            for (j in u.indices) {
                // Correlation depends on index distance, not on the gap in days, so the sandwich
                // treats readings as evenly spaced in list order.
                val correlation = rho.pow(abs(i - j))
                val xj = doubleArrayOf(u[j], v[j])
                for (k in 0 until 2) {
                    for (l in 0 until 2) {
                        meat[k][l] += xi[k] * correlation * xj[l]
                    }
                }
            }
        }
        // bread is (X'X)^-1, the inverse of [[suu, suv], [suv, svv]].
        val offDiagonal = -suv / det
        val bread = arrayOf(doubleArrayOf(svv / det, offDiagonal), doubleArrayOf(offDiagonal, suu / det))
        val left = Array(2) { DoubleArray(2) }
        val sandwich = Array(2) { DoubleArray(2) }
        for (i in 0 until 2) {
            for (j in 0 until 2) {
                left[i][j] = (0..1).sumOf { k -> bread[i][k] * meat[k][j] }
            }
        }
        for (i in 0 until 2) {
            for (j in 0 until 2) {
                sandwich[i][j] = (0..1).sumOf { k -> left[i][k] * bread[k][j] }
            }
        }
        // A near-zero plain term, such as the covariance when suv is about 0, yields ratio 1
        // instead of a blow-up.
        fun ratio(value: Double, base: Double): Double = if (abs(base) > 1e-18) value / base else 1.0
        return doubleArrayOf(
            ratio(sandwich[0][0], bread[0][0]),
            ratio(sandwich[1][1], bread[1][1]),
            ratio(sandwich[0][1], bread[0][1]),
        )
    }

    data class Estimate(
        val kg: Double,
        val sigma: Double,
    )

    const val betaDefault = 23.0
    const val slopeDefault = 23.0
    const val assumedSexConstant = -78.0      // sex term of the Mifflin-St Jeor resting estimate
    const val assumedAgeYears = 45.0          // age used in the Mifflin-St Jeor resting estimate
    const val restingToBasalRatio = 1.10      // resting -> basal deflation
    const val energyPerKgDefault = 7700.0     // kcal per kg of weight change
    const val energyPerKgBandLow = 0.779      // lower scale on energyPerKg
    const val energyPerKgBandHigh = 1.226     // upper scale on energyPerKg
    const val dietInducedThermogenesis = 0.10 // share of intake lost to digestion

    // Basal kcal/kg/day used when no start weight is available.
    const val basalPerKgFallback = 18.0

    const val activityRatioDefault = 0.28
    val activityRatioRange: ClosedFloatingPointRange<Double> = 0.0..0.60

    const val walkingCostTolerance = 0.10     // ±10% walking-cost band
    const val strideDefault = 0.70
    val strideValidRange: ClosedFloatingPointRange<Double> = 0.40..1.00
    val betaValidRange: ClosedFloatingPointRange<Double> = 20.0..26.0

    data class IntakeCoefficients(
        val gamma: Double,
        val basalPerKg: Double = basalPerKgFallback,
        val activityRatio: Double = activityRatioDefault,
        val energyPerKg: Double = energyPerKgDefault,
    ) {
        /** delta(s) = basalPerKg (1 + activityRatio) + gamma s  [kcal/kg/d]. */
        fun burnPerKg(steps: Double): Double =
            basalPerKg * (1.0 + activityRatio) + gamma * steps

        /** Equilibrium weight in kg for a daily intake after diet-induced thermogenesis;
         *  infinite when the burn is not positive. */
        fun convergenceKg(intakeKcalPerDay: Double, steps: Double): Double {
            val d = burnPerKg(steps)
            // 10% of intake is lost to digestion before it balances the burn. Example: basalPerKg
            // 18, activityRatio 0.28, gamma 0.00035 and 8000 steps give d = 25.84. An intake of
            // 2000 kcal then gives 1800 / 25.84 ≈ 69.7 kg.
            return if (d > 0) intakeKcalPerDay * (1.0 - dietInducedThermogenesis) / d else Double.POSITIVE_INFINITY
        }

        /** tau in days: energy density / burn. Scale bands swing this too. */
        fun tau(steps: Double): Double {
            val d = burnPerKg(steps)
            // With the same d = 25.84 and 7700 kcal/kg, tau ≈ 298 days.
            return if (d > 0) energyPerKg / d else Double.POSITIVE_INFINITY
        }

        /** Steps/day needed to converge to targetKg given the daily intake. */
        fun requiredSteps(targetKg: Double, intakeKcalPerDay: Double): Double {
            if (targetKg <= 0.0 || gamma <= 0.0) return Double.POSITIVE_INFINITY
            val inf = intakeKcalPerDay * (1.0 - dietInducedThermogenesis) / targetKg
            // The result is not clamped. A negative value means the zero-step equilibrium is
            // already below targetKg. Example: targetKg 70 and intake 2000 with the burn above:
            // (1800 / 70 - 23.04) / 0.00035 ≈ 7640 steps.
            return (inf - basalPerKg * (1.0 + activityRatio)) / gamma
        }

        /** The four corners of the energy-density band {0.779, 1.226} x walking cost {0.9, 1.1}. */
        val bandCorners: List<IntakeCoefficients>
            get() = listOf(energyPerKgBandLow, energyPerKgBandHigh).flatMap { density ->
                listOf(0.9, 1.1).map { activity ->
                    copy(
                        gamma = gamma * activity,
                        energyPerKg = energyPerKg * density,
                    )
                }
            }

        companion object {
            /**
             * Coefficients from a maintenance intake at the start weight, with the whole
             * intake taken as per-kg burn and no separate activity share.
             */
            fun fromMaintenance(
                maintenanceKcalPerDay: Double,
                startKg: Double,
                strideMeters: Double,
            ): IntakeCoefficients {
                // The whole intake becomes per-kg burn, so activityRatio is 0. A nonpositive
                // startKg falls back to betaDefault, not basalPerKgFallback.
                val basalPerKg = if (startKg > 0) maintenanceKcalPerDay / startKg else betaDefault
                return IntakeCoefficients(
                    gamma = gamma(strideMeters),
                    basalPerKg = basalPerKg,
                    activityRatio = 0.0,
                )
            }

            /** Coefficients from a basal intake at the start weight. */
            fun fromBasal(
                basalKcalPerDay: Double,
                startKg: Double,
                strideMeters: Double,
                activityRatio: Double = activityRatioDefault,
                energyPerKg: Double = energyPerKgDefault,
            ): IntakeCoefficients = IntakeCoefficients(
                gamma = gamma(strideMeters),
                basalPerKg = if (startKg > 0) basalKcalPerDay / startKg else basalPerKgFallback,
                activityRatio = activityRatio,
                energyPerKg = energyPerKg,
            )
        }
    }

    /** Height-anchored Mifflin-St Jeor basal estimate in kcal/day; 0 for an unusable
     *  weight, 165 cm for an unusable height. */
    fun defaultBasalKcalPerDay(
        weightKg: Double,
        heightCm: Double,
    ): Double {
        // Example: 70 kg and 165 cm give a resting value of 700 + 1031.25 - 225 - 78 = 1428.25, so
        // basal ≈ 1298 kcal/day.
        if (!weightKg.isFinite() || weightKg <= 0) return 0.0
        val h = if (heightCm.isFinite() && heightCm > 0) heightCm else 165.0
        // Mifflin-St Jeor resting estimate at assumedAgeYears.
        val restingKcal = 10.0 * weightKg + 6.25 * h - 5.0 * 45.0 + assumedSexConstant
        // Resting -> basal.
        return restingKcal / restingToBasalRatio
    }

    /** W(t) = convergenceKg + (startKg - convergenceKg) * exp(-t / tau); startKg when
     *  tau or convergenceKg is unusable. */
    fun weight(
        days: Double,
        startKg: Double,
        convergenceKg: Double,
        tau: Double,
    ): Double {
        // A non-positive or infinite tau, or a non-finite convergenceKg, leaves the weight at
        // startKg for any day count.
        if (tau <= 0.0 || !tau.isFinite() || !convergenceKg.isFinite()) return startKg
        return convergenceKg + (startKg - convergenceKg) * exp(-days / tau)
    }

    /** Daily input in kg/day that, with intakeRatio = 1, holds startKg as the
     *  equilibrium at baselineSteps. */
    fun planIntake(
        coefficients: Coefficients,
        startKg: Double,
        baselineSteps: Double,
        intakeRatio: Double = 1.0,
    ): Double {
        // With intakeRatio 1 this reduces to startKg * d(baselineSteps), so a * tau = startKg.
        // Example: 70 kg, slope 23, gamma 0.00035 and 8000 steps give 70 * 25.8 / 7700 ≈ 0.2345
        // kg/day.
        return startKg * (intakeRatio * (coefficients.beta + coefficients.gamma * baselineSteps) -
            coefficients.beta + coefficients.slope) / coefficients.energyPerKg
    }

    /** Equilibrium weight a * tau(steps) with its 1-sigma. */
    fun equilibrium(
        fit: Fit,
        coefficients: Coefficients,
        steps: Double,
    ): Estimate {
        val tau = coefficients.tau(steps)
        // tau is treated as exact, so sigma is just tau * sqrt(varA).
        return Estimate(fit.a * tau, tau * sqrt(fit.varA))
    }

    /**
     * Weight forecast (center + 1-sigma) after horizonDays at steps/day, starting
     * from startWeight and relaxing toward the equilibrium.
     */
    fun predict(
        fit: Fit,
        coefficients: Coefficients,
        steps: Double,
        horizonDays: Double,
        startWeight: Double = fit.w0,
    ): Estimate {
        val tau = coefficients.tau(steps)
        val equilibrium = equilibrium(fit, coefficients, steps)
        // phi is 1 at horizon 0, so the forecast starts at startWeight.
        val phi = exp(-horizonDays / tau)        // memory of the start fades as t grows
        val kg = equilibrium.kg
        val pull = 1.0 - phi
        // Variance of phi*w0 + pull*a*tau: the covariance term carries one factor of tau, and
        // equilibrium.sigma already carries tau.
        val variance = phi * phi * fit.varW0 + pull * pull * equilibrium.sigma * equilibrium.sigma +
            2.0 * phi * pull * fit.covW0A * tau
        return Estimate(
            kg = startWeight * phi + kg * pull,
            sigma = sqrt(max(variance, 0.0)),
        )
    }

    /** Steps/day whose equilibrium under planIntake is targetKg. */
    fun requiredSteps(
        targetKg: Double,
        coefficients: Coefficients,
        currentSteps: Double,
        currentWeightKg: Double,
        intakeRatio: Double = 1.0,
    ): Double {
        // The equilibrium is input / d(s), so d(s) = input / targetKg and s = (input / targetKg -
        // b) / c. The 0.2345 kg/day input above with targetKg 70 gives back about 8000 steps.
        return (planIntake(coefficients, currentWeightKg, currentSteps, intakeRatio) / targetKg - coefficients.b) /
            coefficients.c
    }
}
