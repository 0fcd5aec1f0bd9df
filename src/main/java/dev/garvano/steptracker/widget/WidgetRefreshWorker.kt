package dev.garvano.steptracker.widget

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dev.garvano.steptracker.data.diagnostics.DiagnosticKind
import dev.garvano.steptracker.data.diagnostics.DiagnosticsStore
import dev.garvano.steptracker.data.repository.StepRepository
import dev.garvano.steptracker.data.repository.TodayStepsResult
import dev.garvano.steptracker.data.settings.StepModePreferenceStore
import dev.garvano.steptracker.data.widget.WidgetSnapshotStore
import dev.garvano.steptracker.notify.Notifications

/**
 * Widget refresh: re-reads today in the user's selected mode, updates the snapshot + notification
 * on success, then redraws the widget(s). If no mode was chosen or the read fails, the cached
 * snapshot is left as is and the widget is just redrawn.
 */
class WidgetRefreshWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val context = applicationContext
        val diagnostics = DiagnosticsStore.get(context)
        val preference = StepModePreferenceStore(context).load()
        // Without an explicit mode choice no background read is tried.
        val result: TodayStepsResult.Available? = if (preference.didChooseMode) {
            // runCatching turns any failed read into null, so the old snapshot is kept and the
            // work still succeeds.
            runCatching { StepRepository(context).backgroundToday(preference.mode) }.getOrNull()
        } else {
            null
        }

        if (result != null) {
            // Saving comes before redraw so the redraw below reads the new count.
            WidgetSnapshotStore(context).saveToday(result.steps, result.updatedAt)
            Notifications.onStepsUpdated(context, result.steps)
        }
        diagnostics.log(DiagnosticKind.Repository, "widget_refresh mode=${preference.mode} updated=${result != null}")
        // Redraw runs even without new steps, so the widget re-evaluates the cached snapshot
        // against the current time.
        WidgetSync.redraw(context)
        // Success even after a failed read, so WorkManager does not retry this run.
        return Result.success()
    }
}
