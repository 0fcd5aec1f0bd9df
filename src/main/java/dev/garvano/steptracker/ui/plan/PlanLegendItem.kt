/*
 * Holds one legend entry: its mark shape, color and label text.
 */
package dev.garvano.steptracker.ui.plan

import androidx.compose.ui.graphics.Color

data class PlanLegendItem(
    val mark: PlanLegendMark,
    val color: Color,
    val label: String,
)
