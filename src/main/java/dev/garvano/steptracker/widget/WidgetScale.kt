package dev.garvano.steptracker.widget

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Holds the display density and font scale so widget text can be sized in Dp like padding and
 * corner radius, without being scaled again by the user's font size.
 */
internal class WidgetScale(val density: Float, val fontScale: Float) {
    /** Sp size that renders as [dp]: `size / fontScale` sp. */
    fun sp(dp: Dp): TextUnit = (dp.value / fontScale).sp

    /** Approximate line height in dp for text of [sp] size, using a 1.45 line-height factor. */
    fun lineDp(sp: Float): Float = sp * fontScale * 1.45f
}
