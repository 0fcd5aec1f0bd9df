package dev.garvano.steptracker.core.steps

import java.time.LocalDate

/**
 * StepRecordStart tells when the step history begins, so that days
 * before that point can be told apart from days that were really recorded.
 */
sealed interface StepRecordStart {

    /** Records begin on [date]. */
    data class Since(val date: LocalDate) : StepRecordStart

    /** There are no records at all yet. */
    data object NoRecords : StepRecordStart

    /** The source does not say when records begin. */
    data object Unknown : StepRecordStart
}
