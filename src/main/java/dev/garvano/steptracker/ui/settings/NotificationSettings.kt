/*
 * Builds the notification part of the settings screen in Compose. It has a goal-notification
 * switch, a list of reminder rules with an editor dialog, and a weight-record reminder with a time
 * dialog. Each public composable reads NotificationSettings through its own
 * NotificationSettingsStore and passes changes to suspend calls launched on its remembered
 * coroutine scope. Turning a switch on also requests the notification permission. Permission and
 * exact-alarm state live in remembered Compose state and are re-read on every resume, so changes
 * made in the system settings show up on return. Reminder edits go through saveReminderRules,
 * which stores the list before calling Notifications.reschedule.
 */
package dev.garvano.steptracker.ui.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect
import dev.garvano.steptracker.core.reminder.ReminderRule
import dev.garvano.steptracker.data.settings.NotificationSettings
import dev.garvano.steptracker.data.settings.NotificationSettingsStore
import dev.garvano.steptracker.notify.Notifications
import dev.garvano.steptracker.ui.MainichiTheme
import dev.garvano.steptracker.ui.components.AppCard
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 通知設定セクション。目標達成通知・リマインド・体重の記録リマインドの設定を扱う。

@Composable
private fun rememberNotificationPermission(): NotificationPermission {
    val context = LocalContext.current
    // Seeded from Notifications.canPost at first composition. The plain remember has no key, so
    // the value changes only through the resume effect and the launcher callback below.
    var granted by remember { mutableStateOf(Notifications.canPost(context)) }

    // 設定アプリから戻ったときにも、許可状態を取り直す。
    LifecycleResumeEffect(Unit) {
        granted = Notifications.canPost(context)
        // LifecycleResumeEffect must end with onPauseOrDispose. Nothing needs undoing on pause, so
        // the block is empty.
        onPauseOrDispose {}
    }

    // The result callback ignores the boolean the contract hands back and re-queries canPost, so
    // granted always comes from the same check used elsewhere.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted = Notifications.canPost(context) }

    return NotificationPermission(granted) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. On older versions request()
        // does nothing, and granted stays whatever canPost reports.
        if (Build.VERSION.SDK_INT >= 33) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}

/** 時刻どおりの通知が許可されているかを返す。 */
@Composable
private fun rememberExactAlarmAllowed(): Boolean {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // allowed also serves as the previous value for the transition check in the resume effect.
    var allowed by remember { mutableStateOf(Notifications.canScheduleExact(context)) }
    // 許可が false→true に変わったときだけ、予約を取り直す。
    LifecycleResumeEffect(Unit) {
        val now = Notifications.canScheduleExact(context)
        // On the first resume allowed already equals now, so nothing is rescheduled. The coroutine
        // runs on the composable's scope and is cancelled if the screen leaves composition.
        if (now && !allowed) scope.launch { rescheduleExactAlarms(context) }
        allowed = now
        onPauseOrDispose {}
    }
    return allowed
}

/** 通知設定のストアと、現在の設定値を返す。 */
@Composable
private fun rememberNotificationSettings(): Pair<NotificationSettingsStore, NotificationSettings> {
    val context = LocalContext.current
    // Each caller remembers its own store instance; the three public composables do not share one.
    val store = remember { NotificationSettingsStore(context) }
    // Until the flow first emits, the UI shows NotificationSettings() defaults, so switches can
    // briefly show default values before the stored ones arrive.
    val settings by store.settings.collectAsState(initial = NotificationSettings())
    return store to settings
}

@Composable
private fun PermissionWarning(
    permission: NotificationPermission,
    theme: MainichiTheme,
) {
    // Shows nothing while notifications may be posted. Otherwise it shows an error-colored
    // message, a request button on API 33 and above, and a button that opens the app's
    // notification settings.
    if (permission.granted) return
    val context = LocalContext.current
    Text(
        text = "通知が許可されていないため、お知らせできません。",
        color = MaterialTheme.colorScheme.error,
        fontSize = 13.sp,
    )
    Row {
        // Android 13 以上では、その場で許可を求められる。
        if (Build.VERSION.SDK_INT >= 33) {
            TextButton(onClick = permission.request) {
                Text("\u8a31\u53ef\u3059\u308b")
            }
        }
        TextButton(onClick = { openNotificationSettings(context) }) {
            Text("\u7aef\u672b\u306e\u8a2d\u5b9a\u3092\u958b\u304f")
        }
    }
}

