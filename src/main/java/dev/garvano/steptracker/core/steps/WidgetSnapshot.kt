package dev.garvano.steptracker.core.steps

import java.time.Instant
import java.time.LocalDate

/**
 * A compact, UI-agnostic summary of today, written by the app and read by
 * the home screen widget.
 */
data class WidgetSnapshot(
    val todaySteps: Int,
    val updatedAt: Instant,
    val week: List<Int?>,
    val weekLastDay: LocalDate?,
)
