/*
 * Stand-in for the Health Connect service (the system's health data store, a host) in Robolectric
 * runs. The real HealthConnectManager calls it as the `healthconnect` binder service; it holds the
 * records in memory and answers the calls the app makes through connect-client: insert, read (with
 * paging), delete by id and client id, aggregate and aggregate grouped by duration or period. Read
 * and write permissions, the history and background ones included, are the ones Robolectric's
 * package manager holds as granted. Without READ_HEALTH_DATA_HISTORY, reads see only records from
 * the last 30 days (Health Connect counts them from the first grant; here, from now).
 */
package dev.garvano.steptracker.host

import android.content.AttributionSource
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthPermissions
import android.health.connect.TimeRangeFilterHelper
import android.health.connect.aidl.AggregateDataRequestParcel
import android.health.connect.aidl.AggregateDataResponseParcel
import android.health.connect.aidl.DeleteUsingFiltersRequestParcel
import android.health.connect.aidl.HealthConnectExceptionParcel
import android.health.connect.aidl.IAggregateRecordsResponseCallback
import android.health.connect.aidl.IEmptyResponseCallback
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.aidl.IInsertRecordsResponseCallback
import android.health.connect.aidl.IReadRecordsResponseCallback
import android.health.connect.aidl.InsertRecordsResponseParcel
import android.health.connect.aidl.ReadRecordsRequestParcel
import android.health.connect.aidl.ReadRecordsResponseParcel
import android.health.connect.aidl.RecordsParcel
import android.health.connect.datatypes.AggregationType
import android.health.connect.datatypes.units.Energy
import android.health.connect.datatypes.units.Length
import android.health.connect.datatypes.units.Mass
import android.health.connect.internal.datatypes.ActiveCaloriesBurnedRecordInternal
import android.health.connect.internal.datatypes.DistanceRecordInternal
import android.health.connect.internal.datatypes.FloorsClimbedRecordInternal
import android.health.connect.internal.datatypes.InstantRecordInternal
import android.health.connect.internal.datatypes.IntervalRecordInternal
import android.health.connect.internal.datatypes.RecordInternal
import android.health.connect.internal.datatypes.StepsRecordInternal
import android.health.connect.internal.datatypes.WeightRecordInternal
import android.health.connect.internal.datatypes.utils.AggregationTypeIdMapper
import android.health.connect.internal.datatypes.utils.RecordMapper
import android.health.connect.internal.datatypes.utils.RecordTypePermissionCategoryMapper
import android.os.UserHandle
import androidx.health.connect.client.impl.platform.records.toPlatformRecord
import androidx.health.connect.client.records.Record
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import java.time.ZoneOffset
import java.util.UUID

class HealthConnectService : IHealthConnectService.Default() {
    private val records = mutableListOf<RecordInternal<*>>()

    override fun getGrantedHealthPermissions(packageName: String?, user: UserHandle?): List<String> =
        granted(packageName).filter { it.startsWith("android.permission.health.") }

    /**
     * A record with the same client record id from the same app is replaced (keeping its id) unless
     * the stored one has a higher client record version.
     */
    @Synchronized
    override fun insertRecords(
        source: AttributionSource,
        parcel: RecordsParcel,
        callback: IInsertRecordsResponseCallback,
    ) = answer(callback::onError) {
        parcel.records.forEach { requirePermission(source, write = true, it.recordType) }
        val ids = parcel.records.map { store(it) }
        callback.onResult(InsertRecordsResponseParcel(ids))
    }

    /** Stores [records] as written by the app [packageName], the way other apps' data arrives. */
    @Synchronized
    fun insertAs(packageName: String, vararg records: Record) {
        records.forEach { store(it.toPlatformRecord().toRecordInternal().setPackageName(packageName)) }
    }

    /**
     * Records whose (start) time falls in the range, ordered by it. The page token carries the
     * offset of the next page and the order: offset * 2, plus 1 when descending.
     */
    @Synchronized
    override fun readRecords(
        source: AttributionSource,
        request: ReadRecordsRequestParcel,
        callback: IReadRecordsResponseCallback,
    ) = answer(callback::onError) {
        requirePermission(source, write = false, request.recordType)
        val descending = if (request.pageToken >= 0) request.pageToken % 2 == 1L else !request.isAscending
        val offset = if (request.pageToken >= 0) (request.pageToken / 2).toInt() else 0
        val local = request.usesLocalTimeFilter()
        val found = readable(source.packageName)
            .filter { it.recordType == request.recordType && it.span(local).first in request.startTime until request.endTime }
            .sortedBy { it.span(local).first }
            .let { if (descending) it.reversed() else it }
        val page = found.drop(offset).take(request.pageSize)
        val next = offset + page.size
        val token = if (next < found.size) next * 2L + (if (descending) 1 else 0) else -1L
        callback.onResult(ReadRecordsResponseParcel(RecordsParcel(page), token))
    }

