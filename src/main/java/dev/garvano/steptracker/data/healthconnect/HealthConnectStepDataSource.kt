package dev.garvano.steptracker.data.healthconnect

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import dev.garvano.steptracker.core.steps.DailySteps
import dev.garvano.steptracker.core.steps.HourlySteps
import dev.garvano.steptracker.core.steps.StepRecordStart
import dev.garvano.steptracker.data.diagnostics.DiagnosticKind
import dev.garvano.steptracker.data.diagnostics.DiagnosticsStore
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Reads step totals through Health Connect. Step reads require only the
 * read-steps permission.
 */
class HealthConnectStepDataSource(context: Context) {
    // Application context, so the data source never holds on to an Activity.
    private val appContext = context.applicationContext
    private val diagnostics = DiagnosticsStore.get(appContext)

    /**
     * Every status other than the two matched below, including SDK_UNAVAILABLE, maps to
     * Unavailable.
     */
    fun availability(): HealthConnectAvailability = when (
        HealthConnectClient.getSdkStatus(appContext)
    ) {
        HealthConnectClient.SDK_AVAILABLE ->
            HealthConnectAvailability.Available

        HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED ->
            HealthConnectAvailability.ProviderUpdateRequired

        else -> HealthConnectAvailability.Unavailable
    }

    /**
     * Availability is re-queried on every call, so a client is created only while the provider is
     * available.
     */
    private fun clientOrNull(): HealthConnectClient? =
        if (availability() == HealthConnectAvailability.Available) {
            HealthConnectClient.getOrCreate(appContext)
        } else {
            null
        }

    fun isHistoryReadFeatureAvailable(): Boolean {
        val client = clientOrNull() ?: return false
        return runCatching {
            // Any failure while checking feature status is reported as unavailable.
            client.features.getFeatureStatus(
                HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_HISTORY
            ) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
        }.getOrDefault(false)
    }

    fun isBackgroundReadFeatureAvailable(): Boolean {
        val client = clientOrNull() ?: return false
        return runCatching {
            client.features.getFeatureStatus(
                HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND
            ) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
        }.getOrDefault(false)
    }

    suspend fun hasBackgroundReadPermission(): Boolean {
        val client = clientOrNull() ?: return false
        // When the feature is missing, the method returns false without querying granted
        // permissions.
        if (!isBackgroundReadFeatureAvailable()) {
            return false
        }
        return hasPermission(
            client = client,
            permission = readBackgroundPermission,
            diagnosticName = "health_connect_read_background"
        )
    }

    suspend fun hasReadStepsPermission(): Boolean {
        val client = clientOrNull() ?: return false
        return hasPermission(
            client = client,
            permission = readStepsPermission,
            diagnosticName = "health_connect_read_steps"
        )
    }

    suspend fun hasHistoryReadPermission(): Boolean {
        val client = clientOrNull() ?: return false
        // When the feature is missing, the method returns false without querying granted
        // permissions.
        if (!isHistoryReadFeatureAvailable()) {
            return false
        }
        return hasPermission(
            client = client,
            permission = readHistoryPermission,
            diagnosticName = "health_connect_read_history"
        )
    }

    private suspend fun hasPermission(
        client: HealthConnectClient,
        permission: String,
        diagnosticName: String
    ): Boolean = try {
        val granted = permission in client.permissionController.getGrantedPermissions()
        diagnostics.logIfChanged(
            DiagnosticKind.Permission,
            diagnosticName,
            "$diagnosticName granted=$granted"
        )
        granted
    } catch (exception: Exception) {
        diagnostics.log(
            DiagnosticKind.Error,
            "health_connect_permission_check_failed " +
                "permission=$diagnosticName type=${exception.javaClass.simpleName}"
        )
        false
    }

    /**
     * Total step count for [start, end). Returns null unless a total was
     * actually read. Prefer [readTotalSteps] when the caller must distinguish
     * "no records" from "read failed".
     */
    suspend fun totalSteps(start: Instant, end: Instant): Long? =
        (readTotalSteps(start, end) as? StepsTotalRead.Value)?.steps

