/*
 * Shows reminder notifications without blocking the main thread. onReceive calls goAsync, then
 * launches a coroutine on Dispatchers.Default. That coroutine picks a Notifications call based on
 * the intent action and finishes the pending result once the call has run.
 */
package dev.garvano.steptracker.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * リマインダーのアラームを受けて通知を出す。
 * それ以外のアクションではリマインダーを再予約する。
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync で受信を延長し、バックグラウンドで処理する。
        val pending = goAsync()
        // The application context is captured so the coroutine, which outlives onReceive, does not
        // keep the receiver's context.
        val app = context.applicationContext
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            try {
                when (intent.action) {
                    "dev.garvano.steptracker.STEP_REMINDER" -> Notifications.fireStepReminder(app, intent)
                    "dev.garvano.steptracker.WEIGHT_REMINDER" -> Notifications.fireWeightReminder(app)
                    else -> Notifications.reschedule(app) // その他のアクション → リマインダーを再予約
                }
            } finally {
                // Running finish in finally releases the broadcast even if a Notifications call
                // throws.
                pending.finish()
            }
        }
    }
}
