package dev.garvano.steptracker.data.healthconnect

import java.time.LocalDate

/** One body-weight sample, stored in kilograms. */
data class HealthWeightSample(val date: LocalDate, val kg: Double)