    suspend fun readTotalSteps(start: Instant, end: Instant): StepsTotalRead {
        // An empty or inverted range is a real zero. It is returned before any availability or
        // permission check, and nothing is logged.
        if (!start.isBefore(end)) {
            return StepsTotalRead.Value(0)
        }
        val client = clientOrNull() ?: run {
            diagnostics.log(
                DiagnosticKind.HealthConnect,
                "read_skipped availability=${availability()}"
            )
            return StepsTotalRead.NotReadable
        }
        if (!hasReadStepsPermission()) {
            diagnostics.log(DiagnosticKind.HealthConnect, "read_skipped permission=false")
            return StepsTotalRead.NotReadable
        }
        return try {
            val response = client.aggregate(
                AggregateRequest(
                    metrics = setOf(StepsRecord.COUNT_TOTAL),
                    timeRangeFilter = TimeRangeFilter.between(start, end)
                )
            )
            val result = response[StepsRecord.COUNT_TOTAL]
            diagnostics.log(
                DiagnosticKind.HealthConnect,
                "read_steps start=$start end=$end result=${result ?: "none"}"
            )
            // A null aggregate after a successful call means no records in range, which is kept
            // distinct from Failed and NotReadable.
            if (result == null) {
                // Connected fine, nothing recorded in this range. Not a read failure.
                StepsTotalRead.NoRecords
            } else {
                // Sorted package names of the apps that contributed to this total.
                StepsTotalRead.Value(
                    steps = result,
                    origins = response.dataOrigins.map { it.packageName }.toSortedSet()
                )
            }
        } catch (exception: Exception) {
            diagnostics.log(
                DiagnosticKind.Error,
                "health_connect_read_failed type=${exception.javaClass.simpleName}"
            )
            // Not readable right now -- caller must not treat this as zero steps.
            StepsTotalRead.Failed
        }
    }

    /**
     * The earliest date that may be zero-filled: days with no records at or
     * after this date count as genuine zero-step days, earlier days are
     * unknown and come back as null. Unbounded with the history permission,
     * otherwise the recent readable window.
     */
    private suspend fun earliestZeroFillDate(today: LocalDate): LocalDate =
        when {
            // LocalDate.MIN means no past day falls before the bound, so every day up to today is
            // zero-filled.
            hasHistoryReadPermission() -> LocalDate.MIN
            else -> today.minusDays(RECENT_READABLE_DAYS - 1)
        }

    /**
     * Steps per hour for [day]. Null means "not readable right now". Otherwise
     * always a full 24 entries, 0..23: future hours of today come back null, as
     * do hours of a day outside the readable window; everything else --
     * including genuine zero-step hours -- comes back non-null.
     */
    suspend fun hourlySteps(
        day: LocalDate,
        zoneId: ZoneId = ZoneId.systemDefault()
    ): List<HourlySteps>? {
        val client = clientOrNull() ?: return null
        if (!hasReadStepsPermission()) {
            return null
        }
        val dayStart = day.atStartOfDay(zoneId).toInstant()
        val dayEnd = day.plusDays(1).atStartOfDay(zoneId).toInstant()
        return try {
            // The slices are fixed one-hour Durations over instants, so a day with a clock change
            // yields 23 or 25 buckets, not always 24.
            val buckets = client.aggregateGroupByDuration(
                AggregateGroupByDurationRequest(
                    metrics = setOf(StepsRecord.COUNT_TOTAL),
                    timeRangeFilter = TimeRangeFilter.between(dayStart, dayEnd),
                    timeRangeSlicer = Duration.ofHours(1)
                )
            )
            val stepsByHour = mutableMapOf<Int, Long>()
            for (bucket in buckets) {
                val count = bucket.result[StepsRecord.COUNT_TOTAL] ?: continue
                val hour = bucket.startTime.atZone(zoneId).hour
                // On the day clocks fall back, two hourly buckets start at the same local hour, so
                // their counts are added rather than the second overwriting the first. On the day
                // clocks spring forward, the skipped local hour gets no bucket at all.
                stepsByHour[hour] = (stepsByHour[hour] ?: 0L) + count
            }
            // Read after the aggregate returns, so the current hour reflects the moment the result
            // is built.
            val now = ZonedDateTime.now(zoneId)
            val today = now.toLocalDate()
            val earliestZeroFillDate = earliestZeroFillDate(today)
            // True only for days from the zero-fill bound through today. Any day after today gives
            // all-null hours unless records exist.
            val dayIsReadable = !day.isBefore(earliestZeroFillDate) && !day.isAfter(today)
            // Past days use 23, so all 24 hours may become zero. Future days are excluded by
            // dayIsReadable, so none of their hours do.
            val currentHour = if (day == today) now.hour else 23

            val result = (0..23).map { hour ->
                val steps = when {
                    // Clamps into Int range, so 3_000_000_000 becomes 2_147_483_647 and any
                    // negative becomes 0.
                    stepsByHour[hour] != null -> stepsByHour[hour]!!.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
                    // No records at all for this hour: a genuine zero only
                    // counts once the hour has actually been reached and the
                    // day is readable at all -- never future hours, and
                    // never a day outside the readable window.
                    dayIsReadable && hour <= currentHour -> 0
                    else -> null
                }
                HourlySteps(hour = hour, steps = steps)
            }
            diagnostics.log(
                DiagnosticKind.HealthConnect,
                "read_hourly day=$day buckets=${buckets.size} " +
                    "available=${result.count { it.steps != null }}"
            )
            result
        } catch (exception: Exception) {
            diagnostics.log(
                DiagnosticKind.Error,
                "health_connect_read_hourly_failed " +
                    "day=$day type=${exception.javaClass.simpleName}"
            )
            null
        }
    }

