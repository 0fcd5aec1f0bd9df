/*
 * Reads and writes body-weight records in Health Connect for the app, checking SDK availability
 * and granted permissions before each operation. Each public call gets a fresh client through
 * clientOrNull and then checks the relevant permission, which also records the result in the
 * diagnostics store. Any exception is turned into a null or false result plus a diagnostics entry.
 * Reads page through every weight record in a date range and collapse them into one averaged
 * sample per local day. Writes and deletes address a manual entry by a client record id derived
 * from its date, so both operations target the same record for a given day.
 */
package dev.garvano.steptracker.data.healthconnect

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Mass
import dev.garvano.steptracker.data.diagnostics.DiagnosticKind
import dev.garvano.steptracker.data.diagnostics.DiagnosticsStore
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

class HealthConnectWeightDataSource(context: Context) {
    /**
     * Keeping the application context rather than the passed one keeps this instance from holding
     * on to an activity.
     */
    private val appContext = context.applicationContext
    private val diagnostics = DiagnosticsStore.get(appContext)

    fun isAvailable(): Boolean =
        HealthConnectClient.getSdkStatus(appContext) == HealthConnectClient.SDK_AVAILABLE

    /**
     * SDK status is re-checked on every call, so callers see null as "Health Connect unavailable"
     * rather than getting a client that cannot work.
     */
    private fun clientOrNull(): HealthConnectClient? = if (isAvailable()) HealthConnectClient.getOrCreate(appContext) else null

    fun isHistoryReadFeatureAvailable(): Boolean {
        val client = clientOrNull() ?: return false
        // Feature 4 is the health data history read feature; status 2 means available.
        return runCatching {
            client.features.getFeatureStatus(4) == 2
        }.getOrDefault(false)
    }

    suspend fun hasReadPermission(): Boolean = hasPermission(readWeightPermission, "read_weight")

    suspend fun hasWritePermission(): Boolean = hasPermission(writeWeightPermission, "write_weight")

    suspend fun hasHistoryReadPermission(): Boolean {
        // Without the feature this reports false even if the permission string happens to be
        // granted.
        if (!isHistoryReadFeatureAvailable()) return false
        return hasPermission(readHistoryPermission, "read_history")
    }

    private suspend fun hasPermission(permission: String, tag: String): Boolean {
        val client = clientOrNull() ?: return false
        return try {
            val granted = client.permissionController.getGrantedPermissions().contains(permission)
            // The tag forms both the change key and the message, so each permission is tracked
            // separately.
            diagnostics.logIfChanged(
                DiagnosticKind.Permission,
                "health_connect_$tag",
                "health_connect_$tag granted=$granted",
            )
            granted
        } catch (e: Exception) {
            diagnostics.log(DiagnosticKind.Error, "health_connect_weight_permission_failed permission=$tag type=${e.javaClass.simpleName}")
            false
        }
    }

