/*
 * Records in settings that the activity hint was dismissed, with no widget redraw.
 */
package dev.garvano.steptracker.ui

import dev.garvano.steptracker.data.settings.AppSettingsStore

/** アクティビティのヒントを閉じたことを保存する。 */
suspend fun dismissActivityHint(appSettings: AppSettingsStore) {
    appSettings.dismissActivityHint()
}
