package dev.garvano.steptracker.widget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/**
 * Entry point the launcher instantiates. Schedules the widget refresh via [WidgetSync] when the
 * widget is first placed and cancels it when its last instance is removed.
 */
class StepWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = StepWidget()

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // onEnabled fires only for the first placed instance, so scheduling happens once however
        // many widgets exist.
        WidgetSync.schedule(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // onDisabled fires only after the last instance is gone.
        WidgetSync.cancel(context)
    }
}
