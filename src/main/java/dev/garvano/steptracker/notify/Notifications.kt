/*
 * Posts the app's local notifications and plans the alarms that trigger reminders. Goal notices
 * come through onStepsUpdated, which fires at most once per day, using an in-process marker plus a
 * persisted day. reschedule works out the next step and weight reminder times from
 * NotificationSettingsStore, sets or cancels one broadcast alarm per action, and stores each time
 * as pending. The two fire functions clear their pending time, may post, and then call reschedule
 * so the next alarm is armed again. Every post goes through post, which checks the permission and
 * creates the channels first.
 */
package dev.garvano.steptracker.notify

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import dev.garvano.steptracker.MainActivity
import dev.garvano.steptracker.R
import dev.garvano.steptracker.core.reminder.ReminderPlanner
import dev.garvano.steptracker.core.steps.WidgetContent
import dev.garvano.steptracker.core.steps.WidgetDisplay
import dev.garvano.steptracker.data.diagnostics.DiagnosticKind
import dev.garvano.steptracker.data.diagnostics.DiagnosticsStore
import dev.garvano.steptracker.data.local.MainichiWalkDatabase
import dev.garvano.steptracker.data.repository.StepRepository
import dev.garvano.steptracker.data.repository.TodayStepsResult
import dev.garvano.steptracker.data.settings.AppSettingsStore
import dev.garvano.steptracker.data.settings.NotificationSettingsStore
import dev.garvano.steptracker.data.settings.StepModePreferenceStore
import dev.garvano.steptracker.data.widget.WidgetSnapshotStore
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.flow.first

/**
 * All local notifications. One place for IDs, channels, alarm wiring
 * and the fire logic.
 */
object Notifications {
    /**
     * These action strings also set each alarm's identity. alarmIntent uses their hashCode as the
     * request code, so each action has one alarm slot that setAlarm replaces or cancels.
     */
    const val ACTION_STEP_REMINDER = "dev.garvano.steptracker.STEP_REMINDER"
    const val ACTION_WEIGHT_REMINDER = "dev.garvano.steptracker.WEIGHT_REMINDER"

    /**
     * Channel IDs that ensureChannels registers before each post.
     */
    private const val CHANNEL_GOAL = "goal"
    private const val CHANNEL_REMINDER = "reminder"
    private const val CHANNEL_WEIGHT = "weight_reminder"

    /**
     * Each kind of notification has a fixed ID, so posting it again replaces the one still showing
     * instead of stacking a second copy.
     */
    private const val ID_GOAL = 1
    private const val ID_REMINDER = 2
    private const val ID_WEIGHT = 3

    /**
     * Carries the planned fire time as ISO-8601 text, which fireStepReminder parses back to find
     * the due rules.
     */
    private const val EXTRA_FIRE_AT = "fire_at"

    // Day the goal notice last fired in this process.
    @Volatile private var notifiedDay: LocalDate? = null

