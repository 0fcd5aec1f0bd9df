/*
 * Covers weight forecasting and planning. WeightForecast fits a relaxation toward an equilibrium
 * weight from daily records, WeightPlan projects weight from intake and steps, and calibrate
 * compares a projection with past records. The synthetic entries approach 68 kg exponentially,
 * with the time constant that WeightDynamics gives for 8,000 steps and a 0.7 m stride, so the test
 * can check that the fit recovers known values. The shared input fixes the step average, the
 * stride and today; each case copies it and changes one field.
 */
package dev.garvano.steptracker.core.weight

import dev.garvano.steptracker.core.weight.WeightForecast.GoalOutcome
import dev.garvano.steptracker.core.weight.WeightForecast.Outcome
import java.time.LocalDate
import kotlin.math.exp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class WeightForecastTest {
    private val today = LocalDate.of(2024, 5, 15)
    private val coefficients = WeightDynamics.Coefficients.fromStride(0.7)
    /**
     * tau is the relaxation time constant in days for 8,000 steps; generating the entries with it
     * makes the true pace known.
     */
    private val tau = coefficients.tau(8_000.0)

    /** 30 daily records relaxing from 72 kg (today) toward 68 kg, with ±0.15 kg noise. */
    private val entries = (0 until 30).map { i ->
        val t = (i - 29).toDouble()
        // The weight is 68 + 4u; at t = 0, u is 1 and the weight is 72, while earlier days have u
        // above 1, so the series falls toward 68.
        val u = exp(-t / tau)
        // Noise of ±0.15 kg, alternating by index, keeps the fit from being exact.
        WeightEntry(today.plusDays(t.toLong()), 72 * u + 68 * (1 - u) + if (i % 2 == 0) 0.15 else -0.15)
    }
    private val input = WeightForecast.Input(entries, averageSteps = 8_000.0, strideMeters = 0.7, now = today)

    @Test
    fun forecastRecoversTheEquilibriumAndPace() {
        // make returns an Outcome, and Ready carries the fitted result.
        val result = (WeightForecast.make(input) as Outcome.Ready).value
        val equilibrium = result.equilibrium!!
        // The fitted equilibrium must land within 0.5 kg of 68, and its interval must contain 68.
        assertEquals(68.0, equilibrium.kg, 0.5)
        assertTrue(equilibrium.lowKg < 68.0 && 68.0 < equilibrium.highKg)
        // The true pace is the slope of 68 + 4u at t = 0, which is −4 / tau per day, times 7 for a
        // week.
        val truePace = 7 * (68.0 - 72.0) / tau
        assertTrue(result.pace.lowKgPerWeek < truePace && truePace < result.pace.highKgPerWeek && !result.pace.isFlat)
        // startKg is the mean of the last seven records, not the latest record.
        assertEquals(entries.takeLast(7).sumOf { it.kg } / 7, result.startKg, 1e-9)
        assertTrue(result.canShowPrediction())
        assertEquals(30, result.diagnostics.entryCount)

        // At day 0 the prediction equals startKg.
        assertEquals(result.startKg, result.prediction(0.0).kg, 1e-9)
        val year = result.prediction(365.0)
        // After a year the prediction has moved down but not past the equilibrium.
        assertTrue(year.kg < result.startKg && year.kg > equilibrium.kg && year.lowKg < year.kg)
        // The curve is sampled every 7 days and ends at the horizon, here 60, even when that falls
        // off the weekly grid.
        assertEquals(listOf(0.0, 7.0, 14.0, 21.0, 28.0, 35.0, 42.0, 49.0, 56.0, 60.0), result.curve(60.0).map { it.days })
        assertNull(WeightForecast.daysUntilEquilibriumVisible(result))

        // As of ten days ago (20 records) the forecast existed; 30 days ago there were none.
        val hindsight = WeightForecast.hindsight(input, daysAgo = 10, currentKg = 71.9)!!
        // gapKg is the current weight minus what was predicted at that time.
        assertEquals(71.9 - hindsight.predictedKg, hindsight.gapKg, 1e-12)
        assertTrue(hindsight.wasDrawable)
        assertNull(WeightForecast.hindsight(input, daysAgo = 30, currentKg = 71.9))
    }

    @Test
    fun forecastNeedsEnoughRecentRecords() {
        // Moving now back 16 days makes the last of 13 records one day old, so only the record
        // count fails, and the count is reported.
        assertEquals(Outcome.NotEnoughRecords(13), WeightForecast.make(input.copy(entries = entries.take(13), now = today.minusDays(16))))
        // Eight days since the latest record stops the forecast and reports the gap.
        assertEquals(Outcome.NoRecentRecord(8), WeightForecast.make(input.copy(now = today.plusDays(8))))
        // Pushing the first twelve records 200 days back leaves 14 records in total but only 2 in
        // the recent window.
        val old = entries.take(12).map { it.copy(date = it.date.minusDays(200)) } + entries.takeLast(2)
        assertEquals(Outcome.TooFewInWindow(2), WeightForecast.make(input.copy(entries = old)))
        // A NaN step average gives CannotFit rather than an exception.
        assertEquals(Outcome.CannotFit, WeightForecast.make(input.copy(averageSteps = Double.NaN)))
        // A duplicate date is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            WeightForecast.make(input.copy(entries = entries + entries.last()))
        }
    }

    @Test
    fun goalOutcomeAndRecordGaps() {
        // The helper passes the target, a height of 170 cm, the coefficients, 8,000 steps and a
        // current 70 kg.
        fun outcome(target: Double) = WeightForecast.goalOutcome(target, 170.0, coefficients, 8_000.0, 70.0)
        // At 8,000 steps the divisor is 23 + 2.8 = 25.8, so the equilibrium is 70 kg and a 71 kg
        // target is reached.
        assertEquals(GoalOutcome.ReachedWithCurrentSteps, outcome(71.0))
        // Equilibrium = 70 * 25.8 / (23 + 0.00035 s): 65 kg needs (70 * 25.8 / 65 - 23) / 0.00035 steps.
        assertEquals((70 * 25.8 / 65 - 23) / 0.00035, (outcome(65.0) as GoalOutcome.NeedsSteps).steps, 1e-6)
        // The reachable limit is 70 × 25.8 / 30, where 23 + 0.00035 s = 30 at s = 20,000 steps.
        assertEquals(70 * 25.8 / 30, (outcome(55.0) as GoalOutcome.Unreachable).reachableKg, 1e-9)
        // 50 kg and a NaN target are both rejected as too low.
        assertEquals(GoalOutcome.TooLow, outcome(50.0))
        assertEquals(GoalOutcome.TooLow, outcome(Double.NaN))

        // Records fall on days 0, 3, 10, 11, 20 and 40; the window ends at day 30, so day 40 lies
        // outside it.
        val days = listOf(0L, 3, 10, 11, 20, 40).map { WeightEntry(today.plusDays(it), 70.0) }
        // The 7-day and 9-day spans (3 to 10, 11 to 20) are reported; the spans 0 to 3, 10 to 11
        // and 20 to the window's end are not.
        assertEquals(
            listOf(WeightForecast.RecordGap(today.plusDays(3), today.plusDays(10)), WeightForecast.RecordGap(today.plusDays(11), today.plusDays(20))),
            WeightForecast.recordGaps(days, today, today.plusDays(30)),
        )
    }

    @Test
    fun planMath() {
        // (70 + 72) / 2 = 71, so the record seven days back is left out and only the last seven
        // days, today included, count.
        val week = listOf(WeightEntry(today.minusDays(7), 80.0), WeightEntry(today.minusDays(6), 70.0), WeightEntry(today, 72.0))
        assertEquals(71.0, WeightPlan.averageKg(week, today)!!, 1e-12)
        // With today twenty days earlier, no record falls in its window, so the average is null.
        assertNull(WeightPlan.averageKg(week, today.minusDays(20)))
        // snap rounds to the step, halves up (1,234 and 1,225 both give 1,250), then clamps:
        // 12,345 gives 4,000 and NaN gives 1,000.
        assertEquals(listOf(1_250.0, 1_250.0, 4_000.0, 1_000.0), listOf(
            WeightPlan.snap(1_234.0, 50.0, WeightPlan.intakeRange),
            WeightPlan.snap(1_225.0, 50.0, WeightPlan.intakeRange),
            WeightPlan.snap(12_345.0, 10.0, WeightPlan.maintenanceRange),
            WeightPlan.snap(Double.NaN, 50.0, WeightPlan.intakeRange),
        ))
        assertEquals(1_660.0, WeightPlan.defaultMaintenanceKcalPerDay(70.0, 165.0), 0.0)
        val maintenance = WeightDynamics.IntakeCoefficients.fromMaintenance(2_250.0, 75.0, 0.7)
        assertEquals(2_500.0, WeightPlan.maintenanceIntake(maintenance, 75.0, 0.0), 1e-9)

        val flat = (0L..6L).map { WeightEntry(today.minusDays(it), 70.0) }
        val plan = WeightPlan.make(WeightPlan.Input(flat, 2_000.0, 8_000.0, 2_000.0, 0.7, 170.0, today))!!
        // burn is 2,000 / 70 ≈ 28.57 plus 0.00035 × 8,000 = 2.8, about 31.37, so the convergence
        // 1,800 / burn is about 57.4 kg.
        val burn = 2_000.0 / 70 + 0.00035 * 8_000
        assertEquals(1_800.0 / burn, plan.convergenceKg, 1e-9)
        assertTrue(plan.convergenceLowKg < plan.convergenceKg && plan.convergenceKg < plan.convergenceHighKg)
        // The one-year value uses a time constant of 7,700 / burn, about 245 days.
        assertEquals(WeightDynamics.weight(365.0, 70.0, plan.convergenceKg, 7_700 / burn), plan.oneYearKg, 1e-9)
        // The curve starts today at the current 70 kg and spans 182 days.
        assertEquals(listOf(today, today.plusDays(182)), listOf(plan.curve.first().date, plan.curve.last().date))
        assertEquals(70.0, plan.curve.first().kg, 1e-9)
        assertEquals(false, plan.isBelowMinBMI)

        // 60 kg is above the convergence of about 57.4 kg, so current steps suffice.
        assertEquals(GoalOutcome.ReachedWithCurrentSteps, WeightPlan.goalSteps(60.0, 170.0, plan, 2_000.0))
        // For 56 kg the steps solve 1,800 / 56 = 2,000 / 70 + 0.00035 s; the numerators 1,800 and
        // 2,250 are 0.9 times the last argument.
        assertEquals((1_800.0 / 56 - 2_000.0 / 70) / 0.00035, (WeightPlan.goalSteps(56.0, 170.0, plan, 2_000.0) as GoalOutcome.NeedsSteps).steps, 1e-6)
        // With 2,500, 56 kg cannot be reached; the limit uses 7, which is 0.00035 × 20,000 steps,
        // in place of 2.8.
        assertEquals(2_250.0 / (2_000.0 / 70 + 7), (WeightPlan.goalSteps(56.0, 170.0, plan, 2_500.0) as GoalOutcome.Unreachable).reachableKg, 1e-9)
        assertEquals(GoalOutcome.TooLow, WeightPlan.goalSteps(50.0, 170.0, plan, 2_000.0))
    }

    @Test
    fun calibrationAgainstThePeriodsRecords() {
        // Two records ten days apart, both at 70 kg.
        val records = listOf(WeightEntry(today.minusDays(10), 70.0), WeightEntry(today, 70.0))
        fun input(start: LocalDate, end: LocalDate = today.plusDays(5)) =
            WeightPlan.CalibrationInput(records, start, end, 2_000.0, 0.0, 2_000.0, 0.7, today)

        // Starting at the first record, the picked end is the latest record (today), although the
        // period runs five more days.
        val calibration = WeightPlan.calibrate(input(today.minusDays(10)))!!
        assertEquals(today, calibration.pickedEndDate)
        assertEquals(2, calibration.entryCount)
        val tenDays = calibration.projection.kg(10.0)
        // mismatchKg is a root mean square over both records: the start matches exactly and the
        // other differs by 70 − kg(10).
        assertEquals(kotlin.math.sqrt((70.0 - tenDays) * (70.0 - tenDays) / 2), calibration.mismatchKg!!, 1e-9)
        assertTrue(calibration.isGoodFit && !calibration.isLineStartShifted)
        // A start with no record in its week moves the line to the first record.
        val shifted = WeightPlan.calibrate(input(today.minusDays(20)))!!
        assertEquals(today.minusDays(10), shifted.startDate)
        assertTrue(shifted.isLineStartShifted)
        // Three days back leaves only today's record, so there is no mismatch and the fit is not
        // counted as good.
        val single = WeightPlan.calibrate(input(today.minusDays(3)))!!
        assertTrue(single.mismatchKg == null && !single.isGoodFit)
        // A start after today gives no calibration.
        assertNull(WeightPlan.calibrate(input(today.plusDays(1))))
    }
}
