/*
 * Reasons carried by an Unavailable result: a missing permission, no step sensor, or a Health
 * Connect problem.
 */
package dev.garvano.steptracker.data.repository

enum class StepsUnavailableReason {
    ActivityRecognitionPermissionRequired,
    StepSensorUnavailable,
    HealthConnectUnavailable,
    HealthConnectProviderUpdateRequired,
    HealthConnectPermissionRequired,
    HealthConnectReadFailed,
}