    /**
     * Step totals per local day for the half-open range [startDate, endDateExclusive).
     *
     * Days with records carry their real count; days inside the readable window
     * with no records are zero-filled (a genuine zero-step day); days before the
     * readable window or after today are null (unknown, not zero).
     */
    suspend fun dailySteps(startDate: LocalDate, endDateExclusive: LocalDate): List<DailySteps>? =
        readDailySteps(startDate, endDateExclusive)?.days

    suspend fun readDailySteps(startDate: LocalDate, endDateExclusive: LocalDate): DailyStepsRead? {
        // An empty range returns an empty read, not null, so it is never mistaken for a failure.
        if (!startDate.isBefore(endDateExclusive)) {
            return DailyStepsRead(emptyList(), emptySet())
        }
        val client = clientOrNull() ?: return null
        if (!hasReadStepsPermission()) {
            return null
        }
        return try {
            // The filter uses local date-times, so each Period.ofDays(1) bucket is one calendar
            // day even when that day is 23 or 25 hours long. Its start date is used directly as
            // the map key below.
            val buckets = client.aggregateGroupByPeriod(
                AggregateGroupByPeriodRequest(
                    metrics = setOf(StepsRecord.COUNT_TOTAL),
                    timeRangeFilter = TimeRangeFilter.between(
                        startDate.atStartOfDay(),
                        endDateExclusive.atStartOfDay()
                    ),
                    timeRangeSlicer = Period.ofDays(1)
                )
            )
            // Buckets without a count are dropped, so the key set holds only dates with records.
            val stepsByDate = buckets
                .mapNotNull { bucket ->
                    bucket.result[StepsRecord.COUNT_TOTAL]?.let { bucket.startTime.toLocalDate() to it }
                }
                .toMap()
            // Uses the system default zone, the same zone the local date-time filter above is read
            // in. This method takes no zoneId.
            val today = LocalDate.now()
            val earliestZeroFillDate = earliestZeroFillDate(today)
            val result = generateSequence(startDate) { it.plusDays(1) }
                .takeWhile { it.isBefore(endDateExclusive) }
                .map { date ->
                    val steps = when {
                        // Same clamp as the hourly read: anything above Int.MAX_VALUE is capped,
                        // and negatives become 0.
                        stepsByDate[date] != null -> stepsByDate[date]!!.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
                        // A recorded count wins over this check, so a date outside the window that
                        // has records still shows its count.
                        date.isBefore(earliestZeroFillDate) || date.isAfter(today) -> null
                        else -> 0
                    }
                    DailySteps(date = date, steps = steps)
                }
                .toList()
            diagnostics.log(
                DiagnosticKind.HealthConnect,
                "read_daily start=$startDate end=$endDateExclusive buckets=${buckets.size} " +
                    "available=${result.count { it.steps != null }}"
            )
            // Every date that actually had step records.
            DailyStepsRead(days = result, recordedDates = stepsByDate.keys)
        } catch (exception: Exception) {
            diagnostics.log(
                DiagnosticKind.Error,
                "health_connect_read_daily_failed " +
                    "start=$startDate end=$endDateExclusive " +
                    "type=${exception.javaClass.simpleName}"
            )
            // Failed means "leave whatever the caller already shows alone",
            // never blank it.
            null
        }
    }