@Composable
private fun ExactAlarmNotice(
    allowed: Boolean,
    permission: NotificationPermission,
    theme: MainichiTheme,
) {
    // 通知自体が許可されていないなら、まずそちらを促す。
    if (allowed || !permission.granted) return
    // Because of the early return, this notice and PermissionWarning never show together: the
    // warning needs granted to be false, and this notice needs it to be true.
    val context = LocalContext.current
    Text(
        text = "時刻どおりにお知らせするには、Android の設定で「アラームとリマインダー」を許可してください。許可しない場合は、1 時間ほど遅れることがあります。",
        color = theme.textPrimary,
        fontSize = 13.sp,
    )
    // openExactAlarmSettings falls back to the app details screen when the exact-alarm screen
    // can't be started.
    TextButton(onClick = { openExactAlarmSettings(context) }) {
        Text("\u8a2d\u5b9a\u3092\u958b\u304f")
    }
}

/** 目標達成のお知らせカード(通知／目標達成のお知らせ)。 */
@Composable
fun GoalNotificationCard(theme: MainichiTheme) {
    val scope = rememberCoroutineScope()
    val (store, settings) = rememberNotificationSettings()
    val permission = rememberNotificationPermission()

    AppCard(title = "通知") {
        // The store write and the permission request start together. The request happens only when
        // switching on, and it has an effect only on API 33 and above.
        SwitchRow("目標達成をお知らせ", settings.goalEnabled) { on ->
            scope.launch {
                setGoalNotificationEnabled(store, on)
            }
            if (on) permission.request()
        }
        // OFF のときは理由説明を出さない。
        if (settings.goalEnabled) PermissionWarning(permission, theme)
        Note("目標歩数に到達したときに 1 日 1 回だけお知らせします。", theme)
    }
}

// --- リマインド --------------------------------------------------------------

@Composable
fun ReminderCard(theme: MainichiTheme) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val (store, settings) = rememberNotificationSettings()
    val permission = rememberNotificationPermission()
    val exactAlarmAllowed = rememberExactAlarmAllowed()
    // null means no dialog. A non-null value is either a rule from the list being edited or a
    // fresh ReminderRule.default() being added.
    var editing by remember { mutableStateOf<ReminderRule?>(null) }

    // The notices, the empty-list error, the rule rows and the add button appear only while
    // reminders are on; the two Notes always show.
    AppCard(title = "リマインド") {
        SwitchRow("リマインドする", settings.reminderEnabled) { on ->
            scope.launch {
                setReminderNotification(store, on, context)
            }
            if (on) permission.request()
        }
        if (settings.reminderEnabled) {
            PermissionWarning(permission, theme)
            ExactAlarmNotice(exactAlarmAllowed, permission, theme)
            if (settings.reminderRules.isEmpty()) {
                // 設定は ON でも、通知先が 1 つも無ければ何も飛ばない。それを隠さない。
                Text(
                    text = "リマインドが 1 件も登録されていないため通知されません。",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp,
                )
            }
            settings.reminderRules.forEach { rule ->
                ReminderRow(rule, theme) { editing = rule }
            }
            // Adding only opens the dialog; nothing is stored until the dialog saves.
            TextButton(onClick = { editing = ReminderRule.default() }) {
                Icon(
                    imageVector = Icons.Rounded.Add,
                    contentDescription = null,
                )
                Spacer(Modifier.width(6.dp))
                Text("\u30ea\u30de\u30a4\u30f3\u30c9\u3092\u8ffd\u52a0")
            }
        }
        Note("設定した時刻に、目標までの残り歩数をお知らせします。同じ時刻でも曜日や条件を変えて複数登録できます。削除は、リマインドをタップして開いた画面から行えます。", theme)
        Note("残り歩数は、その時点でアプリが読めた歩数から計算します。読めなかったときは、数字を入れずにお知らせします。", theme)
    }

    editing?.let { rule ->
        val isNew = settings.reminderRules.none { it.id == rule.id }
        ReminderEditorDialog(
            rule = rule,
            isNew = isNew,
            theme = theme,
            onDismiss = { editing = null },
            onSave = { saved ->
                val rules =
                    if (isNew) {
                        settings.reminderRules + saved
                    } else {
                        // With rules [A, B] and B edited, map gives [A, B'] and keeps the order. A
                        // new rule C instead gives [A, B, C].
                        settings.reminderRules.map { if (it.id == saved.id) saved else it }
                    }
                saveReminderRules(scope, store, context, rules)
                editing = null
            },
            onDelete = {
                saveReminderRules(scope, store, context, settings.reminderRules.filter { it.id != rule.id })
                editing = null
            },
        )
    }
}

/**
 * Runs the write and Notifications.reschedule in one coroutine, so rescheduling starts only after
 * setReminderRules returns. The editor callbacks close the dialog right after calling this,
 * without waiting for the write.
 */