    /** Deletes the caller's own records by id or client record id. */
    @Synchronized
    override fun deleteUsingFiltersForSelf(
        source: AttributionSource,
        request: DeleteUsingFiltersRequestParcel,
        callback: IEmptyResponseCallback,
    ) = answer(callback::onError) {
        val filters = request.recordIdFiltersParcel.recordIdFilters
        filters.forEach { requirePermission(source, write = true, RecordMapper.getInstance().getRecordType(it.recordType)) }
        records.removeAll { record ->
            record.packageName == source.packageName && filters.any { filter ->
                record.recordType == RecordMapper.getInstance().getRecordType(filter.recordType) &&
                    (filter.id?.let { it == record.uuid.toString() } ?: (filter.clientRecordId == record.clientRecordId))
            }
        }
        callback.onResult()
    }

    /**
     * One result per slice of the range (the whole range, or fixed durations, or calendar periods of
     * local time), each slice holding a value only for the metrics that have records in it. Interval
     * records count in proportion to their overlap with the slice.
     */
    @Synchronized
    override fun aggregateRecords(
        source: AttributionSource,
        request: AggregateDataRequestParcel,
        callback: IAggregateRecordsResponseCallback,
    ) = answer(callback::onError) {
        val types = request.aggregateIds.associateWith { AggregationTypeIdMapper.getInstance().getAggregationTypeFor(it) }
        types.values.flatMap { it.applicableRecordTypeIds }.forEach { requirePermission(source, write = false, it) }
        val visible = readable(source.packageName)
        val start = request.startTime
        val end = request.endTime
        val duration = request.duration
        val period = request.period
        val step: ((Long) -> Long)? = when {
            duration != null -> { from -> from + duration.toMillis() }
            period != null -> { from ->
                TimeRangeFilterHelper.getMillisOfLocalTime(TimeRangeFilterHelper.getLocalTimeFromMillis(from).plus(period))
            }

            else -> null
        }
        val slices = if (step == null) {
            listOf(start to end)
        } else {
            generateSequence(start, step).takeWhile { it < end }.map { it to minOf(step(it), end) }.toList()
        }
        val response = AggregateDataResponseParcel(
            slices.map { (from, to) ->
                AggregateRecordsResponse<Any>(
                    types.mapNotNull { (id, type) ->
                        aggregate(visible, type, from, to, request.useLocalTimeFilter())?.let { id to it }
                    }.toMap(),
                )
            },
        )
        duration?.let { response.setDuration(it, request.timeRangeFilter) }
        period?.let { response.setPeriod(it, request.timeRangeFilter) }
        callback.onResult(response)
    }

    private fun aggregate(
        records: List<RecordInternal<*>>,
        type: AggregationType<*>,
        from: Long,
        to: Long,
        local: Boolean,
    ): AggregateResult<*>? {
        // Each record in the slice with the share of it that falls there.
        val shares = records
            .filter { it.recordType in type.applicableRecordTypeIds }
            .sortedBy { it.span(local).first }
            .mapNotNull { record ->
                val (begin, finish) = record.span(local)
                val share = when {
                    finish > begin -> (minOf(finish, to) - maxOf(begin, from)).toDouble() / (finish - begin)
                    begin in from until to -> 1.0
                    else -> 0.0
                }
                if (share > 0.0) record to share else null
            }
        if (shares.isEmpty()) return null
        val values = shares.map { (record, _) -> record.value() }
        val value = when (type.aggregateOperationType) {
            AggregationType.SUM -> shares.sumOf { (record, share) -> record.value() * share }
            AggregationType.AVG -> values.average()
            AggregationType.MIN -> values.min()
            AggregationType.MAX -> values.max()
            else -> throw HealthConnectException(HealthConnectException.ERROR_UNSUPPORTED_OPERATION)
        }
        return when (type.aggregateResultClass) {
            Long::class.javaObjectType -> AggregateResult(Math.round(value))
            Length::class.java -> AggregateResult(Length.fromMeters(value))
            Energy::class.java -> AggregateResult(Energy.fromCalories(value))
            Mass::class.java -> AggregateResult(Mass.fromGrams(value))
            else -> AggregateResult(value)
        }
            .setZoneOffset(shares.first().first.zoneOffset())
            .setDataOrigins(shares.map { it.first.packageName }.distinct())
    }

