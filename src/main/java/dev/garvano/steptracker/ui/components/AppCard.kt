/*
 * Builds the shared card container: a full-width rounded column that takes its fill and outline
 * from MaterialTheme.colorScheme (surface and surfaceVariant) and stacks an optional title above
 * the caller's content.
 */
package dev.garvano.steptracker.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** カード。タイトル(任意)の下に中身を縦に並べる。色は MainichiWalkTheme の surface と縁から取る。 */
@Composable
fun AppCard(
    title: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape serves both background and border, so the outline follows the same 16 dp corners
    // as the fill; the padding comes after both, so it sits inside the outline.
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, shape)
            .border(1.dp, MaterialTheme.colorScheme.surfaceVariant, shape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A null title emits nothing, so the spacedBy gap appears only between children that are
        // actually there.
        if (title != null) {
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        content()
    }
}