private fun saveReminderRules(scope: CoroutineScope, store: NotificationSettingsStore, context: Context, rules: List<ReminderRule>) {
    scope.launch {
        store.setReminderRules(rules)
        Notifications.reschedule(context)
    }
}

@Composable
private fun ReminderRow(
    rule: ReminderRule,
    theme: MainichiTheme,
    onClick: () -> Unit,
) {
    // The whole row is the click target, and its onClickLabel is exposed to accessibility services
    // as the action name.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .clickable(onClickLabel = "編集", onClick = onClick)
                .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(rule.timeLabel, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // weekdayLabel turns error-colored when rule.isActive is false.
            Text(
                rule.weekdayLabel,
                color = if (rule.isActive) theme.textSecondary else MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
            )
            Text(rule.conditionLabel, color = theme.textSecondary, fontSize = 13.sp)
        }
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
            contentDescription = null,
            tint = theme.textSecondary,
        )
    }
}

/** リマインドの作成・編集ダイアログ。 */
@Composable
private fun ReminderEditorDialog(
    rule: ReminderRule,
    isNew: Boolean,
    theme: MainichiTheme,
    onDismiss: () -> Unit,
    onSave: (ReminderRule) -> Unit,
    onDelete: () -> Unit,
) {
    // These remembered states are seeded from rule once, when the dialog enters composition. They
    // are not reset if rule changes while the dialog stays shown.
    val timeState =
        rememberTimePickerState(
            initialHour = rule.hour,
            initialMinute = rule.minute,
            is24Hour = true, // 24 時間表記。AM/PM を出さない。
        )
    var weekdays by remember { mutableStateOf(rule.weekdays) }
    var threshold by remember { mutableStateOf(rule.thresholdPercent) }

    // Save copies rule with minutes = hour * 60 + minute, e.g. 07:30 gives 450, plus the edited
    // weekdays and threshold. The id is unchanged, and that id is what ReminderCard's onSave
    // matches on. Cancel and outside taps both call onDismiss and discard the edits.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onSave(rule.copy(minutes = timeState.hour * 60 + timeState.minute, weekdays = weekdays, thresholdPercent = threshold))
            }) {
                Text("\u4fdd\u5b58", fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("\u30ad\u30e3\u30f3\u30bb\u30eb")
            }
        },
        title = {
            Text("\u30ea\u30de\u30a4\u30f3\u30c9")
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                TimeInput(state = timeState)

                Text("曜日", fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Weekday numbers run from 1 to 7 and index WEEKDAY_SYMBOLS from 0, so day 1
                    // shows WEEKDAY_SYMBOLS[0]. Tapping a circle adds its number to weekdays or
                    // removes it.
                    for (index in 1..7) {
                        val selected = index in weekdays
                        Box(
                            modifier =
                                Modifier.size(34.dp)
                                    .background(
                                        color = if (selected) theme.accentStart else theme.textSecondary.copy(alpha = 0.15f),
                                        shape = CircleShape,
                                    )
                                    .selectable(
                                        selected = selected,
                                        role = androidx.compose.ui.semantics.Role.Checkbox,
                                    ) { weekdays = if (selected) weekdays - index else weekdays + index },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                ReminderRule.WEEKDAY_SYMBOLS[index - 1],
                                color = if (selected) Color.White else theme.textSecondary,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                fontSize = 14.sp,
                            )
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The preset buttons replace the whole selection rather than adding to it.
                    OutlinedButton(onClick = { weekdays = ReminderRule.ALL_WEEKDAYS }) {
                        Text("\u6bce\u65e5")
                    }
                    OutlinedButton(onClick = { weekdays = ReminderRule.WEEKDAYS }) {
                        Text("\u5e73\u65e5")
                    }
                    OutlinedButton(onClick = { weekdays = ReminderRule.WEEKEND }) {
                        Text("\u571f\u65e5")
                    }
                }
                if (weekdays.isEmpty()) { // 空だと何も鳴らない。黙って受け入れず、その場で理由を出す。
                    Text(
                        text = "曜日が 1 つも選ばれていないため通知されません。",
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 13.sp,
                    )
                }

                Text("通知する条件", fontWeight = FontWeight.SemiBold)
                // Each threshold gets one radio row. The row handles the tap, not the RadioButton
                // (onClick = null), so the whole line is selectable.
                ReminderRule.THRESHOLDS.forEach { value ->
                    val selected = threshold == value
                    Row(
                        modifier =
                            Modifier.fillMaxWidth()
                                .selectable(selected = selected, role = androidx.compose.ui.semantics.Role.RadioButton) {
                                    threshold = value
                                },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = selected, onClick = null)
                        Spacer(Modifier.width(8.dp))
                        // Values of 100 or more get the label for not reaching the goal; smaller
                        // values show the percentage, e.g. 50 gives 目標の 50% 未満.
                        Text(if (value >= 100) "目標に届いていないとき" else "目標の $value% 未満")
                    }
                }
                Text(
                    text = "その時刻に条件を満たしていなければ通知します。すでに条件を超えて歩いている日は通知しません。",
                    color = theme.textSecondary,
                    fontSize = 13.sp,
                )
                // Delete appears only for rules already in the stored list.
                if (!isNew) {
                    TextButton(onClick = onDelete) {
                        // The error color is read from MaterialTheme at each composition, so it
                        // follows theme changes.
                        Text(
                            "\u3053\u306e\u30ea\u30de\u30a4\u30f3\u30c9\u3092\u524a\u9664",
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            }
        },
    )
}

