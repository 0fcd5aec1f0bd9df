package dev.garvano.steptracker.ui.settings

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class RememberExactAlarmAllowedPauseOrDispose(
  private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
  /**
   * The only effect on pause or dispose is this cast, which throws if scope is not a
   * LifecycleOwner.
   */
  override fun runPauseOrOnDisposeEffect() {
      scope as LifecycleOwner
  }
}
