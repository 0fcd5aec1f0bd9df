/*
 * Forwards the goal-notification toggle to NotificationSettingsStore and returns its result,
 * without rescheduling anything.
 */
package dev.garvano.steptracker.ui.settings

import dev.garvano.steptracker.data.settings.NotificationSettingsStore

internal suspend fun setGoalNotificationEnabled(store: NotificationSettingsStore, enabled: Boolean) =
  store.setGoalEnabled(enabled)
