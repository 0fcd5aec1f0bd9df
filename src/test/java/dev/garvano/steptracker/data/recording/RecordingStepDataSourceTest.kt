/*
 * Drives RecordingStepDataSource under Robolectric with a fake step counter sensor. It checks that
 * only steps counted after subscribing and before unsubscribing are summed over a time range. The
 * walk helper posts cumulative counter totals, and await runs suspend calls off the main thread
 * while it idles the main looper. Activity recognition is granted and a services package is
 * installed before subscribing.
 */
package dev.garvano.steptracker.data.recording

import android.Manifest
import android.app.Application
import android.content.pm.PackageInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class RecordingStepDataSourceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
    private val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)

    private fun walk(total: Float) {
        // Values are cumulative counter totals, not deltas; the short sleep keeps events apart
        // from the Instant marks around them.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter).setValues(floatArrayOf(total)).setTimestamp(0).build())
        Thread.sleep(5)
    }

    /** Task listeners run on the main looper, so the call runs elsewhere while the looper is idled. */
    private fun <T> await(block: suspend () -> T): T {
        val call = CoroutineScope(Dispatchers.Default).async { block() }
        // Idling in a loop lets callbacks posted to the main looper run; without it the call could
        // wait forever.
        while (!call.isCompleted) shadowOf(Looper.getMainLooper()).idle()
        return runBlocking { call.await() }
    }

    @Test
    fun stepsCountedWhileSubscribedAreSummedOverTheRange() {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        // Play services is present on this device.
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = "com.google.android.gms"
                longVersionCode = 250_000_000
            },
        )
        sensors.addSensor(counter)
        val source = RecordingStepDataSource(app)
        val start = Instant.now()
        // This reading comes before subscribing, so it is not counted.
        walk(100f)
        assertEquals(true, await { source.ensureSubscribed() })
        // The first reading after subscribing sets the base: 1,000 to 1,040 gives 40 before
        // middle, and 1,040 to 1,100 gives 60 after it, 100 in all.
        walk(1_000f)
        walk(1_040f)
        val middle = Instant.now()
        Thread.sleep(5)
        walk(1_100f)
        val end = Instant.now().plusMillis(1)
        // A range after the last event gives 0.
        assertEquals(listOf(100L, 40L, 60L, 0L), listOf(start to end, start to middle, middle to end, end to end.plusSeconds(60)).map { (from, to) ->
            await { source.stepsBetween(from, to) }
        })
        await { source.unsubscribe() }
        // After unsubscribing, the jump to 2,000 is ignored and the total stays 100.
        walk(2_000f)
        assertEquals(100L, await { source.stepsBetween(start, Instant.now().plusMillis(1)) })
    }
}
