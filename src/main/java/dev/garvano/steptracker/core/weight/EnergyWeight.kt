package dev.garvano.steptracker.core.weight

import java.time.LocalDate

/** Preference plus record resolution for the weight used in energy calculations. */
object EnergyWeight {
    const val defaultWeightKg: Double = 60.0

    /**
     * The setting is used when no record exists, even if LATEST_RECORD is chosen.
     */
    fun effectiveKg(source: EnergyWeightSource, latest: WeightEntry?, settingKg: Double): Double =
        if (source == EnergyWeightSource.LATEST_RECORD && latest != null) latest.kg else settingKg

    /**
     * This matches the condition under which effectiveKg returns the record's weight.
     */
    fun isUsingRecorded(source: EnergyWeightSource, latest: WeightEntry?): Boolean =
        source == EnergyWeightSource.LATEST_RECORD && latest != null

    /** True when the latest record is not newer than the stale-record cutoff. */
    fun isStale(latest: WeightEntry?, today: LocalDate): Boolean =
        latest != null && !latest.date.isAfter(today.minusDays(WeightStatistics.staleRecordDays.toLong()))
}
