/*
 * Checks that the goal notification posts when the day's steps first reach the goal, stays silent
 * on later updates that same day, and posts again on the next day. Each call to posted() runs
 * onStepsUpdated and counts what the shadow NotificationManager holds. It then cancels everything,
 * so each count covers that one call only.
 */
package dev.garvano.steptracker.notify

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import dev.garvano.steptracker.data.settings.AppSettingsStore
import dev.garvano.steptracker.data.settings.NotificationSettingsStore
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @Test
    fun goalNoticePostsOncePerDay() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val manager = app.getSystemService(NotificationManager::class.java)!!
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppSettingsStore(app).setGoalSteps(8000)
        NotificationSettingsStore(app).setGoalEnabled(true)
        val day = LocalDate.of(2031, 5, 1)
        fun posted(steps: Int, on: LocalDate): Int {
            runBlocking { Notifications.onStepsUpdated(app, steps, on) }
            return shadowOf(manager).size().also { manager.cancelAll() }
        }

        // 7,999 is one step short of the 8,000 goal, and 8,000 reaches it. 9,000 the same day
        // posts nothing, while 9,000 the next day posts again.
        assertEquals(0, posted(7999, day))
        assertEquals(1, posted(8000, day))
        assertEquals(0, posted(9000, day))
        assertEquals(1, posted(9000, day.plusDays(1)))
    }
}
