package dev.garvano.steptracker.ui.weight

import androidx.compose.ui.graphics.Color

/**
 * The dash FloatArray compares by identity in equals, so styles with equal dash values can still
 * be unequal.
 */
private data class CurveStyle(
  val color: Color,
  val width: Float,
  val dash: FloatArray,
)
