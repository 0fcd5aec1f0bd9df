package dev.garvano.steptracker.core.weight

import java.time.LocalDate

/** A single body-weight record. */
data class WeightEntry(
    val date: LocalDate,
    val kg: Double,
    /** Origin of the record. */
    val source: Source = Source.MANUAL,
) {
    enum class Source { MANUAL, HEALTH_CONNECT }

    init {
        // Zero, negative, NaN and infinite weights are rejected, so kg is always usable as a
        // positive quantity.
        require(kg.isFinite() && kg > 0) { "Weight must be positive and finite" }
    }
}
