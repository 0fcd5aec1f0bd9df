package dev.garvano.steptracker.core.weight

/** Where energy calculations get their weight: a fixed setting or the newest history entry. */
enum class EnergyWeightSource {
    /**
     * Falls back to the fixed setting while no record exists.
     */
    LATEST_RECORD,
    FIXED,
}
