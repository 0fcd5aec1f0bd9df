/*
 * Renders StepWidget through Glance into real Views to check its texts and tap target, and runs
 * WidgetRefreshWorker through a started WorkManager. render composes RemoteViews at a given size
 * and applies them to a FrameLayout, and all flattens the result so texts can be searched. The
 * last test grants Health Connect permissions, inserts today's steps and runs the worker without
 * starting any activity. It then checks the snapshot store, the rendered widget and the posted
 * notification. startWorkManager must run before any work is enqueued.
 */
package dev.garvano.steptracker.widget

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.compose
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import dev.garvano.steptracker.MainActivity
import dev.garvano.steptracker.data.healthconnect.HealthConnectStepDataSource
import dev.garvano.steptracker.data.repository.StepMode
import dev.garvano.steptracker.data.settings.AppSettingsStore
import dev.garvano.steptracker.data.settings.StepModePreferenceStore
import dev.garvano.steptracker.data.widget.WidgetSnapshotStore
import dev.garvano.steptracker.insertStepsToday
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The 150 dp square yields the small layout, and 320 dp of width yields the wide one with the
     * 7-day line.
     */
    private val small = DpSize(150.dp, 150.dp)
    private val wide = DpSize(320.dp, 150.dp)

    private fun render(size: DpSize): View =
        runBlocking { StepWidget().compose(app, size = size) }.apply(app, FrameLayout(app))

    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    private fun texts(size: DpSize) = render(size).all().filterIsInstance<TextView>().map { it.text.toString() }

    @Test
    fun rendersTodaysStepsOrUnavailableInBothSizesAndTapOpensTheApp() = runBlocking {
        AppSettingsStore(app).setGoalSteps(8000)
        val store = WidgetSnapshotStore(app)
        store.saveToday(3456, Instant.now())
        // The 8,000 goal minus 3,456 leaves 4,544.
        assertTrue(texts(small).containsAll(listOf("3,456", "あと 4,544 歩")))
        assertTrue(texts(wide).containsAll(listOf("3,456", "直近 7 日")))

        // The first view with a click listener is taken as the widget's tap target, and clicking
        // it must start MainActivity.
        render(small).all().first { it.hasOnClickListeners() }.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // Yesterday's count is not shown as today's.
        store.saveToday(3456, Instant.now().minus(1, ChronoUnit.DAYS))
        for (size in listOf(small, wide)) {
            assertEquals(listOf("歩数を取得できていません\nアプリを開いてください"), texts(size))
        }
    }

    private fun startWorkManager(): WorkManager {
        // Android names the default process after the package; Robolectric leaves it null, and
        // WorkManager then runs nothing.
        app.applicationInfo.processName = app.packageName
        // WorkManager starts from the manifest's startup provider, as in the app.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        return WorkManager.getInstance(app)
    }

    /** Runs one refresh through WorkManager and waits for its end. */
    private fun refresh(work: WorkManager) {
        val run = OneTimeWorkRequestBuilder<WidgetRefreshWorker>().build()
        work.enqueue(run)
        // Polls for up to 20 seconds, idling the main looper between checks because Robolectric
        // runs main-thread work only when idled. On a timeout, the assertion below fails with the
        // current state.
        val until = System.currentTimeMillis() + 20_000
        while (work.getWorkInfoById(run.id).get()?.state?.isFinished != true && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfoById(run.id).get()?.state)
    }

    @Test
    fun placingTheWidgetSchedulesTheRefreshWorkerWhichRuns() {
        val work = startWorkManager()
        StepWidgetReceiver().onEnabled(app)
        // onEnabled enqueues unique work named widget_refresh, which has not run yet.
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("widget_refresh").get().single().state)
        refresh(work)
    }

    @Test
    fun refreshReadsHealthConnectWithTheAppClosedAndPostsTheGoalOnce() {
        listOf(HealthConnectStepDataSource.readStepsPermission, HealthConnectStepDataSource.readBackgroundPermission)
            .forEach { app.packageManager.grantRuntimePermission(app.packageName, it, Process.myUserHandle()) }
        // Notification permission is granted so the goal notice can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking {
            StepModePreferenceStore(app).save(StepMode.HealthConnect)
            AppSettingsStore(app).setGoalSteps(4000)
        }
        // 4,321 steps exceed the 4,000 goal, so the refresh should post the goal notice.
        insertStepsToday(4321)
        val work = startWorkManager()
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val notifications = shadowOf(manager)

        refresh(work)
        assertEquals(4321, runBlocking { WidgetSnapshotStore(app).load() }?.todaySteps)
        assertTrue(texts(small).contains("4,321"))
        // Exactly one notification, carrying the day's count in its text.
        assertEquals(listOf("今日は 4,321 歩あるきました。"), notifications.allNotifications.map { it.extras.getString("android.text") })

        // Clears the posted notices and refreshes again; no new notice shows that the goal is
        // announced only once.
        manager.cancelAll()
        refresh(work)
        assertEquals(0, notifications.size())
    }
}
