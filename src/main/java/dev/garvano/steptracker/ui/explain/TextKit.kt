package dev.garvano.steptracker.ui.explain

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.garvano.steptracker.ui.MainichiTheme

/** テキストキット：explain 画面用の共通テキストコンポーネント。 */
private class TextKit(val theme: MainichiTheme) {
    /**
     * Wraps the text in dashes, e.g. "計測" shows as "── 計測 ──".
     */
    @Composable fun Heading(text: String) {
        androidx.compose.material3.Text(
            text = "── $text ──",
            color = theme.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    @Composable fun Subheading(text: String) {
        androidx.compose.material3.Text(
            text = text,
            color = theme.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * size is read as sp; the default 13 matches the ValueRow text.
     */
    @Composable fun Body(text: String, size: Int = 13) {
        androidx.compose.material3.Text(
            text = text,
            color = theme.textSecondary,
            fontSize = size.sp,
        )
    }

    @Composable fun Mono(text: String) {
        // Fills the width on a rounded box at 60% surface opacity with 12dp inner padding.
        androidx.compose.material3.Text(
            text = text,
            modifier = Modifier.fillMaxWidth()
                .background(theme.surface.copy(alpha = 0.6f), RoundedCornerShape(10.dp))
                .padding(12.dp),
            color = theme.textSecondary,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
        )
    }

    @Composable fun ValueRow(label: String, value: String) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives the label all leftover width, so a long label wraps while the value
            // keeps its natural width at the right.
            androidx.compose.material3.Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = theme.textSecondary,
                fontSize = 13.sp,
            )
            // A fixed 12dp gap keeps a wrapped label from touching the value.
            Spacer(Modifier.width(12.dp))
            androidx.compose.material3.Text(
                text = value,
                color = theme.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.End,
            )
        }
    }

    /**
     * Always uses the 13sp body style behind a "※" prefix.
     */
    @Composable fun Note(text: String) {
        Body("※ $text", 13)
    }
}
