package dev.garvano.steptracker.widget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.updateAll
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import dev.garvano.steptracker.core.steps.DailySteps
import dev.garvano.steptracker.data.widget.WidgetSnapshotStore
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.TimeUnit

/**
 * Publishes step snapshots to [WidgetSnapshotStore], redraws the Glance
 * widget from it, and schedules the widget's periodic refresh.
 */
object WidgetSync {

    /**
     * Shared by schedule and cancel. A new name would leave work queued under the old one
     * uncancelled.
     */
    private const val WORK_NAME = "widget_refresh"

    /** Period of the background widget refresh work. */
    const val REFRESH_INTERVAL_MINUTES = 30L

    /** Minimum time between unforced publishes of today's total. */
    private const val MIN_PUBLISH_INTERVAL_MILLIS = 60_000L

    /**
     * Starting at 0 means the first unforced publish is never throttled.
     */
    @Volatile private var lastPublishedAtMillis = 0L
    @Volatile private var lastPublishedSteps: Int? = null

    /** Saves today's total and redraws the widget, skipping unchanged or
     *  too frequent updates unless [force] is set. */
    suspend fun publishToday(
        context: Context,
        steps: Int,
        updatedAt: Instant,
        force: Boolean = false,
    ) {
        val now = System.currentTimeMillis()
        // Unchanged since the last write: nothing to do.
        if (!force && steps == lastPublishedSteps) return

        // Throttle unforced publishes.
        if (!force && now - lastPublishedAtMillis < MIN_PUBLISH_INTERVAL_MILLIS) return
        // With the 60_000 ms interval, after an unforced publish at 10_000 the next goes through
        // from 70_000 on. Anything earlier is dropped.
        lastPublishedAtMillis = now
        lastPublishedSteps = steps

        WidgetSnapshotStore(context).saveToday(steps, updatedAt)
        redraw(context)
    }

    /** Saves the last seven days, with today's bar reconciled to the same
     *  [todaySteps] that drives the hero, and redraws the widget. */
    suspend fun publishWeek(
        context: Context,
        todaySteps: Int,
        updatedAt: Instant,
        days: List<DailySteps>,
    ) {
        // An empty list returns here without saving, redrawing or touching the publish state. The
        // rebase date is the date of the last entry, which may differ from today.
        val rebaseDate = days.lastOrNull()?.date ?: return
        // Not throttled; recorded so later unchanged publishToday calls are skipped.
        lastPublishedAtMillis = System.currentTimeMillis()
        lastPublishedSteps = todaySteps
        // Today's bar uses the same value as the headline total.
        val byDay = days.takeLast(7).map { day ->
            if (day.date == LocalDate.now()) todaySteps else day.steps
        }
        WidgetSnapshotStore(context).save(
            steps = todaySteps,
            updatedAt = updatedAt,
            week = byDay,
            lastDay = rebaseDate,
        )
        redraw(context)
    }

    /**
     * Recomposes every widget instance from the store.
     *
     * Failures of [GlanceAppWidget.updateAll] are swallowed so they don't
     * reach the caller.
     */
    suspend fun redraw(context: Context) {
        // Uses the application context, so any caller's context works.
        runCatching { StepWidget().updateAll(context.applicationContext) }
    }

    /**
     * Schedules the periodic widget refresh; an already scheduled one is kept.
     */
    fun schedule(context: Context) {
        // KEEP means repeated calls never reset the period. Work is deferred while the battery is
        // low.
        val request = PeriodicWorkRequestBuilder<WidgetRefreshWorker>(
            REFRESH_INTERVAL_MINUTES, TimeUnit.MINUTES,
        ).setConstraints(
            Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .build()
        ).build()

        WorkManager.getInstance(context.applicationContext)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(WORK_NAME)
    }
}
