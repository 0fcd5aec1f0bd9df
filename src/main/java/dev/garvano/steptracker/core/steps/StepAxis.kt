package dev.garvano.steptracker.core.steps

import java.util.Locale

/**
 * StepAxis picks a "nice" y-axis for a step series: a chart should read
 * "up to 10000 steps", not the raw peak 9,847 — rounding the top up to
 * a human number makes the bars' heights meaningful.
 */
object StepAxis {

    /** Upper bound shown when the series has no positive peak. */
    const val emptyUpperBound: Long = 10_000

    /**
     * The most intervals a scale may have: the peak is rounded up to a whole
     * number of the smallest [stepChoices] entry that needs no more than this
     * (10000 → five intervals of 2000; 7400 → 0..8000 in steps of 2000).
     */
    const val maxIntervals = 5

    /** A y-axis: its top value and the gridline values from 0 up to it. */
    data class Scale(
        val upper: Long,
        val ticks: List<Long>,
    )


    /**
     * Candidate interval sizes in ascending order; the first one that covers the peak in at most
     * maxIntervals intervals is used.
     */
    val stepChoices = listOf(
        500L, 1_000L, 2_000L, 5_000L, 10_000L, 20_000L,
        50_000L, 100_000L, 200_000L, 500_000L,
        1_000_000L, 2_000_000L, 5_000_000L,
    )

    fun scale(peak: Long): Scale {
        if (peak <= 0L) {
            return Scale(
                emptyUpperBound,
                (0..maxIntervals).map { it * (emptyUpperBound / maxIntervals) }
            )
        }

        /**
         * For a peak of 9847, 500 gives 20 intervals, 1000 gives 10 and 2000 gives 5, so the scale
         * is 0..10000. Peaks above 25,000,000 fall back to the largest step and get more than five
         * intervals.
         */
        val stepSize =
            stepChoices.firstOrNull { intervalCount(
                peak,
                it
            ) <= maxIntervals } ?: stepChoices.last()

        val intervals = intervalCount(peak, stepSize)

        return Scale(intervals * stepSize, (0..intervals).map { it * stepSize })
    }

    /**
     * label formats one step count for the axis: 0 as "0", values of ten
     * thousand and more in 万, values of a thousand and more in 千 (with one
     * decimal when not whole), and smaller values as the bare number.
     */

    fun label(value: Long): String =
        when {
            value == 0L -> "0"
            value >= 10_000L && value % 10_000 == 0L -> "${value / 10_000}万"
            value >= 10_000L -> "${trim(value / 10_000.0)}万"
            value >= 1_000L && value % 1_000 == 0L -> "${value / 1_000}千"
            value >= 1_000L -> "${trim(value / 1_000.0)}千"
            else -> value.toString()
        }

    /**
     * Locale.US keeps the decimal separator a '.', which trimEnd relies on. 19,990 becomes 1.999,
     * rounds to "2.0" and prints as "2万".
     */
    private fun trim(x: Double): String =
        "%.1f".format(Locale.US, x).trimEnd('0').trimEnd('.')

    /** How many intervals of [step] are needed to cover [peak], rounded up. */
    private fun intervalCount(peak: Long, step: Long): Long =
        (peak + step - 1) / step
}
