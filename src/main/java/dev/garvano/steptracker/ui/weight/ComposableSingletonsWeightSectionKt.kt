package dev.garvano.steptracker.ui.weight

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.RowScope

/**
 * Each value is created once and shared by every use.
 */
internal object `ComposableSingletons$WeightSectionKt` {
  internal val `lambda$474858779`: @Composable RowScope.() -> Unit =
      {
        Text("閉じる")
      }

  internal val `lambda$-370221975`: @Composable RowScope.() -> Unit =
      {
        Text("記録する")
      }

  /**
   * With a null contentDescription, accessibility services skip the icon and read only the text
   * label.
   */
  internal val `lambda$981618245`: @Composable RowScope.() -> Unit =
      {
        Icon(
          imageVector = Icons.Rounded.Add,
          contentDescription = null,
          modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text("記録")
      }

  // Empty slot content.
  internal val `lambda$-993286347`: @Composable () -> Unit =
      {
      }

  internal val `lambda$1632831914`: @Composable RowScope.() -> Unit =
      {
        Text(text = "保存", fontWeight = FontWeight.SemiBold)
      }

  internal val `lambda$284698344`: @Composable RowScope.() -> Unit =
      {
        Text("キャンセル")
      }

  /**
   * The theme's error color sets the delete label apart from the other actions.
   */
  internal val `lambda$-492433124`: @Composable RowScope.() -> Unit =
      {
        Text(text = "この記録を削除", color = MaterialTheme.colorScheme.error)
      }

  internal val `lambda$-1986363399`: @Composable RowScope.() -> Unit =
      {
        Text("OK")
      }

  /**
   * Same text as the earlier cancel label but a separate instance, so editing one leaves the other
   * unchanged.
   */
  internal val `lambda$583761659`: @Composable RowScope.() -> Unit =
      {
        Text("キャンセル")
      }
}
