// Stands in for Google Play services' Recording API (play-services-fitness, not served).
package com.google.android.gms.fitness

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.google.android.gms.fitness.data.LocalBucket
import com.google.android.gms.fitness.data.LocalDataPoint
import com.google.android.gms.fitness.data.LocalDataSet
import com.google.android.gms.fitness.data.LocalDataType
import com.google.android.gms.fitness.request.LocalDataReadRequest
import com.google.android.gms.fitness.result.LocalDataReadResponse
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object FitnessLocal {
    private var client: LocalRecordingClient? = null

    /** One client per process, so one sensor listener records while subscribed. */
    @JvmStatic
    @Synchronized
    fun getLocalRecordingClient(context: Context): LocalRecordingClient {
        val appContext = context.applicationContext
        return client?.takeIf { it.context === appContext }
            ?: LocalRecordingClient(appContext).also { client = it }
    }
}

/**
 * While subscribed, records the step counter's increases as (time, steps) deltas in an app-private
 * SharedPreferences file, so the subscription and the data survive the process. Data older than
 * [RETENTION_MILLIS] is dropped.
 */
class LocalRecordingClient internal constructor(internal val context: Context) {
    private val prefs = context.getSharedPreferences("gms_fitness_local_recording", Context.MODE_PRIVATE)
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) = record(event.values[0].toLong(), System.currentTimeMillis())

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }

    init {
        if (prefs.getBoolean(KEY_SUBSCRIBED, false)) listen()
    }

    /**
     * The type argument is ignored here, and this stub always records the step counter, whereas
     * the Recording API subscribes to the data type it is given.
     */
    fun subscribe(type: LocalDataType): Task<Void> {
        prefs.edit().putBoolean(KEY_SUBSCRIBED, true).apply()
        // Steps are counted only while this process keeps the sensor listener registered, unlike
        // the Recording API, which records in Play services while the app is not running.
        listen()
        return Tasks.forResult(null)
    }

    fun unsubscribe(type: LocalDataType): Task<Void> {
        sensorManager.unregisterListener(listener)
        prefs.edit().putBoolean(KEY_SUBSCRIBED, false).remove(KEY_LAST_COUNTER).apply()
        return Tasks.forResult(null)
    }

    fun readData(request: LocalDataReadRequest): Task<LocalDataReadResponse> {
        val deltas = deltas()
        val buckets = (request.startMillis until request.endMillis step request.bucketMillis).map { from ->
            val to = minOf(from + request.bucketMillis, request.endMillis)
            val steps = deltas.filter { (at, _) -> at in from until to }.sumOf { it.second }
            LocalBucket(listOf(LocalDataSet(request.type, listOf(LocalDataPoint(from, to, steps.toInt())))))
        }
        return Tasks.forResult(LocalDataReadResponse(buckets))
    }

    private fun listen() {
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) ?: return
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    /** The counter is cumulative since boot; a lower value means a reboot, so it counts from 0. */
    @Synchronized
    private fun record(counter: Long, now: Long) {
        val last = prefs.getLong(KEY_LAST_COUNTER, -1L)
        val steps = if (last < 0) 0L else if (counter >= last) counter - last else counter
        val kept = deltas().filter { it.first >= now - RETENTION_MILLIS }
        val all = if (steps > 0) kept + (now to steps) else kept
        prefs.edit()
            .putLong(KEY_LAST_COUNTER, counter)
            .putString(KEY_DELTAS, all.joinToString(";") { "${it.first}:${it.second}" })
            .apply()
    }

    private fun deltas(): List<Pair<Long, Long>> =
        prefs.getString(KEY_DELTAS, "").orEmpty().split(";").filter { it.isNotEmpty() }.map {
            val (at, steps) = it.split(":")
            at.toLong() to steps.toLong()
        }

    private companion object {
        const val KEY_SUBSCRIBED = "subscribed"
        const val KEY_LAST_COUNTER = "last_counter"
        const val KEY_DELTAS = "deltas"
        const val RETENTION_MILLIS = 10L * 24 * 60 * 60 * 1000
    }
}
