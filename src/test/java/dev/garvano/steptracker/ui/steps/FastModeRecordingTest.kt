/*
 * Checks that fast mode, on a device with Play services present, takes today's starting count from
 * the Recording API instead of from when the sensor session begins. The test installs the services
 * package, grants activity recognition and adds a step counter. It then subscribes the local
 * recording client and stores fast mode with a recording start of yesterday's midnight. Finally it
 * recreates the activity, so the app reads all of this at start.
 */
package dev.garvano.steptracker.ui.steps

import android.Manifest
import android.content.pm.PackageInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.google.android.gms.fitness.FitnessLocal
import com.google.android.gms.fitness.data.LocalDataType
import dev.garvano.steptracker.MainActivity
import dev.garvano.steptracker.data.repository.StepMode
import dev.garvano.steptracker.data.settings.FastModeStateStore
import dev.garvano.steptracker.data.settings.StepModePreferenceStore
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class FastModeRecordingTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun fastModeWithPlayServicesStartsTheDayFromTheRecordingApi() {
        val app = rule.activity.application
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // A phone with Play services and a step counter, whose Recording API has been counting
        // since yesterday: 1,200 steps so far today.
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                // Installing a package with this name lets code that looks for Play services find
                // it.
                packageName = "com.google.android.gms"
                longVersionCode = 250_000_000
            },
        )
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        sensors.addSensor(counter)
        FitnessLocal.getLocalRecordingClient(app).subscribe(LocalDataType.TYPE_STEP_COUNT_DELTA)
        runBlocking {
            StepModePreferenceStore(app).save(StepMode.Fast)
            // The recording start lies before today, so the whole of today has been recorded and
            // no partial-day note should appear.
            FastModeStateStore(app).markRecordingStartedAtIfAbsent(
                LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant(),
            )
        }
        // Two counter readings, 10,000 and then 11,200, are 1,200 steps apart. Both are sent
        // before the recreate.
        listOf(10_000f, 11_200f).forEach {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter).setValues(floatArrayOf(it)).build())
        }
        rule.activityRule.scenario.recreate()

        // Today's fast-mode session starts from what the Recording API counted since midnight.
        rule.waitUntil(10_000) {
            // The 8,000 goal minus the 1,200 recorded steps leaves 6,800.
            rule.onAllNodesWithText("目標まであと 6,800 歩", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        // This note marks a count that began partway through the day, as in fast mode's first
        // session after the grant. Its absence shows the count began at midnight.
        rule.onNodeWithText("今日の途中からの歩数です").assertDoesNotExist()
    }
}
