/*
 * Forwards one raw sensor counter reading to the repository and passes the resulting today-steps
 * result to the callback.
 */
package dev.garvano.steptracker.data.repository

import java.time.Instant
import java.time.ZoneId

internal suspend fun startLiveFastModeStarted(
    onUpdate: (TodayStepsResult) -> Unit,
    repository: StepRepository,
    rawCounter: Long,
    observedAt: Instant,
    zoneId: ZoneId,
) {
    onUpdate(repository.onSensorCounter(rawCounter, observedAt, zoneId))
}
