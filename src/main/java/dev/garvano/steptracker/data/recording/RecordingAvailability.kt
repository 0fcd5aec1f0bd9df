/*
 * Enumerates three outcomes of checking Play services for local step recording.
 */
package dev.garvano.steptracker.data.recording

enum class RecordingAvailability {
    Available,
    PlayServicesUpdateRequired,
    Unavailable,
}
