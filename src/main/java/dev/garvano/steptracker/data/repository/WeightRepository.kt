/*
 * Keeps daily weight entries in the local database, which every read and all three write paths use
 * first, and syncs them with Health Connect. A manual save is stored locally, then exported if
 * settings, availability and permission all allow it. A merge imports Health Connect daily
 * averages but skips days entered by hand. A delete removes the local row, then tries to remove
 * the Health Connect copy. Each path returns a sealed result that names the outcome or the reason
 * sync stopped, and the settings accessors at the end simply pass through to the settings store.
 */
package dev.garvano.steptracker.data.repository

import android.content.Context
import dev.garvano.steptracker.core.weight.EnergyWeightSource
import dev.garvano.steptracker.core.weight.WeightEntry
import dev.garvano.steptracker.data.diagnostics.DiagnosticKind
import dev.garvano.steptracker.data.diagnostics.DiagnosticsStore
import dev.garvano.steptracker.data.healthconnect.HealthConnectWeightDataSource
import dev.garvano.steptracker.data.local.MainichiWalkDatabase
import dev.garvano.steptracker.data.local.WeightDao
import dev.garvano.steptracker.data.local.WeightEntity
import dev.garvano.steptracker.data.settings.WeightSettings
import dev.garvano.steptracker.data.settings.WeightSettingsStore
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class WeightRepository(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Rows are read and deleted by epoch day, and the source field ("manual" or otherwise) decides
     * how save, merge and delete treat a day.
     */
    private val dao: WeightDao = MainichiWalkDatabase.get(appContext).weightDao()
    private val healthConnect = HealthConnectWeightDataSource(appContext)
    private val settings = WeightSettingsStore(appContext)
    private val diagnostics = DiagnosticsStore.get(appContext)

    fun observeEntries(): Flow<List<WeightEntry>> = dao.observeAll().map { list -> list.map { it.toCore() } }

    suspend fun entries(): List<WeightEntry> = dao.getAll().map { it.toCore() }

    fun isHealthConnectAvailable(): Boolean = healthConnect.isAvailable()
    suspend fun hasHealthConnectReadPermission(): Boolean = healthConnect.hasReadPermission()
    suspend fun hasHealthConnectWritePermission(): Boolean = healthConnect.hasWritePermission()
    fun isHealthConnectHistoryReadAvailable(): Boolean = healthConnect.isHistoryReadFeatureAvailable()
    suspend fun hasHealthConnectHistoryReadPermission(): Boolean = healthConnect.hasHistoryReadPermission()

    suspend fun saveManual(date: LocalDate, kg: Double): SaveWeightResult {
        // Bounds are inclusive, so 20.0 and 300.0 pass while 19.9 returns Invalid; NaN and
        // infinities fail isFinite, and a date later than today's LocalDate.now() is refused.
        // Nothing is stored on Invalid.
        if (!kg.isFinite() || kg < MIN_WEIGHT_KG || kg > MAX_WEIGHT_KG || date.isAfter(LocalDate.now())) {
            return SaveWeightResult.Invalid
        }
        // A record id is carried over only from an earlier manual row, so re-saving an exported
        // day keeps its export marker while a day that held imported data drops its external id.
        val existing = dao.getByDay(date.toEpochDay())
        val entity = WeightEntity.manual(date = date, kg = kg, nowEpochMillis = System.currentTimeMillis())
            .copy(healthConnectRecordId = existing?.takeIf { it.source == "manual" }?.healthConnectRecordId)
        // The local write happens before any Health Connect check, so every result except Invalid
        // means the value is stored on the device.
        dao.upsert(entity)
        diagnostics.log(DiagnosticKind.Repository, "weight_save_local date=$date source=manual")
        val current = settings.load()
        // The checks run in this order, so the first failing condition is the reason reported:
        // disabled, then unavailable, then missing permission.
        if (!current.writeToHealthConnect) return SaveWeightResult.SavedLocalOnly(HealthConnectWriteReason.Disabled)
        if (!healthConnect.isAvailable()) return SaveWeightResult.SavedLocalOnly(HealthConnectWriteReason.Unavailable)
        if (!healthConnect.hasWritePermission()) {
            return SaveWeightResult.SavedLocalOnly(
                if (current.writePermissionDeclined) HealthConnectWriteReason.PermissionDeclined
                else HealthConnectWriteReason.PermissionRequired,
            )
        }
        return if (healthConnect.writeManualWeight(date, kg)) {
            // The row is written a second time with the client record id so that delete later sees
            // a non-null id and treats the day as exported.
            dao.upsert(
                entity.copy(
                    healthConnectRecordId = HealthConnectWeightDataSource.clientRecordId(date),
                    updatedAtEpochMillis = System.currentTimeMillis(),
                ),
            )
            SaveWeightResult.SavedAndWritten
        } else {
            SaveWeightResult.SavedLocalOnly(HealthConnectWriteReason.WriteFailed)
        }
    }

    /**
     * Retries the export from the stored row's kg and returns false with no write attempt when the
     * day is missing or was not entered by hand.
     */
    suspend fun retryWriteManual(date: LocalDate): Boolean {
        val existing = dao.getByDay(date.toEpochDay()) ?: return false
        if (existing.source != "manual") return false
        val written = healthConnect.writeManualWeight(date, existing.kg)
        if (written) {
            dao.upsert(
                existing.copy(
                    healthConnectRecordId = HealthConnectWeightDataSource.clientRecordId(date),
                    updatedAtEpochMillis = System.currentTimeMillis(),
                ),
            )
        }
        return written
    }

    suspend fun mergeFromHealthConnect(startDate: LocalDate, endDateExclusive: LocalDate): MergeWeightResult {
        if (!healthConnect.isAvailable()) return MergeWeightResult.Unavailable
        if (!healthConnect.hasReadPermission()) return MergeWeightResult.PermissionRequired
        // A null result means the read failed, while an empty list means the range holds no
        // records, and each maps to its own result.
        val averages = healthConnect.dailyWeights(startDate, endDateExclusive) ?: return MergeWeightResult.ReadFailed
        if (averages.isEmpty()) return MergeWeightResult.NoExternalRecords
        var changed = 0
        // The count covers every day upserted, even when the imported value matches the stored
        // one. For example, three daily averages where one day is manual give Merged(2).
        averages.forEach { average ->
            val existing = dao.getByDay(average.date.toEpochDay())
            // Manually entered days are never overwritten by external data.
            if (existing?.source != "manual") {
                dao.upsert(
                    WeightEntity.healthConnect(
                        date = average.date,
                        kg = average.kg,
                        recordId = "external-daily-average-${average.date.toEpochDay()}",
                        nowEpochMillis = System.currentTimeMillis(),
                    ),
                )
                changed++
            }
        }
        diagnostics.log(DiagnosticKind.Repository, "weight_merge_health start=$startDate end=$endDateExclusive changed=$changed")
        return MergeWeightResult.Merged(changed)
    }

    suspend fun delete(date: LocalDate): DeleteWeightResult {
        val existing = dao.getByDay(date.toEpochDay()) ?: return DeleteWeightResult.NotFound
        dao.deleteByDay(date.toEpochDay())
        // Only a manual row that carries a record id counts as exported, and only then is a Health
        // Connect failure reported as a reason.
        val writeFlow = existing.source == "manual" && existing.healthConnectRecordId != null
        diagnostics.log(DiagnosticKind.Repository, "weight_delete_local date=$date source=${existing.source} exported=$writeFlow")
        // When Health Connect is unavailable or lacks write permission, an unexported row still
        // reports plain DeletedLocal, because no remote copy is expected.
        if (!healthConnect.isAvailable()) return if (writeFlow) DeleteWeightResult.DeletedLocalOnly(HealthConnectDeleteReason.Unavailable) else DeleteWeightResult.DeletedLocal
        if (!healthConnect.hasWritePermission()) return if (writeFlow) DeleteWeightResult.DeletedLocalOnly(HealthConnectDeleteReason.PermissionRequired) else DeleteWeightResult.DeletedLocal
        // The remote delete is attempted even for rows that were never exported, and the when
        // block then reduces both outcomes to DeletedLocal unless writeFlow is true.
        val deleted = healthConnect.deleteManualWeight(date)
        return when {
            deleted && writeFlow -> DeleteWeightResult.DeletedEverywhere
            deleted -> DeleteWeightResult.DeletedLocal
            writeFlow -> DeleteWeightResult.DeletedLocalOnly(HealthConnectDeleteReason.DeleteFailed)
            else -> DeleteWeightResult.DeletedLocal
        }
    }

    /**
     * Each getter loads the whole settings snapshot again, so values reflect the latest stored
     * state, with no caching here.
     */
    suspend fun writeToHealthConnectEnabled(): Boolean = settings.load().writeToHealthConnect
    suspend fun setWriteToHealthConnectEnabled(enabled: Boolean) = settings.setWriteToHealthConnect(enabled)
    suspend fun showsForecast(): Boolean = settings.load().showsForecast
    suspend fun setShowsForecast(enabled: Boolean) = settings.setShowsForecast(enabled)
    suspend fun heightCm(): Double = settings.load().heightCm
    suspend fun setHeightCm(value: Double) = settings.setHeightCm(value)
    suspend fun bodySettings(): WeightSettings = settings.load()
    suspend fun setSettingWeightKg(value: Double) = settings.setWeightKg(value)
    suspend fun setEnergyWeightSource(source: EnergyWeightSource) = settings.setEnergyWeightSource(source)
    suspend fun strideMeters(): Double = settings.load().strideMeters
    suspend fun weightGoalKg(): Double = settings.load().weightGoalKg
    suspend fun promptDismissed(): Boolean = settings.load().promptDismissed
    suspend fun forecastHintDismissed(): Boolean = settings.load().forecastHintDismissed
    suspend fun dismissForecastHint() = settings.setForecastHintDismissed()
    suspend fun setPromptDismissed(dismissed: Boolean) = settings.setPromptDismissed(dismissed)
    suspend fun setWritePermissionDeclined(declined: Boolean) = settings.setWritePermissionDeclined(declined)
    suspend fun setWeightGoalKg(value: Double) = settings.setWeightGoalKg(value)

    /**
     * SavedLocalOnly carries the first check that stopped the export, and Invalid is the only case
     * where nothing was written.
     */
    sealed interface SaveWeightResult {
        data object SavedAndWritten : SaveWeightResult
        data class SavedLocalOnly(val reason: HealthConnectWriteReason) : SaveWeightResult
        data object Invalid : SaveWeightResult
    }

    enum class HealthConnectWriteReason { Disabled, Unavailable, PermissionRequired, PermissionDeclined, WriteFailed }

    /**
     * Merged holds the number of days upserted, and the other cases are returned before any row
     * changes.
     */
    sealed interface MergeWeightResult {
        data class Merged(val count: Int) : MergeWeightResult
        data object Unavailable : MergeWeightResult
        data object PermissionRequired : MergeWeightResult
        data object ReadFailed : MergeWeightResult
        data object NoExternalRecords : MergeWeightResult
    }

    enum class HealthConnectDeleteReason { Unavailable, PermissionRequired, DeleteFailed }

    /**
     * DeletedEverywhere needs both an exported row and a successful remote delete, while NotFound
     * leaves both stores untouched.
     */
    sealed interface DeleteWeightResult {
        data object DeletedEverywhere : DeleteWeightResult
        data object DeletedLocal : DeleteWeightResult
        data class DeletedLocalOnly(val reason: HealthConnectDeleteReason) : DeleteWeightResult
        data object NotFound : DeleteWeightResult
    }

    companion object {
        /**
         * Inclusive limits used by saveManual to validate a manual weight in kilograms.
         */
        const val MIN_WEIGHT_KG = 20.0
        const val MAX_WEIGHT_KG = 300.0
    }
}
