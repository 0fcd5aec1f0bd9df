/*
 * Names the step permission being requested; None means no request.
 */
package dev.garvano.steptracker.ui.steps

enum class StepPermissionRequest {
    None,
    ActivityRecognition,
    HealthConnectSteps,
    HealthConnectHistory,
    HealthConnectActivity,
    HealthConnectBackground,
}
