/*
 * Computes today's and historical step counts by combining Health Connect reads, the recording
 * step source, the hardware step counter sensor, a persisted fast-mode session and an archive of
 * saved day totals. In fast mode, beginFastMode stores a session holding a base count for the day.
 * The first sensor event pins a raw counter baseline, and later events add the raw counter's
 * growth to that base. A counter drop triggers a rebase. Leaving fast mode or reaching a new day
 * writes the session's total into the archive. History reads merge that archive with Health
 * Connect. Fast-mode session writes go through a single Mutex.
 */
package dev.garvano.steptracker.data.repository

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import dev.garvano.steptracker.core.steps.DailySteps
import dev.garvano.steptracker.core.steps.HourlySteps
import dev.garvano.steptracker.core.steps.SavedDailySteps
import dev.garvano.steptracker.core.steps.StepRecordStart
import dev.garvano.steptracker.data.diagnostics.DiagnosticKind
import dev.garvano.steptracker.data.diagnostics.DiagnosticsStore
import dev.garvano.steptracker.data.healthconnect.HealthConnectAvailability
import dev.garvano.steptracker.data.healthconnect.HealthConnectStepDataSource
import dev.garvano.steptracker.data.healthconnect.StepsTotalRead
import dev.garvano.steptracker.data.recording.RecordingAvailability
import dev.garvano.steptracker.data.recording.RecordingStepDataSource
import dev.garvano.steptracker.data.sensor.SensorStepDataSource
import dev.garvano.steptracker.data.settings.FastModeState
import dev.garvano.steptracker.data.settings.FastModeStateStore
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.ranges.coerceIn

/**
 * Data sources default to instances built from the given context, so callers may pass their own;
 * the diagnostics store and permission checks always use the application context.
 */
