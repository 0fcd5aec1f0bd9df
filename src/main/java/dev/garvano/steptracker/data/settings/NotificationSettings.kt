/*
 * Describes which notification kinds are turned on and their reminder rules, as one immutable
 * value.
 */
package dev.garvano.steptracker.data.settings

import dev.garvano.steptracker.core.reminder.ReminderRule

/**
 * The defaults leave only goal notifications on.
 */
data class NotificationSettings(
    val goalEnabled: Boolean = true,
    val reminderEnabled: Boolean = false,
    val reminderRules: List<ReminderRule> = emptyList(),
    val weightReminderEnabled: Boolean = false,
    val weightReminderMinutes: Int = 7 * 60,
)
