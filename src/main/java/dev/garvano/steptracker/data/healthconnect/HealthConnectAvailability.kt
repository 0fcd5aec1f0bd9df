/*
 * Enumerates three availability states for Health Connect, with no behaviour attached.
 */
package dev.garvano.steptracker.data.healthconnect

enum class HealthConnectAvailability {
    Available,
    ProviderUpdateRequired,
    Unavailable,
}
