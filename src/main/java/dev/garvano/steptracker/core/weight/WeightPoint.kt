package dev.garvano.steptracker.core.weight

import java.time.LocalDate

/** One day on the recorded-weight curve. */
data class WeightPoint(val date: LocalDate, val kg: Double)
