package dev.garvano.steptracker.ui.plan

import androidx.compose.ui.graphics.Color

/**
 * One plan overlay rule drawn at the weight [kg] with the given [color], [label] and [dash] pattern.
 */
data class PlanRule(
    val kg: Double,
    val color: Color,
    val label: String,
    /** Anchor the value-label badge above the line (true) or below (false). */
    val labelAbove: Boolean,
    val dash: FloatArray,
)