    /** The records [packageName] may read: all with history access, else those of the last 30 days. */
    private fun readable(packageName: String?): List<RecordInternal<*>> {
        if (HealthPermissions.READ_HEALTH_DATA_HISTORY in granted(packageName)) return records
        val since = System.currentTimeMillis() - Duration.ofDays(30).toMillis()
        return records.filter { it.span(local = false).first >= since }
    }

    private fun store(record: RecordInternal<*>): String {
        val stored = record.clientRecordId?.let { id ->
            records.find {
                it.recordType == record.recordType && it.packageName == record.packageName && it.clientRecordId == id
            }
        }
        record.setUuid(stored?.uuid ?: UUID.randomUUID())
        record.setLastModifiedTime(System.currentTimeMillis())
        when {
            stored == null -> records += record
            record.clientRecordVersion >= stored.clientRecordVersion -> records[records.indexOf(stored)] = record
        }
        return record.uuid.toString()
    }

    /** Runs [block], answering a refused or unsupported call with the service's error. */
    private fun answer(onError: (HealthConnectExceptionParcel) -> Unit, block: () -> Unit) {
        try {
            block()
        } catch (exception: HealthConnectException) {
            onError(HealthConnectExceptionParcel(exception))
        }
    }

    private fun requirePermission(source: AttributionSource, write: Boolean, recordType: Int) {
        val category = RecordTypePermissionCategoryMapper.getHealthPermissionCategoryForRecordType(recordType)
        val permission = if (write) {
            HealthPermissions.getHealthWritePermission(category)
        } else {
            HealthPermissions.getHealthReadPermission(category)
        }
        if (permission !in granted(source.packageName)) {
            throw HealthConnectException(HealthConnectException.ERROR_SECURITY, "$permission not granted")
        }
    }

    private fun granted(packageName: String?): List<String> {
        val info = RuntimeEnvironment.getApplication().packageManager
            .getPackageInfo(packageName.orEmpty(), PackageManager.GET_PERMISSIONS)
        val flags = info.requestedPermissionsFlags ?: return emptyList()
        return info.requestedPermissions.orEmpty().filterIndexed { index, _ ->
            flags[index] and PackageInfo.REQUESTED_PERMISSION_GRANTED != 0
        }
    }

    /** Start and end in epoch millis, or in local time as millis at UTC when [local]. */
    private fun RecordInternal<*>.span(local: Boolean): Pair<Long, Long> = when (this) {
        is IntervalRecordInternal<*> -> if (local) {
            startTimeInMillis + startZoneOffsetInSeconds * 1000L to endTimeInMillis + endZoneOffsetInSeconds * 1000L
        } else {
            startTimeInMillis to endTimeInMillis
        }

        is InstantRecordInternal<*> -> (timeInMillis + if (local) zoneOffsetInSeconds * 1000L else 0L)
            .let { it to it }

        else -> throw HealthConnectException(HealthConnectException.ERROR_UNSUPPORTED_OPERATION)
    }

    private fun RecordInternal<*>.zoneOffset(): ZoneOffset = ZoneOffset.ofTotalSeconds(
        when (this) {
            is IntervalRecordInternal<*> -> startZoneOffsetInSeconds
            is InstantRecordInternal<*> -> zoneOffsetInSeconds
            else -> 0
        },
    )

    /** Steps, metres, calories, floors, grams. */
    private fun RecordInternal<*>.value(): Double = when (this) {
        is StepsRecordInternal -> count.toDouble()
        is DistanceRecordInternal -> distance
        is ActiveCaloriesBurnedRecordInternal -> energy
        is FloorsClimbedRecordInternal -> floors
        is WeightRecordInternal -> weight
        else -> throw HealthConnectException(HealthConnectException.ERROR_UNSUPPORTED_OPERATION)
    }
}
