package dev.garvano.steptracker.widget

import android.content.Context
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import dev.garvano.steptracker.core.steps.WidgetDisplay
import dev.garvano.steptracker.data.settings.AppSettingsStore
import dev.garvano.steptracker.data.widget.WidgetSnapshotStore
import dev.garvano.steptracker.ui.MainichiTheme
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.first

/**
 * Home-screen widget showing today's steps in the active theme. State comes from the cached
 * snapshot, sized with [SizeMode.Exact].
 */
class StepWidget : GlanceAppWidget() {

    /**
     * Exact composes for the size the launcher reports, which layout can compare with
     * WIDE_MIN_WIDTH.
     */
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Resolve the cached values up front (suspend) so the body only renders them.
        val settings = AppSettingsStore(context)
        // first() reads the current value once; later settings changes show only on the next
        // update.
        val goal = settings.goalSteps.first()
        val themeName = settings.themeName.first()
        // A stored theme name that matches no entry falls back to Cream instead of failing the
        // render.
        val theme = MainichiTheme.entries.firstOrNull { it.name == themeName } ?: MainichiTheme.Cream
        val snapshot = WidgetSnapshotStore(context).load()
        // The current instant and system zone are passed in here, so the shown content is worked
        // out at each render rather than when the snapshot was saved.
        val display = WidgetDisplay.content(snapshot, goal, Instant.now(), ZoneId.systemDefault())
        val scale = WidgetScale(
            context.resources.displayMetrics.density,
            context.resources.configuration.fontScale,
        )

        provideContent { WidgetBody(display, theme, scale) }
    }

    companion object {
        /** Minimum width counted as "wide". */
        val WIDE_MIN_WIDTH = 250.dp
    }
}
