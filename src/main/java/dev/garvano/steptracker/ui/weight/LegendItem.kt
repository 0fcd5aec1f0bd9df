package dev.garvano.steptracker.ui.weight

import androidx.compose.ui.graphics.Color

/**
 * The FloatArray dash is compared by reference in the generated equals and hashCode.
 */
private data class LegendItem(
    val mark: LegendMark,
    val color: Color,
    val label: String,
    val dash: FloatArray? = null,
)