class StepRepository(
    context: Context,
    private val healthConnect: HealthConnectStepDataSource = HealthConnectStepDataSource(context),
    private val recording: RecordingStepDataSource = RecordingStepDataSource(context),
    private val sensor: SensorStepDataSource = SensorStepDataSource(context),
    private val fastModeStore: FastModeStateStore = FastModeStateStore(context),
    private val archive: DailyStepsArchive = DailyStepsArchive(context)
) {
    private val appContext = context.applicationContext
    private val diagnostics = DiagnosticsStore.get(appContext)
    /**
     * Serializes the load-modify-save sequences on fastModeStore in beginFastMode,
     * currentFastMode, onSensorCounter and leaveFastMode. kotlinx Mutex is not reentrant, so code
     * already inside the lock must call beginFastModeLocked, never beginFastMode.
     */
    private val fastModeMutex = Mutex()

    fun isStepSensorAvailable(): Boolean = sensor.isAvailable

    fun recordingAvailability(): RecordingAvailability = recording.availability()

    fun isHealthConnectHistoryReadAvailable(): Boolean = healthConnect.isHistoryReadFeatureAvailable()

    suspend fun hasHealthConnectHistoryReadPermission(): Boolean = healthConnect.hasHistoryReadPermission()

    fun isHealthConnectBackgroundReadAvailable(): Boolean = healthConnect.isBackgroundReadFeatureAvailable()

    suspend fun hasHealthConnectBackgroundReadPermission(): Boolean = healthConnect.hasBackgroundReadPermission()

    /**
     * Returns null rather than an Unavailable result whenever a value cannot be produced. In
     * Health Connect mode, that happens without background read permission or when the read is not
     * Available. In other modes it reads only the persisted session and the recording source,
     * without taking fastModeMutex.
     */
    suspend fun backgroundToday(
        mode: StepMode,
        now: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault()
    ): TodayStepsResult.Available? {
        return if (mode == StepMode.HealthConnect) {
            if (!healthConnect.hasBackgroundReadPermission()) return null
            healthConnectToday(now = now, zoneId = zoneId) as? TodayStepsResult.Available
        } else {
            // A session from another day, or one without background recording, yields null.
            val state = fastModeStore.load()
                ?.takeIf { it.day == now.atZone(zoneId).toLocalDate() && it.backgroundRecordingActive }
                ?: return null
            val boundary = Instant.ofEpochMilli(state.boundaryEpochMillis)
            // A failed recording read becomes null, so no stale or guessed total is reported.
            val delta = runCatching {
                recording.stepsBetween(start = boundary, end = now)
            }.getOrNull() ?: return null
            // Never reports less than the foreground last showed: base 1200, delta 300 and
            // lastDisplayed 1600 give 1600.
            val total = maxOf(state.baseSteps + delta, state.lastDisplayedSteps)
            diagnostics.log(DiagnosticKind.Repository, "background_fast delta=$delta total=$total")
            available(
                total = total,
                source = TodayStepsSource.Recording,
                partialDay = state.partialDay,
                backgroundRecordingActive = true,
                updatedAt = now
            )
        }
    }

    /**
     * Passes through to Health Connect; a null from the source reaches the caller unchanged.
     */
    suspend fun hourlySteps(
        day: LocalDate,
        zoneId: ZoneId = ZoneId.systemDefault()
    ): List<HourlySteps>? = healthConnect.hourlySteps(day, zoneId)

    /**
     * Without a Health Connect reading the whole result is null. The archive is optional, and a
     * failed archive read is logged and treated as no saved days.
     */
    suspend fun dailySteps(
        startDate: LocalDate,
        endDateExclusive: LocalDate
    ): List<DailySteps>? {
        val reading = healthConnect.readDailySteps(startDate, endDateExclusive)
            ?: return null
        // Uses the system default zone, so "today" here can differ from callers that pass another
        // zone elsewhere.
        val today = LocalDate.now()
        val savedDays = runCatching {
            // The archive range end is capped at today, so a request reaching into the future asks
            // the archive only up to today.
            archive.between(startDate, minOf(endDateExclusive, today))
        }.onFailure { logArchiveFailure("read", it) }.getOrNull()
        return SavedDailySteps.merge(
            days = reading.days,
            recordedDates = reading.recordedDates,
            saved = savedDays.orEmpty(),
            today = today
        )
    }

    /**
     * Starts from Health Connect's all-time total and adds archived days only when the first saved
     * day is strictly before today. Any failed archive or Health Connect read along the way
     * returns the plain Health Connect total.
     */
    suspend fun allTimeSteps(
        now: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault()
    ): HealthConnectStepDataSource.AllTimeSteps? {
        val health = healthConnect.allTimeSteps(now, zoneId) ?: return null
        val today = now.atZone(zoneId).toLocalDate()
        val firstSavedDay = runCatching { archive.firstDay() }
            .onFailure { logArchiveFailure("read_first", it) }
            .getOrNull()
        if (firstSavedDay == null || !firstSavedDay.isBefore(today)) return health
        val savedDays = runCatching { archive.between(firstSavedDay, today) }
            .onFailure { logArchiveFailure("read", it) }
            .getOrNull()
            ?: return health
        val healthDays = healthConnect.readDailySteps(firstSavedDay, today) ?: return health
        // The dates Health Connect recorded are passed along so SavedDailySteps can decide which
        // saved days count toward the addition.
        val saved = SavedDailySteps.allTimeAddition(savedDays, healthDays.recordedDates, today)
        diagnostics.logIfChanged(
            DiagnosticKind.Repository,
            "all_time_saved",
            "all_time_saved days=${saved.days} first_saved=$firstSavedDay"
        )
        // since becomes the earliest of the Health Connect start and the first saved day.
        // healthConnectSince keeps the Health Connect start on its own.
        return health.copy(
            steps = health.steps + saved.steps,
            since = listOfNotNull(health.since, firstSavedDay).minOrNull(),
            healthConnectSince = health.since,
            savedDays = saved.days
        )
    }

    /**
     * The Health Connect first record and the first archived day, which may be null after a logged
     * failure, are combined by SavedDailySteps.recordStart.
     */
    suspend fun stepRecordStart(
        now: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault()
    ): StepRecordStart {
        val healthStart = healthConnect.firstStepRecord(now, zoneId)
        val firstSavedDay = runCatching { archive.firstDay() }
            .onFailure { logArchiveFailure("read_first", it) }
            .getOrNull()
        return SavedDailySteps.recordStart(healthStart, firstSavedDay)
    }

    /**
     * Null when the archive summary throws; the failure is logged.
     */
    suspend fun savedStepsSummary(): DailyStepsArchive.Summary? =
        runCatching { archive.summary() }
            .onFailure { logArchiveFailure("summary", it) }
            .getOrNull()

    /**
     * Writes recording-based totals into the archive for the days SavedDailySteps.backfillDays
     * picks. It runs only while a session exists with background recording active and a recording
     * start time stored. For example, recording started at 10:00 on a day makes that day's read
     * begin at 10:00 and marks it partial.
     */
    suspend fun backfillSavedDays(
        now: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault()
    ) {
        val state = fastModeStore.load() ?: return
        if (!state.backgroundRecordingActive) return
        val observedSince = fastModeStore.recordingStartedAt() ?: return
        val today = now.atZone(zoneId).toLocalDate()
        val days = SavedDailySteps.backfillDays(
            today = today,
            recordingStartedOn = observedSince.atZone(zoneId).toLocalDate()
        )
        val saved = mutableListOf<String>()
        var readDays = 0
        days.forEach { day ->
            val dayStart = day.atStartOfDay(zoneId).toInstant()
            val dayEnd = day.plusDays(1).atStartOfDay(zoneId).toInstant()
            // Each day is read from the later of midnight and the recording start, up to the next
            // midnight.
            val knownSteps = runCatching {
                recording.stepsBetween(
                    start = maxOf(dayStart, observedSince),
                    end = dayEnd,
                    logEach = false
                )
            }.getOrNull()
            // A failed read skips only this day; readDays counts the days actually read.
            if (knownSteps == null) return@forEach
            readDays++
            if (knownSteps > 0) {
                val updated = runCatching {
                    archive.saveIfHigher(
                        date = day,
                        steps = knownSteps,
                        source = "recording",
                        partial = observedSince.isAfter(dayStart),
                        now = now
                    )
                }.onFailure { logArchiveFailure("write", it) }.getOrDefault(false)
                if (updated) saved += "$day:$knownSteps"
            }
        }
        diagnostics.logIfChanged(
            DiagnosticKind.Repository,
            "saved_days_backfill",
            "saved_days_backfill days=${days.size} read=$readDays written=${saved.size}" +
                if (saved.isEmpty()) "" else " ${saved.joinToString(",")}"
        )
    }

    /**
     * Closes a past session at the midnight after its day in zoneId and keeps the session's own
     * partial flag.
     */
    private suspend fun saveFinishedDay(state: FastModeState, zoneId: ZoneId) {
        val dayEnd = state.day.plusDays(1).atStartOfDay(zoneId).toInstant()
        saveFastModeDay(
            state = state,
            until = dayEnd,
            source = "fast_mode",
            partialDay = state.partialDay
        )
    }

    /**
     * Archives a session's total up to the cutoff `until`. Recording steps after the session
     * boundary are fetched only when background recording was active. A failed archive write is
     * logged and shown as written=failed instead of throwing.
     */
    private suspend fun saveFastModeDay(
        state: FastModeState,
        until: Instant,
        source: String,
        partialDay: Boolean
    ) {
        val boundary = Instant.ofEpochMilli(state.boundaryEpochMillis)
        // No read when the boundary is not before the cutoff, since there is no interval to count.
        val recordedSteps = if (state.backgroundRecordingActive && boundary.isBefore(until)) {
            runCatching {
                recording.stepsBetween(start = boundary, end = until)
            }.getOrNull()
        } else {
            null
        }
        // SavedDailySteps.finishedDayTotal receives a null recorded count when no read happened or
        // it failed, leaving the choice between shown and base totals to it.
        val steps = SavedDailySteps.finishedDayTotal(
            lastDisplayed = state.lastDisplayedSteps,
            baseSteps = state.baseSteps,
            recordedAfterBoundary = recordedSteps
        )
        val saved = runCatching {
            archive.saveIfHigher(state.day, steps, source, partialDay)
        }.onFailure { logArchiveFailure("write", it) }.getOrNull()
        diagnostics.log(
            DiagnosticKind.Repository,
            "saved_day day=${state.day} source=$source total=$steps shown=${state.lastDisplayedSteps} " +
                "recorded=${recordedSteps ?: "none"} partial=$partialDay written=${saved ?: "failed"}"
        )
    }

    /**
     * Only the exception's simple class name is logged, never its message.
     */
    private fun logArchiveFailure(operation: String, error: Throwable) {
        diagnostics.log(
            DiagnosticKind.Error,
            "saved_steps_${operation}_failed type=${error::class.java.simpleName}"
        )
    }

    suspend fun grantedActivityPermissions(): Set<String> = healthConnect.grantedActivityPermissions()

    suspend fun readActivity(
        start: Instant,
        end: Instant
    ): HealthConnectStepDataSource.ActivityReading? = healthConnect.readActivity(start, end)

    /**
     * ACTIVITY_RECOGNITION became a runtime permission in Android 10 (Q), so older versions count
     * as granted.
     */
    fun hasActivityRecognitionPermission(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            appContext.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Checks, in order, provider availability, read permission and then the read itself. It
     * reports the first failure as an Unavailable reason. The count runs from local midnight in
     * zoneId up to now.
     */
    suspend fun healthConnectToday(
        now: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault()
    ): TodayStepsResult {
        val availability = healthConnect.availability()
        when (availability) {
            HealthConnectAvailability.Available -> diagnostics.log(
                DiagnosticKind.Repository,
                "health_today availability=$availability"
            )

            HealthConnectAvailability.ProviderUpdateRequired -> {
                diagnostics.log(DiagnosticKind.Repository, "health_today provider_update_required")
                return TodayStepsResult.Unavailable(
                    StepsUnavailableReason.HealthConnectProviderUpdateRequired
                )
            }

            HealthConnectAvailability.Unavailable -> {
                diagnostics.log(DiagnosticKind.Repository, "health_today unavailable")
                return TodayStepsResult.Unavailable(
                    StepsUnavailableReason.HealthConnectUnavailable
                )
            }
        }
        if (!healthConnect.hasReadStepsPermission()) {
            diagnostics.log(DiagnosticKind.Repository, "health_today permission=false")
            return TodayStepsResult.Unavailable(
                StepsUnavailableReason.HealthConnectPermissionRequired
            )
        }
        // atStartOfDay(zoneId) finds the real first instant of the day, which stays correct on
        // days with a daylight-saving shift.
        val dayStart = now.atZone(zoneId).toLocalDate().atStartOfDay(zoneId).toInstant()
        val steps = when (val result = healthConnect.readTotalSteps(dayStart, now)) {
            is StepsTotalRead.Value -> result.steps
            // No records is a valid empty day and reports 0 steps as Available, unlike
            // NotReadable, which asks for permission.
            StepsTotalRead.NoRecords -> {
                diagnostics.log(DiagnosticKind.Repository, "health_today data=none steps=0")
                0L
            }
            StepsTotalRead.NotReadable -> {
                diagnostics.log(DiagnosticKind.Repository, "health_today not_readable")
                return TodayStepsResult.Unavailable(
                    StepsUnavailableReason.HealthConnectPermissionRequired
                )
            }
            StepsTotalRead.Failed -> {
                diagnostics.log(DiagnosticKind.Repository, "health_today read_failed")
                return TodayStepsResult.Unavailable(
                    StepsUnavailableReason.HealthConnectReadFailed
                )
            }
        }
        diagnostics.log(DiagnosticKind.Repository, "health_today steps=$steps start=$dayStart end=$now")
        return available(
            total = steps,
            source = TodayStepsSource.HealthConnect,
            partialDay = false,
            backgroundRecordingActive = false,
            updatedAt = now
        )
    }

    suspend fun beginFastMode(
        now: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault()
    ): TodayStepsResult = fastModeMutex.withLock {
        beginFastModeLocked(now, zoneId)
    }

    /**
     * Caller must hold fastModeMutex. The stored boundary is the session start (now), while the
     * baseline counts from midnight to now. Later recording deltas measured from the boundary can
     * therefore be added to baseSteps without counting steps twice.
     */
    private suspend fun beginFastModeLocked(
        now: Instant,
        zoneId: ZoneId
    ): TodayStepsResult {
        val preciouslySaved = fastModeStore.load()
        // A session left over from an earlier day is archived first, even if the checks below then
        // fail. The stale state is only replaced once a new session is saved.
        if (preciouslySaved != null && preciouslySaved.day.isBefore(now.atZone(zoneId).toLocalDate())) {
            saveFinishedDay(preciouslySaved, zoneId)
        }
        if (!hasActivityRecognitionPermission()) {
            diagnostics.log(DiagnosticKind.Repository, "fast_begin permission=false")
            return TodayStepsResult.Unavailable(
                StepsUnavailableReason.ActivityRecognitionPermissionRequired
            )
        }
        if (!sensor.isAvailable) {
            diagnostics.log(DiagnosticKind.Repository, "fast_begin sensor_unavailable")
            return TodayStepsResult.Unavailable(StepsUnavailableReason.StepSensorUnavailable)
        }
        // A throwing subscription is treated as not subscribed; the first successful
        // subscription's time is kept, later ones do not move it.
        val recordingActive = runCatching { recording.ensureSubscribed() }.getOrDefault(false)
        if (recordingActive) {
            fastModeStore.markRecordingStartedAtIfAbsent(now)
        }

        val day = now.atZone(zoneId).toLocalDate()
        val boundary = day.atStartOfDay(zoneId).toInstant()
        val baseline = resolveDayBaseline(boundary, now)
        val baseSteps = baseline.steps ?: 0L
        // Partial means steps before the session start are unknown: a start at 14:00 with no
        // Health Connect or recording baseline gives base 0 and partial=true. A start exactly at
        // midnight is not partial.
        val partialDay = baseline.steps == null && now.isAfter(boundary)
        diagnostics.log(
            DiagnosticKind.Repository,
            "fast_begin boundary=$now baseline_source=${baseline.source ?: "none"} base_steps=$baseSteps " +
                "partial=$partialDay recording=$recordingActive"
        )

        // sensorBaselineRaw stays null until the first sensor event arrives in onSensorCounter.
        fastModeStore.save(
            FastModeState(
                day = day,
                boundaryEpochMillis = now.toEpochMilli(),
                baseSteps = baseSteps,
                partialDay = partialDay,
                sensorBaselineRaw = null,
                sensorBaseSteps = baseSteps,
                lastDisplayedSteps = baseSteps,
                backgroundRecordingActive = recordingActive
            )
        )
        return available(
            total = baseSteps,
            source = baseline.source ?: TodayStepsSource.PartialFastSession,
            partialDay = partialDay,
            backgroundRecordingActive = recordingActive,
            updatedAt = now
        )
    }

    /**
     * Three cases. Without a session for today a new one is begun. Once the sensor has attached,
     * the cached lastDisplayedSteps is returned without reading anything. Otherwise base plus
     * recorded steps since the boundary is reported.
     */
    suspend fun currentFastMode(
        now: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault()
    ): TodayStepsResult = fastModeMutex.withLock {
        val state = fastModeStore.load()
        val today = now.atZone(zoneId).toLocalDate()
        if (state == null || state.day != today) {
            diagnostics.log(
                DiagnosticKind.Repository,
                "fast_session_missing_or_new_day stored_day=${state?.day ?: "none"} today=$today"
            )
            beginFastModeLocked(now, zoneId)
        } else if (state.sensorBaselineRaw != null) {
            diagnostics.log(
                DiagnosticKind.Repository,
                "fast_resume cached_sensor total=${state.lastDisplayedSteps} partial=${state.partialDay} " +
                    "recording=${state.backgroundRecordingActive}"
            )
            available(
                total = state.lastDisplayedSteps,
                source = TodayStepsSource.Sensor,
                partialDay = state.partialDay,
                backgroundRecordingActive = state.backgroundRecordingActive,
                updatedAt = now
            )
        } else {
            val boundary = Instant.ofEpochMilli(state.boundaryEpochMillis)
            // Base 4000 with a recorded delta of 250 reports 4250 from Recording.
            val recordedSteps = if (state.backgroundRecordingActive) {
                runCatching {
                    recording.stepsBetween(start = boundary, end = now)
                }.getOrNull()
            } else {
                null
            }
            val total = state.baseSteps + (recordedSteps ?: 0L)
            // With background recording active, a failed read after the boundary makes the day
            // partial even if the session was not. A session without recording keeps its stored
            // flag.
            val partialDay = state.partialDay ||
                (now.isAfter(boundary) && state.backgroundRecordingActive && recordedSteps == null)
            val source = when {
                recordedSteps != null -> TodayStepsSource.Recording
                // With no recorded delta and no partial flag, the base counted alone is labeled
                // HealthConnect.
                partialDay -> TodayStepsSource.PartialFastSession
                else -> TodayStepsSource.HealthConnect
            }
            diagnostics.log(
                DiagnosticKind.Repository,
                "fast_resume boundary=$boundary delta=${recordedSteps ?: "none"} total=$total " +
                    "source=$source partial=$partialDay"
            )
            available(total, source, partialDay, state.backgroundRecordingActive, now)
        }
    }

    /**
     * Throws IllegalArgumentException for a negative counter. An event on a new day first begins a
     * session inside the held lock. The result is Unavailable only when no state can be loaded
     * afterwards.
     */
    suspend fun onSensorCounter(
        rawCounter: Long,
        observedAt: Instant,
        zoneId: ZoneId = ZoneId.systemDefault()
    ): TodayStepsResult = fastModeMutex.withLock {
        require(rawCounter >= 0)
        val today = observedAt.atZone(zoneId).toLocalDate()
        val stored = fastModeStore.load()
        val state = if (stored != null && stored.day == today) {
            stored
        } else {
            diagnostics.log(
                DiagnosticKind.Repository,
                "sensor_event_requires_new_session stored_day=${stored?.day ?: "none"} today=$today"
            )
            beginFastModeLocked(observedAt, zoneId)
            fastModeStore.load()
                ?: return@withLock TodayStepsResult.Unavailable(StepsUnavailableReason.StepSensorUnavailable)
        }
        val baseline = state.sensorBaselineRaw
        // The first event after a session start pins the raw counter. Steps between the boundary
        // and this event are bridged from recording: base 3000, recorded 120 and raw 58000 give
        // sensorBaseSteps 3120 with baseline 58000.
        if (baseline == null) {
            val boundary = Instant.ofEpochMilli(state.boundaryEpochMillis)
            val recordedSteps = if (state.backgroundRecordingActive) {
                runCatching {
                    recording.stepsBetween(start = boundary, end = observedAt)
                }.getOrNull()
            } else {
                null
            }
            val sensorBase = state.baseSteps + (recordedSteps ?: 0L)
            // Any elapsed time without a recorded bridge marks the day partial, whether or not
            // background recording is active.
            val partialDay = state.partialDay ||
                (observedAt.isAfter(boundary) && recordedSteps == null)
            val updated = state.copy(
                partialDay = partialDay,
                sensorBaselineRaw = rawCounter,
                sensorBaseSteps = sensorBase,
                lastDisplayedSteps = sensorBase
            )
            fastModeStore.save(updated)
            diagnostics.log(
                DiagnosticKind.Repository,
                "sensor_attach raw=$rawCounter bridge=${recordedSteps ?: "none"} sensor_base=$sensorBase " +
                    "partial=$partialDay"
            )
            return@withLock available(
                sensorBase,
                TodayStepsSource.Sensor,
                partialDay,
                updated.backgroundRecordingActive,
                observedAt
            )
        }
        // A counter below the stored baseline means the sensor was reset.
        if (rawCounter < baseline) return@withLock rebaseAfterSensorReset(
            previous = state,
            rawCounter = rawCounter,
            observedAt = observedAt,
            zoneId = zoneId
        )
        // Continuing the example, raw 58250 gives 3120 + (58250 - 58000) = 3370.
        val totalSteps = state.sensorBaseSteps + (rawCounter - baseline)
        val updated = state.copy(lastDisplayedSteps = totalSteps)
        fastModeStore.save(updated)
        // Clamped to the Int range only for the logging threshold comparison.
        maybeLogSensorTotal(totalSteps.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt(), rawCounter, observedAt)
        available(totalSteps, TodayStepsSource.Sensor, updated.partialDay, updated.backgroundRecordingActive, observedAt)
    }

    /**
     * Returns false without starting when permission or the sensor is missing. Each sensor
     * callback launches its own coroutine in scope, so updates run through onSensorCounter's lock
     * before reaching onUpdate. The return value is whatever sensor.start reports.
     */
    fun startLiveFastMode(
        scope: CoroutineScope,
        zoneId: ZoneId = ZoneId.systemDefault(),
        onUpdate: (TodayStepsResult) -> Unit
    ): Boolean {
        if (!hasActivityRecognitionPermission() || !sensor.isAvailable) {
            diagnostics.log(
                DiagnosticKind.Warning,
                "live_start_blocked permission=${hasActivityRecognitionPermission()} sensor=${sensor.isAvailable}"
            )
            return false
        }
        return sensor.start { rawCounter, observedAt ->
            scope.launch {
                onUpdate(onSensorCounter(rawCounter, observedAt, zoneId))
            }
        }.also { started ->
            diagnostics.log(DiagnosticKind.Repository, "live_start started=$started")
        }
    }

    /**
     * Only stops sensor delivery; the session stays stored and is neither archived nor cleared.
     */
    fun stopLiveFastMode() {
        sensor.stop()
    }

    /**
     * The sensor is stopped first so no events arrive while the session is archived and cleared.
     */
    suspend fun leaveFastMode(
        now: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault()
    ): Unit = fastModeMutex.withLock {
        sensor.stop()
        val current = fastModeStore.load()
        if (current != null) {
            val today = now.atZone(zoneId).toLocalDate()
            // A session for today, or a later date, is saved up to now as partial; an earlier day
            // is closed at its own midnight.
            if (!current.day.isBefore(today)) {
                saveFastModeDay(current, now, "left_fast_mode", partialDay = true)
            } else {
                saveFinishedDay(current, zoneId)
            }
        }
        // Unsubscribe errors are ignored so the session is still cleared.
        runCatching { recording.unsubscribe() }
        fastModeStore.clearSession()
        diagnostics.log(DiagnosticKind.Repository, "fast_leave session_cleared=true")
    }

    /**
     * Handles a raw counter below the stored baseline. Steps since the reset are taken to be
     * rawCounter, so the count continues from lastDisplayed + raw. That count is compared with a
     * freshly resolved day baseline and the larger one is kept. Example: lastDisplayed 5000 and
     * raw 40 give 5040. A Health Connect baseline of 5100 gives 5100 and clears partial, while
     * 4900 gives 5040 and keeps the old partial flag. This step never newly marks a day partial.
     */
    private suspend fun rebaseAfterSensorReset(
        previous: FastModeState,
        rawCounter: Long,
        observedAt: Instant,
        zoneId: ZoneId
    ): TodayStepsResult {
        val day = observedAt.atZone(zoneId).toLocalDate()
        val boundary = day.atStartOfDay(zoneId).toInstant()
        val baseline = resolveDayBaseline(boundary, observedAt)
        val continuedSteps = previous.lastDisplayedSteps + rawCounter
        val baselineSteps = baseline.steps
        val acceptedBaseline = maxOf(baselineSteps ?: 0L, continuedSteps)
        // The day stays partial unless the resolved baseline reaches the continued total.
        val partialDay = previous.partialDay &&
            (baselineSteps == null || baselineSteps < continuedSteps)
        // Recording is subscribed again, and the new session starts its boundary and raw baseline
        // at this event.
        val recordingActive = runCatching { recording.ensureSubscribed() }.getOrDefault(false)
        if (recordingActive) {
            fastModeStore.markRecordingStartedAtIfAbsent(observedAt)
        }
        val rebased = FastModeState(
            day = day,
            boundaryEpochMillis = observedAt.toEpochMilli(),
            baseSteps = acceptedBaseline,
            partialDay = partialDay,
            sensorBaselineRaw = rawCounter,
            lastDisplayedSteps = acceptedBaseline,
            sensorBaseSteps = acceptedBaseline,
            backgroundRecordingActive = recordingActive
        )
        fastModeStore.save(rebased)
        diagnostics.log(
            DiagnosticKind.Warning,
            "sensor_reset_rebase raw=$rawCounter baseline_source=${baseline.source ?: "none"} " +
                "baseline=${baselineSteps ?: "none"} continued=$continuedSteps steps=$acceptedBaseline " +
                "partial=$partialDay recording=$recordingActive"
        )
        return available(
            total = acceptedBaseline,
            source = TodayStepsSource.Sensor,
            partialDay = partialDay,
            backgroundRecordingActive = recordingActive,
            updatedAt = observedAt
        )
    }

    /**
     * Both fields are null when no source could supply a count for the day.
     */
    private data class Baseline(
        val steps: Long?,
        val source: TodayStepsSource?
    )

    /**
     * Prefers Health Connect and falls back to recording only when recording started no later than
     * day start. A later start would miss the morning's steps. A throwing or null Health Connect
     * read moves on to the next source.
     */
    private suspend fun resolveDayBaseline(
        dayStart: Instant,
        now: Instant
    ): Baseline {
        val healthTotal = runCatching {
            healthConnect.totalSteps(dayStart, now)
        }.getOrNull()
        if (healthTotal != null) {
            diagnostics.log(DiagnosticKind.Repository, "baseline source=HealthConnect steps=$healthTotal")
            return Baseline(healthTotal, TodayStepsSource.HealthConnect)
        }

        val trackingStart = fastModeStore.recordingStartedAt()
        if (trackingStart != null && !trackingStart.isAfter(dayStart)) {
            val recordingTotal = runCatching {
                recording.stepsBetween(start = dayStart, end = now)
            }.getOrNull()
            if (recordingTotal != null) {
                diagnostics.log(DiagnosticKind.Repository, "baseline source=Recording steps=$recordingTotal")
                return Baseline(recordingTotal, TodayStepsSource.Recording)
            }
        }

        diagnostics.log(DiagnosticKind.Warning, "baseline source=none")
        return Baseline(null, null)
    }

    /**
     * In-memory throttle state, changed only from onSensorCounter under the lock and reset with
     * each repository instance.
     */
    private var lastSensorDiagnosticSteps: Int? = null
    private var lastSensorDiagnosticAtEpochMillis = 0L

    /**
     * Logs the first total, then again when steps rise by at least 20 or 60 seconds pass. A log at
     * 1000 followed 30 seconds later by 1015 is skipped, while 1020 is logged. A falling total
     * only logs once the interval passes.
     */
    private fun maybeLogSensorTotal(totalSteps: Int, rawCounter: Long, observedAt: Instant) {
        val previousSteps = lastSensorDiagnosticSteps
        val elapsed = observedAt.toEpochMilli() - lastSensorDiagnosticAtEpochMillis
        if (previousSteps != null &&
            totalSteps - previousSteps < SENSOR_LOG_STEP_DELTA &&
            elapsed < SENSOR_LOG_INTERVAL_MILLIS
        ) return
        diagnostics.log(
            DiagnosticKind.Repository,
            "sensor_total raw=$rawCounter total=$totalSteps at=$observedAt"
        )
        lastSensorDiagnosticSteps = totalSteps
        lastSensorDiagnosticAtEpochMillis = observedAt.toEpochMilli()
    }

    /**
     * Clamps any Long total into 0..Int.MAX_VALUE, so negative inputs report 0.
     */
    private fun available(
        total: Long,
        source: TodayStepsSource,
        partialDay: Boolean,
        backgroundRecordingActive: Boolean,
        updatedAt: Instant
    ): TodayStepsResult.Available = TodayStepsResult.Available(
        steps = total.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt(),
        source = source,
        isPartialDay = partialDay,
        backgroundRecordingActive = backgroundRecordingActive,
        updatedAt = updatedAt
    )

    /**
     * Thresholds used only by maybeLogSensorTotal.
     */
    companion object {
        private const val SENSOR_LOG_STEP_DELTA = 20
        private const val SENSOR_LOG_INTERVAL_MILLIS = 60_000L
    }
}
