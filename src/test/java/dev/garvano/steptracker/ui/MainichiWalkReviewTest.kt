/*
 * Checks that crossing the daily step goal leads to the review prompt being marked as asked only
 * when Play is the installer. A step-counter sensor is added to the shadow SensorManager and
 * driven by raw cumulative values. ReviewPromptStore is filled with ten opened days first, so the
 * prompt is already eligible. reopenAndCrossGoal sets a goal, recreates the activity and waits for
 * the sensor listener. It then advances the Compose clock and sends a sample that moves today's
 * count past the goal, confirmed when the remaining-steps text disappears.
 */
package dev.garvano.steptracker.ui

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import dev.garvano.steptracker.MainActivity
import dev.garvano.steptracker.data.repository.StepMode
import dev.garvano.steptracker.data.settings.AppSettingsStore
import dev.garvano.steptracker.data.settings.ReviewPromptStore
import dev.garvano.steptracker.data.settings.StepModePreferenceStore
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class MainichiWalkReviewTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use reaches the current activity after a recreate.
     */
    private val sensors get() = shadowOf(rule.activity.getSystemService(SensorManager::class.java))
    private val reviews get() = ReviewPromptStore(rule.activity)
    /**
     * One step-counter sensor, reused across every recreation.
     */
    private val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)

    private fun walk(raw: Float) =
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, floatArrayOf(raw)).build())

    /**
     * With shown true this waits for the remaining-steps text to appear; with false it waits for
     * that text to vanish once the goal is reached.
     */
    private fun waitForRemaining(shown: Boolean) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText("目標まであと", substring = true).fetchSemanticsNodes().isNotEmpty() == shown
    }

    /** Reopens the app with [goal], lets the review gate open, then walks [raw] on the step counter. */
    private fun reopenAndCrossGoal(goal: Int, raw: Float) {
        runBlocking { AppSettingsStore(rule.activity).setGoalSteps(goal) }
        rule.activityRule.scenario.recreate()
        rule.waitUntil(10_000) { sensors.listeners.isNotEmpty() }
        // Moves the Compose test clock by 3,000 ms instead of waiting in real time.
        rule.mainClock.advanceTimeBy(3_000)
        waitForRemaining(shown = true)
        walk(raw)
        waitForRemaining(shown = false)
    }

    @Test
    fun goalCrossingAsksForReviewOnlyOnPlayInstalls() {
        val app = rule.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        sensors.addSensor(counter)
        runBlocking {
            StepModePreferenceStore(app).save(StepMode.Fast)
            // Ten days opened make the prompt eligible.
            for (day in 1L..10L) reviews.recordAppOpen(LocalDate.now().minusDays(day))
        }
        // The first sample sets the counter's baseline (0 steps today); later samples add to it.
        rule.activityRule.scenario.recreate()
        rule.waitUntil(10_000) { sensors.listeners.isNotEmpty() }
        // 5,000 becomes the baseline, so today reads 0 steps.
        walk(5_000f)

        // Not installed from Play: crossing 1,000 steps asks nothing.
        reopenAndCrossGoal(goal = 1_000, raw = 7_000f)
        rule.waitForIdle()
        // Still eligible, so no ask was recorded.
        assertTrue(runBlocking { reviews.isEligible() })

        // Installed from Play: the next crossing (2,000 → 4,000 over 3,000) marks the prompt as asked.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        reopenAndCrossGoal(goal = 3_000, raw = 9_000f)
        // Waits until the store stops reporting eligible, which shows the crossing marked the
        // prompt as asked.
        rule.waitUntil(10_000) { !runBlocking { reviews.isEligible() } }
    }
}
