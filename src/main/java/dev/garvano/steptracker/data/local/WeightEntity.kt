package dev.garvano.steptracker.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import dev.garvano.steptracker.core.weight.WeightEntry
import java.time.LocalDate

/**
 * One weight reading, keyed by its local calendar day.
 *
 * - The key is [epochDay] (`LocalDate.toEpochDay()`), so one reading per day is enforced by the
 *   primary key (an upsert on the same day replaces it).
 * - Weight values are stored in a single unit, [kg].
 * - [source] tells a manual entry from a reading mirrored from Health Connect.
 */
@Entity(tableName = "weight_entries")
data class WeightEntity(
    @PrimaryKey val epochDay: Long,
    /** Weight in kilograms, the canonical storage unit. */
    val kg: Double,
    /** [SOURCE_MANUAL] or [SOURCE_HEALTH_CONNECT] — see the class docs. */
    val source: String,
    /** Health Connect record id, set when mirrored from HC. */
    val healthConnectRecordId: String? = null,
    /** Wall-clock time this row was last written (millis). */
    val updatedAtEpochMillis: Long,
) {
    /** The pure-Kotlin domain shape ([WeightEntry]). */
    fun toCore(): WeightEntry =
        WeightEntry(
            date = LocalDate.ofEpochDay(epochDay),
            kg = kg,
            source =
                if (source == SOURCE_HEALTH_CONNECT) WeightEntry.Source.HEALTH_CONNECT else WeightEntry.Source.MANUAL,
        )

    /**
     * Both factories derive epochDay from the date, so a second entry for the same day carries the
     * same key, and an upsert replaces the first.
     */
    companion object {
        // These strings are the values written to the source column. Changing one leaves existing
        // rows holding the old value, and toCore maps anything other than SOURCE_HEALTH_CONNECT to
        // MANUAL.
        const val SOURCE_MANUAL = "manual"
        const val SOURCE_HEALTH_CONNECT = "health_connect"

        /** Build a manual entry for [date]. */
        fun manual(
            date: LocalDate,
            kg: Double,
            nowEpochMillis: Long,
        ): WeightEntity =
            WeightEntity(epochDay = date.toEpochDay(), kg = kg, source = SOURCE_MANUAL, updatedAtEpochMillis = nowEpochMillis)

        /** Build a Health Connect mirrored entry for [date]. */
        fun healthConnect(
            date: LocalDate,
            kg: Double,
            recordId: String,
            nowEpochMillis: Long,
        ): WeightEntity =
            WeightEntity(
                epochDay = date.toEpochDay(),
                kg = kg,
                source = SOURCE_HEALTH_CONNECT,
                healthConnectRecordId = recordId,
                updatedAtEpochMillis = nowEpochMillis,
            )
    }
}
