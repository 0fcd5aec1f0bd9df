package dev.garvano.steptracker.ui.weight

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$WeightChartKt` {
  /**
   * Created once in this object, so every use shares one instance.
   */
  internal val `lambda$-528742618`: @Composable RowScope.() -> Unit =
      {
        Text("表示する")
      }
}