    /**
     * The activity permissions the user has granted (distance, active calories,
     * floors). Step reads work with read-steps alone.
     */
    suspend fun grantedActivityPermissions(): Set<String> {
        val client = clientOrNull() ?: return emptySet()
        return try {
            // Other granted permissions, including read-steps, are dropped. Only the three
            // activity permissions can come back.
            client.permissionController.getGrantedPermissions()
                .intersect(activityPermissions)
        } catch (exception: Exception) {
            diagnostics.log(
                DiagnosticKind.Error,
                "health_connect_permission_check_failed " +
                    "permission=activity type=${exception.javaClass.simpleName}"
            )
            emptySet()
        }
    }

    /**
     * Activity reading for [start, end) — distance, active calories and
     * floors, each only for a permission the user granted. Best-effort and
     * read-only: a null return means "couldn't read this right now", never
     * "zero", so callers must never map a failure to zero.
     */
    suspend fun readActivity(start: Instant, end: Instant): ActivityReading? {
        val client = clientOrNull() ?: return null
        val granted = grantedActivityPermissions()
        // Nothing granted gives an all-null reading rather than null, so "no permission" stays
        // distinct from "read failed".
        if (granted.isEmpty()) return ActivityReading(null, null, null)
        // Only metrics for granted permissions are requested.
        val metrics = buildSet {
            if (readDistancePermission in granted) add(DistanceRecord.DISTANCE_TOTAL)
            if (readActiveCaloriesPermission in granted) {
                add(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)
            }
            if (readFloorsPermission in granted) {
                add(FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL)
            }
        }
        return try {
            val response = client.aggregate(
                AggregateRequest(
                    metrics = metrics,
                    timeRangeFilter = TimeRangeFilter.between(start, end)
                )
            )
            val reading = ActivityReading(
                distanceMeters = if (readDistancePermission in granted) {
                    // Granted but no data is 0.0. Not granted is null. The other two metrics
                    // follow the same rule.
                    response[DistanceRecord.DISTANCE_TOTAL]?.inMeters ?: 0.0
                } else {
                    null
                },
                activeEnergyKcal = if (readActiveCaloriesPermission in granted) {
                    response[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]
                        ?.inKilocalories ?: 0.0
                } else {
                    null
                },
                floors = if (readFloorsPermission in granted) {
                    response[FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL] ?: 0.0
                } else {
                    null
                }
            )
            diagnostics.log(
                DiagnosticKind.HealthConnect,
                "read_activity distance=${reading.distanceMeters?.let { it > 0 }} " +
                    "energy=${reading.activeEnergyKcal?.let { it > 0 }} " +
                    "floors=${reading.floors?.let { it > 0 }}"
            )
            reading
        } catch (exception: Exception) {
            diagnostics.log(
                DiagnosticKind.Error,
                "health_connect_read_activity_failed " +
                    "type=${exception.javaClass.simpleName}"
            )
            null
        }
    }

    /**
     * The all-time total from the earliest readable day through [now]: either the
     * full history window (when that optional permission is granted) or the
     * standard read permission's recent window.
     *
     * [readFrom] reports that concrete window instead of claiming the user's full
     * recorded history.
     * Null when Health Connect isn't readable right now; a genuine "no records"
     * comes back as zero steps, not null.
     */
    suspend fun allTimeSteps(
        now: Instant,
        zoneId: ZoneId = ZoneId.systemDefault()
    ): AllTimeSteps? {
        val client = clientOrNull() ?: return null
        if (!hasReadStepsPermission()) {
            return null
        }
        val today = now.atZone(zoneId).toLocalDate()
        val readFrom = readableStartDate(today)
        val since = readFrom.atStartOfDay(zoneId).toInstant()

        // readTotalSteps repeats the availability and permission checks made above.
        val read = readTotalSteps(since, now)
        val total = when (read) {
            is StepsTotalRead.Value -> read.steps
            StepsTotalRead.NoRecords -> 0L
            // Failed or unreadable right now. Report it as unknown rather than as a
            // zero-step history, so the summary shows a dash, not a false total.
            else -> return null
        }

        // The full contributing-origin set for this window.
        val origins = (read as? StepsTotalRead.Value)?.origins?.toList().orEmpty()

        // The first Health Connect sample date, reported independently of the
        // readable window. Best-effort; never blocks the total.
        val healthConnectSince = try {
            firstRecordDate(client, since, now, zoneId)
        } catch (exception: Exception) {
            diagnostics.log(
                DiagnosticKind.Error,
                "health_connect_read_first_step_failed type=${exception.javaClass.simpleName}"
            )
            null
        }
        diagnostics.log(
            DiagnosticKind.HealthConnect,
            "read_all_time since=$healthConnectSince total=$total " +
                "from=$readFrom origins=${origins.joinToString(",").ifEmpty { "none" }}"
        )
        return AllTimeSteps(
            steps = total,
            since = healthConnectSince,
            origins = origins,
            readFrom = readFrom
        )
    }

