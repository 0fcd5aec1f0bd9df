/*
 * Drives the reminder alarms end to end. Settings are written, Notifications.reschedule or a boot
 * broadcast arms AlarmManager alarms, and the test fires one alarm by its intent action. It waits
 * for the broadcast receiver's asynchronous work, then reads and clears the posted notification
 * texts. setUp fixes an 8,000-step goal and Fast mode and turns both reminders off, so each test
 * switches on only what it checks. The tests expect the step reminder to use the widget snapshot
 * in Fast mode and a live read in Health Connect mode.
 */
package dev.garvano.steptracker.notify

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import dev.garvano.steptracker.core.reminder.ReminderRule
import dev.garvano.steptracker.data.healthconnect.HealthConnectStepDataSource
import dev.garvano.steptracker.data.local.MainichiWalkDatabase
import dev.garvano.steptracker.data.repository.StepMode
import dev.garvano.steptracker.data.repository.WeightRepository
import dev.garvano.steptracker.data.settings.AppSettingsStore
import dev.garvano.steptracker.data.settings.NotificationSettingsStore
import dev.garvano.steptracker.data.settings.StepModePreferenceStore
import dev.garvano.steptracker.data.widget.WidgetSnapshotStore
import dev.garvano.steptracker.insertStepsToday
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderReceiverTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    private val shown = shadowOf(manager)
    private val settings = NotificationSettingsStore(app)

    @Before
    fun setUp(): Unit = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppSettingsStore(app).setGoalSteps(8000)
        StepModePreferenceStore(app).save(StepMode.Fast, didChooseMode = false)
        settings.setReminderEnabled(false)
        settings.setWeightReminderEnabled(false)
    }

    /** Fires the armed alarm of [action] and waits for the receiver's async work. */
    private fun fire(action: String) {
        // single() fails unless exactly one armed alarm carries this action. So firing again later
        // also proves the receiver armed the next alarm.
        val alarm = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == action }
        alarms.fireAlarm(alarm)
        awaitReceiver()
    }

    private fun awaitReceiver() {
        // Runs the main looper so the fired alarm's broadcast is delivered before the receiver is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        // The receiver is found through its BOOT_COMPLETED registration; single() requires exactly
        // one. The test treats it as the receiver that also handles the reminder actions.
        val receiver = shadowOf(app).getReceiversForIntent(Intent(Intent.ACTION_BOOT_COMPLETED)).single()
        // Blocks for up to 20 seconds on the receiver's original PendingResult, which completes
        // once its async work calls finish(). A timeout throws and fails the test.
        shadowOf(shadowOf(receiver).originalPendingResult).future.get(20, TimeUnit.SECONDS)
    }

    private fun notifyTexts(): List<String> =
        shown.allNotifications.map { it.extras.getCharSequence("android.text").toString() }.also { manager.cancelAll() }

    @Test
    fun stepReminderPostsOnlyBelowTheRuleThreshold() = runBlocking {
        // Two hours from now puts the rule's time in the future, so an alarm is armed for it. The
        // minutes value is the time of day in minutes, for example 14:37 gives 14 × 60 + 37 = 877.
        val at = LocalTime.now().plusHours(2)
        settings.setReminderRules(
            listOf(ReminderRule(minutes = at.hour * 60 + at.minute, weekdays = ReminderRule.ALL_WEEKDAYS, thresholdPercent = 50)),
        )
        settings.setReminderEnabled(true)
        Notifications.reschedule(app)

        // 3,000 of 8,000 is below the 50 percent threshold, so the notice shows 8,000 − 3,000 =
        // 5,000 remaining, with a thousands separator.
        WidgetSnapshotStore(app).saveToday(3000, Instant.now())
        fire(Notifications.ACTION_STEP_REMINDER)
        assertEquals(listOf("目標まであと約 5,000 歩です。"), notifyTexts())

        // 4,000 is half of the goal: the rule is met, nothing is posted, and the next alarm is armed.
        WidgetSnapshotStore(app).saveToday(4000, Instant.now())
        fire(Notifications.ACTION_STEP_REMINDER)
        assertEquals(emptyList<String>(), notifyTexts())
    }

    @Test
    fun stepReminderInHealthConnectModeReadsTodayWithTheAppClosed() = runBlocking {
        // Both the steps read and the background read are granted, so the receiver can read Health
        // Connect with no activity open.
        listOf(HealthConnectStepDataSource.readStepsPermission, HealthConnectStepDataSource.readBackgroundPermission)
            .forEach { app.packageManager.grantRuntimePermission(app.packageName, it, Process.myUserHandle()) }
        StepModePreferenceStore(app).save(StepMode.HealthConnect)
        AppSettingsStore(app).setGoalSteps(10_000)
        insertStepsToday(2500)
        // The last snapshot holds fewer steps than the live read.
        WidgetSnapshotStore(app).saveToday(1000, Instant.now())
        val at = LocalTime.now().plusHours(2)
        settings.setReminderRules(listOf(ReminderRule(minutes = at.hour * 60 + at.minute, weekdays = ReminderRule.ALL_WEEKDAYS, thresholdPercent = 30)))
        settings.setReminderEnabled(true)
        Notifications.reschedule(app)

        fire(Notifications.ACTION_STEP_REMINDER)
        // 7,500 is 10,000 minus the 2,500 live steps. The 1,000-step snapshot would have given
        // 9,000. 2,500 is 25 percent, below the 30 percent threshold.
        assertEquals(listOf("目標まであと約 7,500 歩です。"), notifyTexts())
    }

    @Test
    fun bootCompletedRearmsBothAlarms() = runBlocking {
        // 600 minutes is 10:00, with a 90 percent threshold.
        settings.setReminderRules(listOf(ReminderRule(minutes = 600, weekdays = ReminderRule.ALL_WEEKDAYS, thresholdPercent = 90)))
        settings.setReminderEnabled(true)
        settings.setWeightReminderEnabled(true)

        // Only the boot broadcast is sent, with no reschedule call, yet both alarms must end up
        // armed.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        awaitReceiver()

        // The comparison uses the set of armed actions, so the order in which alarms were armed
        // does not matter.
        assertEquals(
            setOf(Notifications.ACTION_STEP_REMINDER, Notifications.ACTION_WEIGHT_REMINDER),
            alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.action }.toSet(),
        )
    }

    @Test
    fun weightReminderPostsOnlyWithoutTodaysWeight() = runBlocking {
        val today = LocalDate.now()
        // Removes any weight stored for today so the first alarm finds none. The DAO keys days by
        // epoch day.
        MainichiWalkDatabase.get(app).weightDao().deleteByDay(today.toEpochDay())
        settings.setWeightReminderEnabled(true)
        Notifications.reschedule(app)

        fire(Notifications.ACTION_WEIGHT_REMINDER)
        assertEquals(listOf("今日の体重を記録しましょう。"), notifyTexts())

        // With today's weight saved, the next fire posts nothing. That fire() still finds one
        // alarm shows the weight alarm was armed again.
        WeightRepository(app).saveManual(today, 60.0)
        fire(Notifications.ACTION_WEIGHT_REMINDER)
        assertEquals(emptyList<String>(), notifyTexts())
    }
}
