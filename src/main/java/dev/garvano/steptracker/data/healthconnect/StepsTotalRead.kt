package dev.garvano.steptracker.data.healthconnect

/**
 * Outcome of a Health Connect step total read.
 */
sealed interface StepsTotalRead {
    /**
     * The read succeeded with a step total and the origins it came from.
     */
    data class Value(val steps: Long, val origins: Set<String> = emptySet()) : StepsTotalRead

    /** The read succeeded, but no step records exist. */
    data object NoRecords : StepsTotalRead

    /** Steps could not be read. */
    data object NotReadable : StepsTotalRead

    /** The read failed. */
    data object Failed : StepsTotalRead
}
