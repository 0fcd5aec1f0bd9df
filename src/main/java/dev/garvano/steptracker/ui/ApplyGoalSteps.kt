/*
 * Stores the goal in settings, then redraws the widget.
 */
package dev.garvano.steptracker.ui

import android.content.Context
import dev.garvano.steptracker.data.settings.AppSettingsStore
import dev.garvano.steptracker.widget.WidgetSync

/** 目標歩数を保存し、ウィジェットを再描画する。 */
suspend fun applyGoalSteps(appSettings: AppSettingsStore, goal: Int, context: Context) {
    appSettings.setGoalSteps(goal)
    // Runs only after the save completes, so an exception from the save skips the redraw.
    WidgetSync.redraw(context)
}
