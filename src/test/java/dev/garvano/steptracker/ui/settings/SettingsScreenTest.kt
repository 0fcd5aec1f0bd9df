/*
 * UI tests for the settings screen, each reached through the 設定 button of MainActivity. Each test
 * checks both what the screen shows and what lands in stores or system services. Store values are
 * written before the screen reads them, and recreate is used when the activity must pick them up
 * at start. Alarms are read back from Robolectric's AlarmManager shadow by the action of each
 * PendingIntent. Shared intents are read from the activity shadow. Waits poll the semantics tree
 * for up to ten seconds.
 */
package dev.garvano.steptracker.ui.settings

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import dev.garvano.steptracker.MainActivity
import dev.garvano.steptracker.core.steps.DistanceUnit
import dev.garvano.steptracker.data.repository.StepMode
import dev.garvano.steptracker.data.settings.AppSettingsStore
import dev.garvano.steptracker.data.settings.NotificationSettingsStore
import dev.garvano.steptracker.data.settings.StepModePreferenceStore
import dev.garvano.steptracker.notify.Notifications
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
// A phone-sized screen, so the reminder dialog shows whole.
@Config(qualifiers = "w411dp-h891dp")
class SettingsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = rule.activity.application

    /**
     * Scrolls before returning, so clicks reach rows below the visible part of the settings list.
     */
    private fun text(label: String) = rule.onNodeWithText(label).performScrollTo()

    /**
     * Passes once at least one node matches. With substring = true, a fragment can match inside a
     * longer line.
     */
    private fun shows(label: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(label, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Uses exact-text matching, so a longer line that contains the label does not keep the wait
     * going.
     */
    private fun gone(label: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(label).fetchSemanticsNodes().isEmpty() }

    private fun openSettings() = rule.onNodeWithContentDescription("設定").performClick()

    /** The actions of the scheduled reminder alarms. */
    private fun alarms() =
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .map { shadowOf(it.operation).savedIntent.action }

    @Test
    fun goalThemeAndDistanceUnitChangeAndHomeFollows() {
        // Fast mode on the step counter, so Home shows today's steps against the goal.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        sensors.addSensor(sensor)
        val settings = AppSettingsStore(app)
        runBlocking {
            StepModePreferenceStore(app).save(StepMode.Fast)
            // Stores outlive a test in this process, so the starting values are set here.
            settings.setGoalSteps(8_000)
            settings.setThemeName("Cream")
            settings.setDistanceUnit(DistanceUnit.Kilometer)
        }
        // Recreating makes a new activity read the stored mode, goal, theme and unit, and register
        // for the sensor.
        rule.activityRule.scenario.recreate()
        rule.waitUntil(10_000) { sensors.listeners.isNotEmpty() }
        // A single reading of 100 only sets the counter's baseline. Today therefore counts 0 steps
        // and the full 8,000 remain.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(100f)).build())
        shows("目標まであと 8,000 歩", substring = true)

        openSettings()
        // These two content descriptions belong to the goal buttons. The shows checks that follow
        // trace 8,000 to 9,000 to 10,000 and back to 9,000, so each press moves the goal by 1,000.
        val more = "\u76ee\u6a19\u3092 1,000 \u6b69\u5897\u3084\u3059"
        val less = "\u76ee\u6a19\u3092 1,000 \u6b69\u6e1b\u3089\u3059"
        rule.onNodeWithContentDescription(more).performClick()
        shows("9,000 歩")
        rule.onNodeWithContentDescription(more).performClick()
        shows("10,000 歩")
        rule.onNodeWithContentDescription(less).performClick()
        shows("9,000 歩")
        text("ミッドナイト").performClick()
        text("単位").performClick()
        rule.onNodeWithText("マイル(mi)").performClick()
        shows("マイル(mi)")
        // Back is dispatched on the UI thread to return to Home, where the new goal and unit must
        // appear.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

        shows("目標まであと 9,000 歩", substring = true)
        shows("mi")
        // The label ミッドナイト on screen is stored as the theme name "Midnight".
        assertEquals("Midnight", runBlocking { settings.themeName.first() })
        assertEquals(DistanceUnit.Mile, runBlocking { settings.distanceUnit.first() })
    }

    @Test
    fun reminderRulesGoalNoticeAndWeightReminderScheduleAlarms() {
        // Granted up front, so each switch's permission request answers at once.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val store = NotificationSettingsStore(app)
        // Starts with reminders off, no rules, the weight reminder off and the goal notice on,
        // because stores persist between tests in this process.
        runBlocking {
            store.setReminderEnabled(false)
            store.setReminderRules(emptyList())
            store.setWeightReminderEnabled(false)
            store.setGoalEnabled(true)
        }
        openSettings()

        text("リマインドする").performClick()
        // The add control appears only once reminders are switched on. The rule it creates without
        // edits shows as 19:00.
        shows("\u30ea\u30de\u30a4\u30f3\u30c9\u3092\u8ffd\u52a0")
        text("\u30ea\u30de\u30a4\u30f3\u30c9\u3092\u8ffd\u52a0").performClick()
        rule.onNodeWithText("\u4fdd\u5b58").performClick()
        shows("19:00")
        // The alarm is scheduled asynchronously after the rule is stored, so the test polls
        // instead of asserting at once.
        rule.waitUntil(10_000) { Notifications.ACTION_STEP_REMINDER in alarms() }

        // Edit: weekdays only.
        text("19:00").performClick()
        rule.onNodeWithText("\u5e73\u65e5").performClick()
        rule.onNodeWithText("\u4fdd\u5b58").performClick()
        shows("\u5e73\u65e5")
        // single() also proves that editing replaced the rule rather than adding a second one. The
        // stored weekdays are exactly 2 through 6.
        assertEquals(setOf(2, 3, 4, 5, 6), runBlocking { store.load().reminderRules.single().weekdays })

        // Delete: the rule and its alarm go.
        text("19:00").performClick()
        rule.onNodeWithText("\u3053\u306e\u30ea\u30de\u30a4\u30f3\u30c9\u3092\u524a\u9664").performClick()
        gone("19:00")
        // Deleting the only rule also cancels its alarm, so no scheduled alarm carries the
        // step-reminder action any more.
        rule.waitUntil(10_000) { Notifications.ACTION_STEP_REMINDER !in alarms() }

        // The goal notice starts on: off, then on again.
        text("目標達成をお知らせ").performClick()
        // Each tap flips goalEnabled. Polling the store confirms the write, not just the switch's
        // look.
        rule.waitUntil(10_000) { !runBlocking { store.load().goalEnabled } }
        text("目標達成をお知らせ").performClick()
        rule.waitUntil(10_000) { runBlocking { store.load().goalEnabled } }

        text("体重の記録をリマインド").performClick()
        rule.waitUntil(10_000) { Notifications.ACTION_WEIGHT_REMINDER in alarms() }
        // The time row exists only once the weight reminder is on.
        text("リマインドの時刻").assertExists()
    }

    @Test
    fun bugReportIsPreparedSharedAndShownAsText() {
        openSettings()
        text("不具合を送る").performClick()
        shows("記録の中身を見る")

        // The label begins with two spaces, and onNodeWithText matches the whole text, so the
        // spaces are part of the match.
        text("  記録を書き出す").performClick()
        // nextStartedActivity returns the next activity the app started, here the share chooser.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the send intent in EXTRA_INTENT, and that intent must hold a Uri in
        // EXTRA_STREAM.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

        text("記録の中身を見る").performClick()
        // The viewer shows the report as text, which includes a "## 状態の点検" heading.
        shows("## 状態の点検", substring = true)
    }
}
