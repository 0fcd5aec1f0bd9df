/*
 * Pairs a granted flag with a callback that asks for notification permission.
 */
package dev.garvano.steptracker.ui.settings

internal class NotificationPermission(val granted: Boolean, val request: () -> Unit)
