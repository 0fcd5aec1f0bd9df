/*
 * Weight reminder toggle; works like the reminder setter but writes the weight flag.
 */
package dev.garvano.steptracker.ui.settings

import android.content.Context
import dev.garvano.steptracker.data.settings.NotificationSettingsStore
import dev.garvano.steptracker.notify.Notifications

/** Flips the store and reschedules notifications. */
internal suspend fun setWeightReminderNotification(
  store: NotificationSettingsStore,
  enabled: Boolean,
  context: Context,
) {
  store.setWeightReminderEnabled(enabled)
  // Ordered after the awaited write, so settings read while rescheduling include the new flag.
  Notifications.reschedule(context)
}