    suspend fun dailyWeights(
        startDate: LocalDate,
        endDateExclusive: LocalDate,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): List<HealthWeightSample>? {
        // An empty or reversed range yields an empty list, not null. Null is reserved for no
        // client, no read permission or a failed read.
        if (!startDate.isBefore(endDateExclusive)) return emptyList()
        val client = clientOrNull() ?: return null
        if (!hasReadPermission()) return null
        // Day boundaries are midnights in zoneId, and the end instant is the start of the
        // exclusive date, so records on that date are excluded.
        val startTime = startDate.atStartOfDay(zoneId).toInstant()
        val endTime = endDateExclusive.atStartOfDay(zoneId).toInstant()
        val records = mutableListOf<WeightRecord>()
        var pageToken: String? = null
        try {
            // This requests pages of up to 5000 records until the token is null or empty. A
            // failure on any page discards the pages already read and returns null.
            do {
                val response = client.readRecords(
                    ReadRecordsRequest(
                        recordType = WeightRecord::class,
                        timeRangeFilter = TimeRangeFilter.between(startTime, endTime),
                        dataOriginFilter = emptySet(),
                        ascendingOrder = true,
                        pageSize = 5000,
                        pageToken = pageToken,
                    ),
                )
                records += response.records
                pageToken = response.pageToken
            } while (!pageToken.isNullOrEmpty())
        } catch (e: Exception) {
            diagnostics.log(DiagnosticKind.Error, "health_connect_weight_read_failed type=${e.javaClass.simpleName}")
            return null
        }
        // Records are grouped by their local date in zoneId, and the finite, positive kilogram
        // values are averaged. For example, 70.0 and 71.0 on one day give 70.5, while a day whose
        // only reading is 0.0 produces no sample.
        return records
            .groupBy { it.time.atZone(zoneId).toLocalDate() }
            .mapNotNull { (date, value) ->
                val average = value
                    .map { it.weight.inKilograms }
                    .filter { it.isFinite() && it > 0.0 }
                    .takeIf { it.isNotEmpty() }
                    ?.average()
                    ?: return@mapNotNull null
                HealthWeightSample(date = date, kg = average)
            }
            .sortedBy { it.date }
            .also {
                // The raw record count and the day count are logged together, showing how many
                // readings were merged.
                diagnostics.log(
                    DiagnosticKind.HealthConnect,
                    "read_weights start=$startDate end=$endDateExclusive records=${records.size} days=${it.size}",
                )
            }
    }

    suspend fun writeManualWeight(
        date: LocalDate,
        kg: Double,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        // NaN, infinite, zero and negative weights are rejected before any Health Connect call.
        if (!kg.isFinite() || kg <= 0.0) return false
        val client = clientOrNull() ?: return false
        if (!hasWritePermission()) return false
        // An entry for today is stamped with the current time, and any other date is stamped at
        // noon in zoneId.
        val recordedAt = ZonedDateTime.now(zoneId).let { now ->
            if (date == now.toLocalDate()) now else date.atTime(LocalTime.NOON).atZone(zoneId)
        }
        // The current milliseconds become the record version, so a later write for the same date
        // carries a higher version than an earlier one.
        val modifiedTime = System.currentTimeMillis()
        return try {
            client.insertRecords(
                listOf(
                    WeightRecord(
                        time = recordedAt.toInstant(),
                        zoneOffset = recordedAt.offset,
                        weight = Mass.kilograms(kg),
                        metadata = Metadata.manualEntry(
                            clientRecordId = clientRecordId(date),
                            clientRecordVersion = modifiedTime,
                        ),
                    ),
                ),
            )
            diagnostics.log(DiagnosticKind.HealthConnect, "write_weight date=$date success=true")
            true
        } catch (e: Exception) {
            diagnostics.log(DiagnosticKind.Error, "health_connect_weight_write_failed date=$date type=${e.javaClass.simpleName}")
            false
        }
    }

    suspend fun deleteManualWeight(date: LocalDate): Boolean {
        val client = clientOrNull() ?: return false
        if (!hasWritePermission()) return false
        return try {
            // Deletion goes by client record id only, so it reaches just the record written by
            // writeManualWeight for this date.
            client.deleteRecords(
                recordType = WeightRecord::class,
                recordIdsList = emptyList(),
                clientRecordIdsList = listOf(clientRecordId(date)),
            )
            diagnostics.log(DiagnosticKind.HealthConnect, "delete_weight date=$date success=true")
            true
        } catch (e: Exception) {
            // Failures here are logged as warnings rather than errors, and the method reports
            // false.
            diagnostics.log(DiagnosticKind.Warning, "health_connect_weight_delete_skipped date=$date type=${e.javaClass.simpleName}")
            false
        }
    }

    companion object {
        val readWeightPermission: String = HealthPermission.getReadPermission(WeightRecord::class)
        val writeWeightPermission: String = HealthPermission.getWritePermission(WeightRecord::class)
        const val readHistoryPermission = "android.permission.health.READ_HEALTH_DATA_HISTORY"
        /**
         * The id is built from the epoch day, so epoch day 19000 always maps to the same id,
         * ending in "-19000".
         */
        fun clientRecordId(date: LocalDate): String = "mainichi-walk-weight-${date.toEpochDay()}"
    }
}
