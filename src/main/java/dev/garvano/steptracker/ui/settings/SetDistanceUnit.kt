/*
 * Suspending wrapper that passes the chosen DistanceUnit straight to AppSettingsStore with no
 * other steps.
 */
package dev.garvano.steptracker.ui.settings

import dev.garvano.steptracker.core.steps.DistanceUnit
import dev.garvano.steptracker.data.settings.AppSettingsStore

internal suspend fun setDistanceUnit(settings: AppSettingsStore, unit: DistanceUnit) {
  settings.setDistanceUnit(unit)
}
