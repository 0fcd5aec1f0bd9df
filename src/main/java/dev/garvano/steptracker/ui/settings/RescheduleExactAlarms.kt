package dev.garvano.steptracker.ui.settings

import android.content.Context
import dev.garvano.steptracker.notify.Notifications

/** Reschedules all notifications. */
internal suspend fun rescheduleExactAlarms(context: Context) =
  Notifications.reschedule(context)
