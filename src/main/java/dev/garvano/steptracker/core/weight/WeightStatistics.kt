package dev.garvano.steptracker.core.weight

import java.time.LocalDate

/** Descriptive statistics over recorded body weight. */
object WeightStatistics {
    /** Default number of days in the moving average window. */
    const val movingAverageWindow: Int = 7

    /** Records older than this are treated as stale. */
    const val staleRecordDays: Int = 90

    /** Number of recent days used for projections. */
    const val projectionRecentDays: Int = 7

    /** Minimum number of records needed for a projection. */
    const val projectionMinEntries: Int = 14

    /** BMI below this classifies as underweight. */
    const val underweightBMI: Double = 18.5

    /**
     * Trailing simple moving average over calendar days. Entries must have
     * distinct dates; each point averages the records within the window
     * ending on that record's date.
     */
    fun movingAverage(
        entries: List<WeightEntry>,
        window: Int = 7,
    ): List<WeightPoint> {
        require(window > 0)
        // Duplicate dates would be counted twice inside a window and skew the average.
        require(entries.map { it.date }.distinct().size == entries.size) {
            "Normalize to one weight per day"
        }
        val sorted = entries.sortedBy { it.date }
        return sorted.map { anchor ->
            val start = anchor.date.minusDays((window - 1).toLong())
            // With window 7, a day-10 anchor averages records from days 4 to 10. Gaps only shrink
            // the count, and the anchor keeps it at least one.
            val inWindow = sorted.filter { it.date >= start && it.date <= anchor.date }
            WeightPoint(anchor.date, inWindow.sumOf { it.kg } / inWindow.size)
        }
    }

    /** BMI = kg / m², or null when height or weight is non-positive or not finite. */
    fun bmi(weightKg: Double, heightCm: Double): Double? {
        // NaN fails every comparison, so it would slip past the sign checks without isFinite.
        if (heightCm <= 0 || weightKg <= 0 || !heightCm.isFinite() || !weightKg.isFinite()) return null
        val heightM = heightCm / 100
        // For example, 70 kg at 175 cm gives 70 / 3.0625 ≈ 22.9.
        return weightKg / (heightM * heightM)
    }

    /** Converts kcal to grams of body fat, at 7200 kcal per kg. */
    fun fatGrams(kcal: Double): Double = kcal / (7200.0 / 1000.0)
}
