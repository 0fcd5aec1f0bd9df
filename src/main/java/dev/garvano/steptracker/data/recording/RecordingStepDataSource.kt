/*
 * Wraps the Play services local recording client to subscribe to, unsubscribe from and read
 * step-count deltas, logging each outcome to the diagnostics store. Each suspend method first
 * checks Play services against a minimum version, then the activity-recognition permission, and
 * only then touches the lazily created client. Failures are caught and logged rather than thrown:
 * ensureSubscribed returns false, unsubscribe returns quietly and stepsBetween returns null. Reads
 * aggregate the requested range into time buckets and sum the step field across every returned
 * data point.
 */
package dev.garvano.steptracker.data.recording

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.fitness.FitnessLocal
import com.google.android.gms.fitness.LocalRecordingClient
import com.google.android.gms.fitness.data.LocalDataType
import com.google.android.gms.fitness.data.LocalField
import com.google.android.gms.fitness.request.LocalDataReadRequest
import dev.garvano.steptracker.data.awaitCompletion
import dev.garvano.steptracker.data.awaitValue
import dev.garvano.steptracker.data.diagnostics.DiagnosticKind
import dev.garvano.steptracker.data.diagnostics.DiagnosticsStore
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * Keeps only the application context, so an instance does not hold on to the Activity or Service
 * that created it.
 */
class RecordingStepDataSource(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Built on first access, which in every method comes after the availability and permission
     * checks, so no client is created when Play services is missing or too old.
     */
    private val client: LocalRecordingClient by lazy {
        FitnessLocal.getLocalRecordingClient(appContext)
    }
    private val diagnostics = DiagnosticsStore.get(appContext)

    /**
     * Any result code other than success or update-required maps to Unavailable.
     */
    fun availability(): RecordingAvailability {
        return when (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext, MINIMUM_PLAY_SERVICES_VERSION)) {
            ConnectionResult.SUCCESS -> RecordingAvailability.Available
            ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> RecordingAvailability.PlayServicesUpdateRequired
            else -> RecordingAvailability.Unavailable
        }
    }

    /**
     * Returns true only once the subscription task completes; each skip or failure is logged and
     * reported as false instead of thrown.
     */
    suspend fun ensureSubscribed(): Boolean {
        val availability = availability()
        if (availability != RecordingAvailability.Available) {
            diagnostics.log(DiagnosticKind.Recording, "subscribe_skipped availability=${availability.name}")
            return false
        }
        if (!hasActivityRecognitionPermission()) {
            diagnostics.log(DiagnosticKind.Recording, "subscribe_skipped permission=false")
            return false
        }

        return try {
            client.subscribe(LocalDataType.TYPE_STEP_COUNT_DELTA).awaitCompletion()
            diagnostics.log(DiagnosticKind.Recording, "subscribe_success")
            true
        } catch (error: SecurityException) {
            diagnostics.log(DiagnosticKind.Error, "recording_subscribe_failed type=${error.javaClass.simpleName}")
            false
        } catch (error: Exception) {
            diagnostics.log(DiagnosticKind.Error, "recording_subscribe_failed type=${error.javaClass.simpleName}")
            false
        }
    }

    /**
     * Uses the same guards as ensureSubscribed but returns nothing; a SecurityException is logged
     * as a warning and any other error as an error.
     */
    suspend fun unsubscribe() {
        val availability = availability()
        if (availability != RecordingAvailability.Available) {
            diagnostics.log(DiagnosticKind.Recording, "unsubscribe_skipped availability=${availability.name}")
            return
        }
        if (!hasActivityRecognitionPermission()) {
            diagnostics.log(DiagnosticKind.Recording, "unsubscribe_skipped permission=false")
            return
        }

        try {
            client.unsubscribe(LocalDataType.TYPE_STEP_COUNT_DELTA).awaitCompletion()
            diagnostics.log(DiagnosticKind.Recording, "unsubscribe_success")
        } catch (_: SecurityException) {
            diagnostics.log(DiagnosticKind.Warning, "recording_unsubscribe_security_exception")
        } catch (error: Exception) {
            diagnostics.log(DiagnosticKind.Error, "recording_unsubscribe_failed type=${error.javaClass.simpleName}")
        }
    }

    /**
     * Returns 0 for an empty or inverted range without calling Play services, and null whenever
     * steps cannot be read, so callers can tell zero steps from no data. Passing logEach as false
     * skips only the success log line.
     */
    suspend fun stepsBetween(start: Instant, end: Instant, logEach: Boolean = true): Long? {
        if (!start.isBefore(end)) return 0L
        val availability = availability()
        if (availability != RecordingAvailability.Available) {
            diagnostics.log(DiagnosticKind.Recording, "read_skipped availability=${availability.name}")
            return null
        }
        if (!hasActivityRecognitionPermission()) {
            diagnostics.log(DiagnosticKind.Recording, "read_skipped permission=false")
            return null
        }

        // A single bucket spanning the whole requested range.
        val bucketDuration = (end.toEpochMilli() - start.toEpochMilli())
            .coerceIn(1L, Int.MAX_VALUE.toLong())
            .toInt()
        // The bucket is the range length in milliseconds, clamped to at least 1 so a
        // sub-millisecond range still builds, and to Int.MAX_VALUE (about 24.8 days), beyond which
        // the range splits into several buckets that the sum below still totals. A one-hour range
        // gives one 3,600,000 ms bucket.
        val request = LocalDataReadRequest.Builder()
            .aggregate(LocalDataType.TYPE_STEP_COUNT_DELTA)
            .bucketByTime(bucketDuration, TimeUnit.MILLISECONDS)
            .setTimeRange(start.toEpochMilli(), end.toEpochMilli(), TimeUnit.MILLISECONDS)
            .build()

        // Any read failure ends the call with null after logging; a SecurityException is logged as
        // a warning rather than an error.
        val response = try {
            client.readData(request).awaitValue()
        } catch (_: SecurityException) {
            diagnostics.log(DiagnosticKind.Warning, "recording_read_security_exception")
            return null
        } catch (error: Exception) {
            diagnostics.log(DiagnosticKind.Error, "recording_read_failed type=${error.javaClass.simpleName}")
            return null
        }
        // Each value is widened to Long before summing, so totals across many buckets cannot
        // overflow an Int; no data points yields 0.
        val data = response.buckets
            .flatMap { it.dataSets }
            .flatMap { it.dataPoints }
            .sumOf { point -> point.getValue(LocalField.FIELD_STEPS).asInt().toLong() }
        if (logEach) diagnostics.log(DiagnosticKind.Recording, "read_steps start=$start end=$end result=$data")
        return data
    }

    /**
     * Below Android 10 activity recognition has no runtime grant, so the check passes there.
     */
    private fun hasActivityRecognitionPermission(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            appContext.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Passed as the minimum Play services version; older installs report
     * PlayServicesUpdateRequired.
     */
    private companion object {
        const val MINIMUM_PLAY_SERVICES_VERSION = 241_500_000
    }
}
