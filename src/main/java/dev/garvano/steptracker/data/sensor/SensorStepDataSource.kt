/*
 * Wraps the platform step-counter sensor so that one listener at a time forwards each raw counter
 * reading and its timestamp to the caller's callback. start registers that listener, and stop
 * unregisters it. Each reading is also written to diagnostics, throttled by the last logged raw
 * value and time, which both persist across stop and start.
 */
package dev.garvano.steptracker.data.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import dev.garvano.steptracker.data.diagnostics.DiagnosticKind
import dev.garvano.steptracker.data.diagnostics.DiagnosticsStore
import java.time.Instant

class SensorStepDataSource(context: Context) {
    private val appContext = context.applicationContext
    private val sensorManager = appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val diagnostics = DiagnosticsStore.get(appContext)
    private var listener: SensorEventListener? = null
    private var lastLoggedRaw: Long? = null
    private var lastLoggedAtEpochMillis = 0L

    /**
     * The getter asks SensorManager afresh on every access, so isAvailable and start each do their
     * own lookup.
     */
    private val stepCounter: Sensor?
        get() = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)

    val isAvailable: Boolean
        get() = stepCounter != null

    fun start(onCounter: (Long, Instant) -> Unit): Boolean {
        val sensor = stepCounter ?: run {
            diagnostics.log(DiagnosticKind.Warning, "sensor_start_failed step_counter_unavailable")
            return false
        }
        // Unregisters any earlier listener first, so repeated start calls do not leave two
        // listeners attached.
        stop()
        listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // The float reading is truncated to Long, and an event with no values is dropped
                // without calling onCounter.
                val raw = event.values.firstOrNull()?.toLong() ?: return
                val now = Instant.now()
                if (shouldLogSample(raw, now)) {
                    diagnostics.log(DiagnosticKind.Sensor, "counter_sample raw=$raw at=$now")
                    lastLoggedRaw = raw
                    lastLoggedAtEpochMillis = now.toEpochMilli()
                }
                // Runs for every sample, whether or not it was logged.
                onCounter(raw, now)
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }
        val registered = sensorManager.registerListener(
            listener,
            sensor,
            SensorManager.SENSOR_DELAY_NORMAL,
        )
        diagnostics.log(
            if (registered) DiagnosticKind.Sensor else DiagnosticKind.Warning,
            "sensor_listener_start registered=$registered name=${sensor.name}",
        )
        return registered
    }

    fun stop() {
        val currentListener = listener ?: return
        sensorManager.unregisterListener(currentListener)
        listener = null
        diagnostics.log(DiagnosticKind.Sensor, "sensor_listener_stop")
    }

    // Throttles sample logging: log only after enough new steps or enough elapsed time.
    private fun shouldLogSample(raw: Long, now: Instant): Boolean {
        // The first sample after construction is always logged.
        val previousRaw = lastLoggedRaw ?: return true
        val elapsedMillis = now.toEpochMilli() - lastLoggedAtEpochMillis
        // Example: last logged raw 1000; raw 1015 thirty seconds later is skipped, but raw 1020,
        // or any value 60 s later, is logged. A smaller raw gives a negative delta and waits for
        // the interval.
        return raw - previousRaw >= LOG_STEP_DELTA || elapsedMillis >= LOG_INTERVAL_MILLIS
    }

    companion object {
        private const val LOG_STEP_DELTA = 20L
        private const val LOG_INTERVAL_MILLIS = 60_000L
    }
}