    /** Exact alarms need a grant from Android 12 on. */
    fun canScheduleExact(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.getSystemService(AlarmManager::class.java)!!.canScheduleExactAlarms()

    /** POST_NOTIFICATIONS (API 33+) plus the system master switch. */
    fun canPost(context: Context): Boolean {
        // Below API 33 there is no runtime permission, so only the app-level enabled switch
        // decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * Runs before every post. Creating a channel that already exists only updates its name, so
     * repeating the call keeps the user's channel settings.
     */
    fun ensureChannels(context: Context) {
        fun build(
            id: String,
            name: String,
        ) = NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT)

        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannels(
            listOf(
                build(CHANNEL_GOAL, "目標達成"),
                build(CHANNEL_REMINDER, "歩数のリマインド"),
                build(CHANNEL_WEIGHT, "体重の記録のリマインド"),
            ),
        )
    }

    /**
     * Does nothing when posting isn't allowed. All kinds share request code 0 with
     * FLAG_UPDATE_CURRENT, so they reuse one PendingIntent that opens MainActivity.
     */
    private fun post(
        context: Context,
        channel: String,
        id: Int,
        title: String,
        body: String,
    ) {
        if (!canPost(context)) return
        ensureChannels(context)
        val intent =
            PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        val notification =
            NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build()
        try {
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (_: SecurityException) {
            // Permission can be revoked between the check and the post.
        }
    }

    /**
     * Called with a fresh today-count. Fires the goal notice when the day's
     * count has crossed the goal and it hasn't fired today.
     */
    suspend fun onStepsUpdated(
        context: Context,
        steps: Int,
        today: LocalDate = LocalDate.now(),
    ) {
        // Fast path: once this process has posted today, no settings are read. The day saved in
        // the store covers process restarts.
        if (notifiedDay == today) return
        val goal = AppSettingsStore(context).goalSteps.first()
        val store = NotificationSettingsStore(context)
        val settings = store.load()
        if (!ReminderPlanner.shouldNotifyGoal(
                settings.goalEnabled, steps, goal, store.lastGoalNotifiedDay(), today,
            )
        ) {
            return
        }
        // Checked before the day is recorded. A blocked post therefore doesn't mark the day as
        // done, and the notice can still fire if permission returns later that day.
        if (!canPost(context)) return
        // The day is saved before posting, so later calls today stop at the checks above.
        store.setLastGoalNotifiedDay(today)
        notifiedDay = today
        post(
            context,
            CHANNEL_GOAL,
            ID_GOAL,
            "目標を達成しました",
            "今日は ${format(steps)} 歩あるきました。",
        )
        DiagnosticsStore.get(context).log(DiagnosticKind.Repository, "notify goal")
    }

    /** (Re)plans every reminder alarm. */
    suspend fun reschedule(
        context: Context,
        now: LocalDateTime = LocalDateTime.now(),
    ) {
        val store = NotificationSettingsStore(context)
        val settings = store.load()
        val exact = canScheduleExact(context)

        // Null when reminders are off, which makes setAlarm cancel the alarm. Otherwise a
        // still-valid pending time is kept, or the next time is planned from the rules.
        val stepAt =
            if (!settings.reminderEnabled) {
                null
            } else {
                // firing is true only when the stored pending time still matches at least one
                // current rule. keepPending combines this with now.
                val pending = store.pendingStepReminderAt()
                val firing =
                    pending != null &&
                        ReminderPlanner.dueRules(settings.reminderRules, pending).isNotEmpty()
                ReminderPlanner.keepPending(pending, now, firing)
                    ?: ReminderPlanner.nextFire(settings.reminderRules, now)
            }
        // The alarm is set first, then the same value is stored, so the stored pending time
        // matches what AlarmManager holds.
        setAlarm(context, ACTION_STEP_REMINDER, stepAt, exact)
        store.setPendingStepReminderAt(stepAt)

        val weightAt =
            if (!settings.weightReminderEnabled) {
                null
            } else {
                val pending = store.pendingWeightReminderAt()
                // A pending weight time counts as still matching only if its clock time in minutes
                // equals the setting. For example, 21:30 gives 21*60+30 = 1290.
                val firing =
                    pending != null &&
                        pending.hour * 60 + pending.minute == settings.weightReminderMinutes
                ReminderPlanner.keepPending(pending, now, firing)
                    ?: ReminderPlanner.nextDaily(settings.weightReminderMinutes, now)
            }
        setAlarm(context, ACTION_WEIGHT_REMINDER, weightAt, exact)
        store.setPendingWeightReminderAt(weightAt)

        DiagnosticsStore.get(context).log(
            DiagnosticKind.Repository,
            "reminder_schedule step=${stepAt ?: "none"} weight=${weightAt ?: "none"} exact=$exact",
        )
    }

    /**
     * Extras don't take part in PendingIntent matching. So cancel, called with a null fireAt,
     * still finds an alarm that was set with a time.
     */
    private fun alarmIntent(
        context: Context,
        action: String,
        fireAt: LocalDateTime?,
    ): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            action.hashCode(),
            Intent(context, ReminderReceiver::class.java).setAction(action)
                .apply { fireAt?.let { putExtra(EXTRA_FIRE_AT, it.toString()) } },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    private fun setAlarm(
        context: Context,
        action: String,
        fireAt: LocalDateTime?,
        exact: Boolean,
    ) {
        val alarm = context.getSystemService(AlarmManager::class.java)!!
        val pending = alarmIntent(context, action, fireAt)
        if (fireAt == null) {
            alarm.cancel(pending)
            return
        }
        // Converts with the zone in effect now. A later zone change only takes effect at the next
        // reschedule.
        val triggerAt = fireAt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        if (exact) {
            try {
                // Exact delivery works even in Doze, which is what lets reminders land at their
                // set minute.
                alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
                return
            } catch (_: SecurityException) {
                // Exact-alarm permission lost between check and call: degrade to
                // an inexact window rather than crash.
            }
        }
        // Inexact path. The system may move the delivery, but the stored fire time sent in the
        // extra stays as planned.
        alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
    }

    internal suspend fun fireStepReminder(
        context: Context,
        intent: Intent,
    ) {
        val store = NotificationSettingsStore(context)
        // Cleared before reschedule, so reschedule plans afresh instead of keeping the time that
        // just fired.
        store.setPendingStepReminderAt(null)
        val settings = store.load()
        // A missing or unparsable extra gives null. That skips posting but still reschedules.
        val fireAt =
            intent.getStringExtra(EXTRA_FIRE_AT)?.let { runCatching { LocalDateTime.parse(it) }.getOrNull() }
        if (settings.reminderEnabled && fireAt != null) {
            // Rules are matched against the planned time, not now, so a late-delivered alarm still
            // finds the rules it was planned for.
            val due = ReminderPlanner.dueRules(settings.reminderRules, fireAt)
            val goal = AppSettingsStore(context).goalSteps.first()
            val today = todaySteps(context, goal)
            val body = ReminderPlanner.stepReminderBody(due, today, goal)
            // Counts only, never the title or body.
            DiagnosticsStore.get(context).log(
                DiagnosticKind.Repository,
                "reminder_step due=${due.size} steps_known=${today != null} notify=${body != null}",
            )
            // A null body from the planner means nothing should be shown, for example when no rule
            // is due.
            if (body != null) {
                post(context, CHANNEL_REMINDER, ID_REMINDER, "今日の歩数", body)
            }
        }
        // Runs whether or not anything was posted, so the chain of alarms keeps going.
        reschedule(context)
    }

    internal suspend fun fireWeightReminder(context: Context) {
        val store = NotificationSettingsStore(context)
        store.setPendingWeightReminderAt(null)
        val settings = store.load()
        if (settings.weightReminderEnabled) {
            // Today is taken as an epoch day, the key passed to getByDay.
            val today = LocalDate.now().toEpochDay()
            val dao = MainichiWalkDatabase.get(context).weightDao()
            val recordedToday = dao.getByDay(today) != null
            DiagnosticsStore.get(context).log(
                DiagnosticKind.Repository,
                "reminder_weight recorded=$recordedToday",
            )
            // Posts only when no weight entry exists for today.
            if (!recordedToday) {
                post(
                    context,
                    CHANNEL_WEIGHT,
                    ID_WEIGHT,
                    "体重の記録",
                    "今日の体重を記録しましょう。",
                )
            }
        }
        // Re-arms the next daily alarm whatever happened above.
        reschedule(context)
    }

    /**
     * Today's count for the step reminder wording: one live read, falling back
     * to the last published snapshot. Null only when neither exists.
     */
    private suspend fun todaySteps(
        context: Context,
        goal: Int,
    ): Int? {
        // The live read happens only after the user has chosen a step mode. runCatching turns any
        // failure into a fallback to the snapshot.
        val mode = StepModePreferenceStore(context).load()
        if (mode.didChooseMode) {
            val live = runCatching { StepRepository(context).backgroundToday(mode.mode) }.getOrNull()
            if (live is TodayStepsResult.Available) return live.steps
        }
        // The snapshot is evaluated for the current instant and zone. Any content other than Steps
        // gives null.
        val content = WidgetDisplay.content(WidgetSnapshotStore(context).load(), goal, Instant.now(), ZoneId.systemDefault())
        return (content as? WidgetContent.Steps)?.steps
    }

    /**
     * Uses Japanese grouping, so 12345 becomes "12,345".
     */
    private fun format(value: Int): String = NumberFormat.getIntegerInstance(Locale.JAPAN).format(value)
}
