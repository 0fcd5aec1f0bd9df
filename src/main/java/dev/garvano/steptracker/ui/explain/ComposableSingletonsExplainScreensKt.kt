package dev.garvano.steptracker.ui.explain

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Stored once in the object, so every use passes this same label lambda instead of building a new
 * one.
 */
internal object ComposableSingletonsExplainScreensKt {

    // TextButton の中身として使うラベル。
    internal val lambda1900537700: @Composable RowScope.() -> Unit = {
        Text(
            text = "くわしいしくみ",
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
