@file:JvmName("StepRecordStartKt")

package dev.garvano.steptracker.core.steps

import java.time.LocalDate

/**
 * Filters the days according to [start]: for [StepRecordStart.Since] days before
 * the start that have steps are dropped, for [StepRecordStart.NoRecords] only days
 * without steps are kept, and for [StepRecordStart.Unknown] the list is returned as is.
 */
fun List<DailySteps>.sinceRecordsBegan(start: StepRecordStart): List<DailySteps> =
    when (start) {
        is StepRecordStart.Since -> filterNot { it.steps != null && it.date.isBefore(start.date) }

        // Only days without a value remain, so the result never holds a step count.
        StepRecordStart.NoRecords -> filter { it.steps == null }

        StepRecordStart.Unknown -> this
    }

/**
 * Returns the start date when it falls inside the period, i.e. when some days
 * lie before it and all of those have steps; otherwise null.
 */
fun List<DailySteps>.recordsBeganInPeriod(start: StepRecordStart): LocalDate? {
    if (start !is StepRecordStart.Since) return null
    val date = start.date
    val inPeriod = filter { it.date.isBefore(date) }
    // If any earlier day has no value, or there is no earlier day at all, no start date is
    // reported for this period.
    if (inPeriod.isEmpty() || inPeriod.any { it.steps == null }) return null
    return date
}

/**
 * stepsForForecast is the step values of [sinceRecordsBegan], without days that
 * have no steps. When the start is unknown and no value is non-zero, the result
 * is empty.
 */
fun List<DailySteps>.stepsForForecast(start: StepRecordStart): List<Int> {
    val values = sinceRecordsBegan(start).mapNotNull { it.steps }
    if (start !is StepRecordStart.Unknown) return values
    // Leading zeros are not removed; the index only decides whether any non-zero value exists.
    val firstRecorded = values.indexOfFirst { it != 0 }
    if (firstRecorded < 0) return emptyList()
    return values
}

/**
 * forPlanAverage is the days used for the plan average: all of them when there
 * are no records, otherwise [sinceRecordsBegan].
 */
fun List<DailySteps>.forPlanAverage(start: StepRecordStart): List<DailySteps> =
    if (start is StepRecordStart.NoRecords) this else sinceRecordsBegan(start)
