/*
 * Draws one small metric tile: a muted label above a large bold value with its unit beside it,
 * framed like AppCard but with 12 dp corners and padding.
 */
package dev.garvano.steptracker.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 指標 1 つのタイル(見出し・値・単位)。値が「—」のときは単位が空で渡される。 */
@Composable
fun MetricTile(label: String, value: String, unit: String, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(12.dp)
    // The caller's modifier comes first in the chain, so any size or weight it carries sets the
    // tile's outer bounds before the background and border are drawn.
    Column(
        modifier = modifier
            .background(MaterialTheme.colorScheme.surface, shape)
            .border(1.dp, MaterialTheme.colorScheme.surfaceVariant, shape)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        // Bottom alignment lines the small unit up with the foot of the large value; the unit's 3
        // dp bottom padding lifts it slightly off that edge.
        Row(verticalAlignment = Alignment.Bottom) {
            // maxLines = 1 keeps a long value on a single line, so tiles placed side by side keep
            // the same height; excess text is clipped instead of wrapped.
            Text(value, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(
                unit,
                modifier = Modifier.padding(start = 4.dp, bottom = 3.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
        }
    }
}
