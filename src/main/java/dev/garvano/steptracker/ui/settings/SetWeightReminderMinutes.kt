/*
 * Weight reminder time setter; minutes is passed through without validation.
 */
package dev.garvano.steptracker.ui.settings

import android.content.Context
import dev.garvano.steptracker.data.settings.NotificationSettingsStore
import dev.garvano.steptracker.notify.Notifications

/** Stores the new time-of-day, then reschedules notifications. */
internal suspend fun setWeightReminderMinutes(
  store: NotificationSettingsStore,
  minutes: Int,
  context: Context,
) {
  store.setWeightReminderMinutes(minutes)
  // Runs after the awaited write, so a reschedule that reads settings gets the new minutes.
  Notifications.reschedule(context)
}
