package dev.garvano.steptracker.ui.weight

import dev.garvano.steptracker.core.weight.WeightEntry

/**
 * Holds an optional existing entry together with a default weight in kilograms.
 */
private data class WeightEditorTarget(val entry: WeightEntry?, val defaultKg: Double)
