/*
 * Stores the theme by its name string in settings, then redraws the widget.
 */
package dev.garvano.steptracker.ui

import android.content.Context
import dev.garvano.steptracker.data.settings.AppSettingsStore
import dev.garvano.steptracker.widget.WidgetSync

/** テーマを保存し、ウィジェットを再描画する。 */
suspend fun applyTheme(appSettings: AppSettingsStore, theme: MainichiTheme, context: Context) {
    appSettings.setThemeName(theme.name)
    // Ordered after the save, so a failed save leaves the widget unredrawn.
    WidgetSync.redraw(context)
}
