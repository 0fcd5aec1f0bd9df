package dev.garvano.steptracker.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class NumberSettingRowDisposeEffect(
  private val `$latestCommit`: State<() -> Unit>,
) : DisposableEffectResult {
  /**
   * Reads the State at dispose time, so the latest commit lambda runs, not the first.
   */
  override fun dispose() {
    `$latestCommit`.value.invoke()
  }
}
