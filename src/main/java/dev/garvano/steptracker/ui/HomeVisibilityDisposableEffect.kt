package dev.garvano.steptracker.ui

import androidx.compose.runtime.DisposableEffectResult

/** 破棄時、ホーム表示中だった場合は非表示になったことを通知する。 */
class HomeVisibilityDisposableEffect(
    private val homeVisible: Boolean,
    private val onHomeVisibilityChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // Reports false only if home was visible when this was created.
        if (homeVisible) {
            onHomeVisibilityChanged(false)
        }
    }
}