    /**
     * When Health Connect's step history starts within the readable window.
     * Reads the earliest step record, so a user with older data inside the window
     * sees the date of that record rather than the window edge, and a brand-new
     * user sees that no steps are recorded yet. Best-effort: Unknown when Health
     * Connect isn't readable.
     */
    suspend fun firstStepRecord(
        now: Instant,
        zoneId: ZoneId = ZoneId.systemDefault()
    ): StepRecordStart {
        val client = clientOrNull() ?: return StepRecordStart.Unknown
        if (!hasReadStepsPermission()) {
            return StepRecordStart.Unknown
        }
        val today = now.atZone(zoneId).toLocalDate()
        // Uses the same window as allTimeSteps, so both report a first-record date from the same
        // range.
        val since = readableStartDate(today).atStartOfDay(zoneId).toInstant()
        return try {
            val first = firstRecordDate(client, since, now, zoneId)
            if (first != null) StepRecordStart.Since(first) else StepRecordStart.NoRecords
        } catch (exception: Exception) {
            diagnostics.log(
                DiagnosticKind.Error,
                "health_connect_read_first_step_failed type=${exception.javaClass.simpleName}"
            )
            StepRecordStart.Unknown
        }
    }

    private suspend fun readableStartDate(today: LocalDate): LocalDate =
        when {
            // Even with the history permission the window is capped at ALL_TIME_YEARS back, unlike
            // earliestZeroFillDate, which is unbounded. With only the recent window, 30 - 1 = 29
            // days back gives 30 days including today.
            hasHistoryReadPermission() -> today.minusYears(ALL_TIME_YEARS)
            else -> today.minusDays(RECENT_READABLE_DAYS - 1)
        }

    /**
     * The date of the earliest step record in [since, now].
     */
    private suspend fun firstRecordDate(
        client: HealthConnectClient,
        since: Instant,
        now: Instant,
        zoneId: ZoneId
    ): LocalDate? {
        // Ascending order with a page size of 1 fetches only the earliest record in the window.
        val those = client.readRecords(
            ReadRecordsRequest(
                recordType = StepsRecord::class,
                timeRangeFilter = TimeRangeFilter.between(since, now),
                ascendingOrder = true,
                pageSize = 1
            )
        )
        // Null when the window holds no step records. The date is taken from the record's start
        // time in zoneId.
        return those.records.firstOrNull()?.startTime?.atZone(zoneId)?.toLocalDate()
    }

    /**
     * healthConnectSince defaults to since when not given. savedDays is never set by this class.
     */
    data class AllTimeSteps(
        val steps: Long,
        val since: LocalDate?,
        /** Contributing data-origin packages, sorted; empty when unknown. */
        val origins: List<String> = emptyList(),
        val readFrom: LocalDate? = null,
        /**
         * The first Health Connect sample date, reported independently of the
         * readable window. Null when none was read or it was unknown.
         */
        val healthConnectSince: LocalDate? = since,
        /** Number of days with saved history; 0 by default. */
        val savedDays: Int = 0
    )

    data class DailyStepsRead(
        val days: List<DailySteps>,
        /** Every date that actually had step records. */
        val recordedDates: Set<LocalDate>
    )

    /**
     * Each field is null when its permission isn't granted, and 0.0 when it is granted but nothing
     * was recorded.
     */
    data class ActivityReading(
        val distanceMeters: Double?,
        val activeEnergyKcal: Double?,
        val floors: Double?
    )

    companion object {
        val readStepsPermission: String =
            HealthPermission.getReadPermission(StepsRecord::class)

        val readDistancePermission: String =
            HealthPermission.getReadPermission(DistanceRecord::class)
        val readActiveCaloriesPermission: String =
            HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class)
        val readFloorsPermission: String =
            HealthPermission.getReadPermission(FloorsClimbedRecord::class)

        val activityPermissions: Set<String> = setOf(
            readDistancePermission,
            readActiveCaloriesPermission,
            readFloorsPermission
        )

        const val readHistoryPermission = "android.permission.health.READ_HEALTH_DATA_HISTORY"
        const val readBackgroundPermission =
            "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"
        /**
         * Counts today, so the window covers today and the 29 days before it.
         */
        const val RECENT_READABLE_DAYS = 30L
        const val ALL_TIME_YEARS = 10L
    }
}