// --- 体重の記録リマインド ----------------------------------------------------

/** 体重の記録リマインドの設定行。 */
@Composable
fun WeightReminderRows(theme: MainichiTheme) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val (store, settings) = rememberNotificationSettings()
    val permission = rememberNotificationPermission()
    val exactAlarmAllowed = rememberExactAlarmAllowed()
    // True while the time dialog is shown.
    var editingTime by remember { mutableStateOf(false) }

    // Same pattern as the other switches: launch the store write, and request permission only when
    // turning on.
    SwitchRow("体重の記録をリマインド", settings.weightReminderEnabled) { on ->
        scope.launch {
            setWeightReminderNotification(store, on, context)
        }
        if (on) permission.request()
    }
    // OFF のときは理由説明を出さない。
    if (settings.weightReminderEnabled) {
        PermissionWarning(permission, theme)
        ExactAlarmNotice(exactAlarmAllowed, permission, theme)
        Row(
            modifier =
                Modifier.fillMaxWidth()
                    .clickable(onClickLabel = "時刻を変える") { editingTime = true }
                    .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("リマインドの時刻", modifier = Modifier.weight(1f))
            // Stored minutes are split into hours and zero-padded minutes, e.g. 1290 shows 21:30.
            // Locale.US keeps the digits ASCII whatever the device locale.
            Text(
                text = "%d:%02d".format(Locale.US, settings.weightReminderMinutes / 60, settings.weightReminderMinutes % 60),
                color = theme.textSecondary,
            )
        }
    }

    if (editingTime) {
        // Setting editingTime to false removes the dialog from composition, so each opening seeds
        // it fresh from the stored minutes.
        WeightReminderTimeDialog(
            minutes = settings.weightReminderMinutes,
            onDismiss = { editingTime = false },
            onSave = { minutes ->
                editingTime = false
                scope.launch {
                    // The dialog closes before the write is launched, so the row keeps showing the
                    // old time until the store emits the new value.
                    setWeightReminderMinutes(store, minutes, context)
                }
            },
        )
    }
}

@Composable
private fun WeightReminderTimeDialog(
    minutes: Int,
    onDismiss: () -> Unit,
    onSave: (Int) -> Unit,
) {
    // Splits minutes back into hour and minute, e.g. 450 gives 7 and 30; Save joins them with hour
    // * 60 + minute.
    val timeState =
        rememberTimePickerState(
            initialHour = minutes / 60,
            initialMinute = minutes % 60,
            is24Hour = true, // 24 時間表記。AM/PM を出さない。
        )
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(timeState.hour * 60 + timeState.minute) }) {
                Text("\u4fdd\u5b58")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("\u30ad\u30e3\u30f3\u30bb\u30eb")
            }
        },
        title = {
            Text("\u30ea\u30de\u30a4\u30f3\u30c9\u306e\u6642\u523b")
        },
        text = { TimeInput(state = timeState) },
    )
}

// --- 設定画面への導線 ---------------------------------------------------------

/**
 * 時刻どおりの通知(アラームとリマインダー)の許可画面を開く。
 * 開けないとき、または Android 12 未満では、アプリ情報の画面を開く。
 */
private fun openExactAlarmSettings(context: Context) {
    // The package URI points the settings screen at this app.
    val package_ = Uri.parse("package:" + context.packageName)
    // ACTION_REQUEST_SCHEDULE_EXACT_ALARM exists from API 31. If starting it throws, runCatching
    // swallows the error and the app details screen is tried next.
    if (Build.VERSION.SDK_INT >= 31) {
        // onSuccess is inline, so its return leaves openExactAlarmSettings and skips the fallback.
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
            context.startActivity(
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, package_).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.onSuccess { return }
    }
    // A failure here is swallowed too, and then the button does nothing.
    runCatching {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, package_).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/**
 * Opens the app's notification settings page, naming the app through EXTRA_APP_PACKAGE. Any
 * exception from startActivity is swallowed.
 */
private fun openNotificationSettings(context: Context) {
    runCatching {
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
