/*
 * Builds the settings screen as one scrolling column of cards. Almost every value arrives as a
 * parameter and every change leaves through a callback, so the caller owns and persists the state;
 * the distance unit is the exception, read from and written to an AppSettingsStore held by the
 * screen. Number fields keep a draft locally and hand it over only when committed. Small private
 * helpers draw the shared row shapes and open system screens through intents, ignoring the case
 * where nothing can handle them.
 */
package dev.garvano.steptracker.ui.settings

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.garvano.steptracker.core.steps.DistanceUnit
import dev.garvano.steptracker.core.weight.EnergyWeightSource
import dev.garvano.steptracker.data.healthconnect.HealthConnectAvailability
import dev.garvano.steptracker.data.healthconnect.HealthConnectStepDataSource
import dev.garvano.steptracker.data.repository.StepMode
import dev.garvano.steptracker.data.settings.AppSettingsStore
import dev.garvano.steptracker.ui.MainichiTheme
import dev.garvano.steptracker.ui.components.AppCard
import dev.garvano.steptracker.ui.icons.Remove
import dev.garvano.steptracker.ui.openHealthConnectSettings
import dev.garvano.steptracker.ui.steps.Gate3StepUiState
import dev.garvano.steptracker.ui.weight.WeightUiState
import java.util.Locale
import kotlinx.coroutines.launch

// 設定画面。目標・テーマ・歩数の取り方・距離の単位・からだの設定・通知・アプリについて。

@Composable
fun SettingsScreen(
    theme: MainichiTheme,
    onThemeChange: (MainichiTheme) -> Unit,
    goalSteps: Int,
    onGoalChange: (Int) -> Unit,
    state: Gate3StepUiState,
    onChooseFastMode: () -> Unit,
    onChooseHealthConnectMode: () -> Unit,
    onRequestActivityPermissions: () -> Unit,
    onRequestBackgroundRead: () -> Unit,
    weightState: WeightUiState,
    onHeightCommitted: (Double) -> Unit,
    onSettingWeightCommitted: (Double) -> Unit,
    onEnergyWeightSourceChanged: (EnergyWeightSource) -> Unit,
    onWeightGoalChanged: (Double) -> Unit,
    onWriteWeightChanged: (Boolean) -> Unit,
    onShowForecastChanged: (Boolean) -> Unit,
    onOpenBugReport: () -> Unit,
    onOpenHowTo: () -> Unit,
    onOpenModelDetail: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Needed to run suspend writes (the distance unit, the review mark) from click handlers; the
    // scope is cancelled when this screen leaves composition.
    val scope = rememberCoroutineScope()
    // 距離の単位は、どのコーディネーターも持たないので、ここでストアから読み書きする。
    val appSettings = remember { AppSettingsStore(context) }
    // Until the store emits its first value, the screen shows Kilometer, so the first frame can
    // briefly show kilometres even when another unit is saved.
    val distanceUnit by appSettings.distanceUnit.collectAsState(initial = DistanceUnit.Kilometer)
    // A plain remember, so the open dialog is not restored after the activity is recreated.
    var unitPickerOpen by remember { mutableStateOf(false) }
    val openUnitPicker = { unitPickerOpen = true }
    val closeUnitPicker = { unitPickerOpen = false }
    // Label followed by the suffix in parentheses; the dialog rows below use the same form.
    val unitSummary = "${distanceUnit.label}(${distanceUnit.suffix})"
    // Health Connect の距離があればそれを、無ければ歩数からの概算を表示する。
    val helpText =
        when {
            // The checks run in order: a Health Connect distance for today wins over entered body
            // measurements, which in turn win over the generic estimate.
            state.todayActivity?.distanceMeters != null -> "距離は Health Connect に記録された値を、この単位で表示します。"
            weightState.bodyMetricsEntered -> "距離は歩数と身長から求めた概算を、この単位で表示します。"
            else -> "距離は歩数と一般的な体格から求めた概算を、この単位で表示します。"
        }

    // verticalScroll comes before padding, so the padding is part of the scrolled content rather
    // than a fixed margin around it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // Each button asks for the goal one GOAL_STEP away, passed through clampGoal, and is
        // disabled once the goal reaches its bound, so the callback never gets a value outside the
        // allowed range.
        AppCard(title = "1 日の目標歩数") {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                /*
                 * These icons stand alone in their slot with no Text beside them. That is why
                 * contentDescription is set here, unlike the icon in the notification settings row,
                 * which relies on its label.
                 */
                IconButton(
                    onClick = { onGoalChange(AppSettingsStore.clampGoal(goalSteps - AppSettingsStore.GOAL_STEP)) },
                    enabled = goalSteps > AppSettingsStore.MIN_GOAL_STEPS,
                ) {
                    // Icons.Rounded.Remove comes from dev.garvano.steptracker.ui.icons rather than
                    // the material icon set. Only Add is taken from the library.
                    Icon(
                        imageVector = Icons.Rounded.Remove,
                        contentDescription = "\u76ee\u6a19\u3092 1,000 \u6b69\u6e1b\u3089\u3059"
                    )
                }
                // The %,d pattern with Locale.JAPAN groups thousands: 8000 is shown as "8,000 歩".
                Text(
                    text = String.format(Locale.JAPAN, "%,d 歩", goalSteps),
                    modifier = Modifier.weight(1f),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                IconButton(
                    onClick = { onGoalChange(AppSettingsStore.clampGoal(goalSteps + AppSettingsStore.GOAL_STEP)) },
                    enabled = goalSteps < AppSettingsStore.MAX_GOAL_STEPS,
                ) {
                    // The description is the only accessible label for this control. It should change
                    // together with the paired Remove icon above, so the two buttons stay symmetric.
                    Icon(
                        imageVector = Icons.Rounded.Add,
                        contentDescription = "\u76ee\u6a19\u3092 1,000 \u6b69\u5897\u3084\u3059"
                    )
                }
            }
            // This range text is a fixed string and is not derived from the AppSettingsStore
            // constants the buttons use.
            Note("1,000 歩から 50,000 歩まで、1,000 歩ずつ変えられます。", theme)
        }

        // Dark and light options are listed in separate groups; a row shows as selected when its
        // option equals the current theme.
        AppCard(title = "テーマ") {
            Text("暗いテーマ", fontWeight = FontWeight.SemiBold)
            MainichiTheme.Dark.forEach { option ->
                RadioRow(option.label, option == theme) { onThemeChange(option) }
            }
            Text("明るいテーマ", fontWeight = FontWeight.SemiBold)
            MainichiTheme.Light.forEach { option ->
                RadioRow(option.label, option == theme) { onThemeChange(option) }
            }
        }

        AppCard(title = "今日の歩数") {
            // Both mode rows are selected only after a mode was chosen, so before the first choice
            // neither radio is on. The fast row stays visible but disabled when the device does
            // not support it.
            RadioRow(
                label = if (state.fastModeSupported) "高速モード" else "高速モード(この端末では使えません)",
                selected = state.didChooseMode && state.mode == StepMode.Fast,
                enabled = state.fastModeSupported,
                onClick = onChooseFastMode,
            )
            RadioRow(
                label = "Health Connect モード",
                selected = state.didChooseMode && state.mode == StepMode.HealthConnect,
                onClick = onChooseHealthConnectMode,
            )
            Note("高速モードは端末の歩数センサーで、Health Connect モードは Health Connect のデータで今日の歩数を数えます。", theme)
            // 許可の画面が二度と出なくなったときは、Android の設定から「身体活動」を許可してもらう。
            if (state.didChooseMode && state.mode == StepMode.Fast && !state.activityRecognitionGranted) {
                // The warning and the settings button appear only when fast mode is the chosen
                // mode and activity recognition is still not granted.
                Text(
                    text = "高速モードには「身体活動」の許可が必要です。",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp,
                )
                TextButton(onClick = { openAppDetailsSettings(context) }) {
                    // The same text exists as a singleton in the notification settings file. Keys are
                    // per call site, so each screen gets its own cached instance.
                    Text("\u8a2d\u5b9a\u3092\u958b\u304f")
                }
            }
        }

        // The Health Connect card is left out entirely unless Health Connect reports Available.
        if (state.healthConnectAvailability == HealthConnectAvailability.Available) {
            HealthConnectCard(theme, state, onRequestActivityPermissions, onRequestBackgroundRead)
        }

        AppCard(title = "距離の単位") {
            // The whole row opens the unit dialog; onClickLabel gives accessibility services a
            // name for that action.
            Row(
                modifier =
                    Modifier.fillMaxWidth()
                        .clickable(onClickLabel = "変更", onClick = openUnitPicker)
                        .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("単位", modifier = Modifier.weight(1f))
                Text(unitSummary, color = theme.textSecondary)
            }
            Note(helpText, theme)
        }

        AppCard(title = "からだの設定") {
            // A null height leaves the field empty instead of showing a number.
            NumberSettingRow("身長", weightState.heightCm, "cm", onHeightCommitted)
            NumberSettingRow("体重", weightState.settingWeightKg, "kg", onSettingWeightCommitted)
            Text("消費カロリーの計算に使う体重", fontWeight = FontWeight.SemiBold)
            // The two source radios are mutually exclusive by comparing the single
            // energyWeightSource value; clicking either passes the chosen enum value to the
            // caller.
            RadioRow(
                label = "最新の体重の記録",
                selected = weightState.energyWeightSource == EnergyWeightSource.LATEST_RECORD,
            ) { onEnergyWeightSourceChanged(EnergyWeightSource.LATEST_RECORD) }
            RadioRow(
                label = "上の体重",
                selected = weightState.energyWeightSource == EnergyWeightSource.FIXED,
            ) { onEnergyWeightSourceChanged(EnergyWeightSource.FIXED) }
            // %.1f rounds to one decimal, so an effective weight of 62.46 is shown as 62.5.
            Note(String.format(Locale.JAPAN, "いまは %.1f kg で計算しています。", weightState.effectiveWeightKg), theme)
            // 目標体重は 0 を「未設定」として保存する。
            NumberSettingRow("目標体重", weightState.weightGoalKg.takeIf { it > 0.0 }, "kg", onWeightGoalChanged)
            // The clear button appears only while a goal is set and clears it by committing 0.0.
            if (weightState.weightGoalKg > 0.0) {
                TextButton(onClick = { onWeightGoalChanged(0.0) }) {
                    Text("\u76ee\u6a19\u4f53\u91cd\u3092\u3084\u3081\u308b")
                }
            }
            SwitchRow("Health Connect に書き込む", weightState.writeToHealthConnect, onWriteWeightChanged)
            SwitchRow("体重の予測を表示する", weightState.showsForecast, onShowForecastChanged)
            WeightReminderRows(theme)
        }

        GoalNotificationCard(theme)
        ReminderCard(theme)

        AppCard(title = "このアプリについて") {
            LinkRow("使い方", theme, onOpenHowTo)
            LinkRow("くわしいしくみ", theme, onOpenModelDetail)
            // The review mark is launched whether or not a store page actually opened, because
            // openStoreListing swallows the failure.
            LinkRow("レビューを書く", theme) {
                openStoreListing(context)
                scope.launch { markReviewOpened(context) }
            }
            LinkRow("不具合を送る", theme, onOpenBugReport)
        }
    }

    // The dialog lives in this composable, so its writes run on the screen's scope and closing the
    // dialog does not cancel them.
    if (unitPickerOpen) {
        AlertDialog(
            onDismissRequest = closeUnitPicker,
            confirmButton = { TextButton(onClick = closeUnitPicker) { Text("閉じる") } },
            title = { Text("距離の単位") },
            text = {
                Column {
                    // Entries come in declaration order. A pick launches the write and closes the
                    // dialog at once; the shown unit changes only when the store's flow emits the
                    // new value.
                    DistanceUnit.entries.forEach { unit ->
                        RadioRow("${unit.label}(${unit.suffix})", unit == distanceUnit) {
                            scope.launch { setDistanceUnit(appSettings, unit) }
                            closeUnitPicker()
                        }
                    }
                }
            },
        )
    }
}

/**
 * Offers the Health Connect actions: a button appears for each kind of access still missing, and
 * there is always a shortcut to the Health Connect settings.
 */
@Composable
private fun HealthConnectCard(
    theme: MainichiTheme,
    state: Gate3StepUiState,
    onRequestActivityPermissions: () -> Unit,
    onRequestBackgroundRead: () -> Unit,
) {
    val context = LocalContext.current
    // A set difference: the activity permissions the data source wants, minus those already
    // granted; an empty result hides the request button.
    val missingActivity = HealthConnectStepDataSource.activityPermissions - state.activityPermissionsGranted
    AppCard(title = "Health Connect") {
        if (missingActivity.isNotEmpty()) {
            OutlinedButton(onClick = onRequestActivityPermissions, modifier = Modifier.fillMaxWidth()) {
                Text("\u8ddd\u96e2\u30fb\u6d88\u8cbb\u30ab\u30ed\u30ea\u30fc\u30fb\u4e0a\u3063\u305f\u968e\u6570\u306e\u8aad\u307f\u53d6\u308a\u3092\u8a31\u53ef\u3059\u308b")
            }
        }
        // The background button needs the feature to be available and not yet granted, so on
        // devices without background reads it never shows.
        if (state.backgroundReadAvailable && !state.backgroundReadGranted) {
            OutlinedButton(onClick = onRequestBackgroundRead, modifier = Modifier.fillMaxWidth()) {
                Text("\u30a2\u30d7\u30ea\u3092\u9589\u3058\u3066\u3044\u308b\u3068\u304d\u306e\u8aad\u307f\u53d6\u308a\u3092\u8a31\u53ef\u3059\u308b")
            }
        }
        // This button is always shown, even when every permission is granted, as the way to review
        // or revoke access.
        OutlinedButton(onClick = { openHealthConnectSettings(context) }, modifier = Modifier.fillMaxWidth()) {
            // Health Connect is written directly inside the label string, so renaming the
            // service in the UI means editing this literal.
            Text("Health Connect \u3067\u78ba\u8a8d\u3059\u308b")
        }
        Note("許可の画面が出ないときは、Health Connect の「アプリの権限」から許可してください。", theme)
    }
}

/** 数値の設定行。入力中の値は、確定(完了キー・フォーカスを外す・画面を離れる)したときに渡す。 */
@Composable
private fun NumberSettingRow(
    label: String,
    value: Double?,
    unit: String,
    onCommit: (Double) -> Unit,
) {
    // Keyed on value, so the draft resets whenever the caller passes a new value. numberText drops
    // a trailing .0 (170.0 shows as 170), and null gives an empty field.
    var text by remember(value) { mutableStateOf(value?.let(::numberText) ?: "") }
    // 読めない値や、変わっていない値は渡さない。
    val commit = {
        val number = text.toDoubleOrNull()
        if (number != null && number != value) onCommit(number)
    }
    // rememberUpdatedState keeps the newest commit, which closes over the current text and value,
    // for the dispose callback below.
    val latestCommit = rememberUpdatedState(commit)
    // Keyed on Unit, the effect starts once; its onDispose commits a pending edit when the row
    // leaves composition, for example when the user leaves the screen.
    DisposableEffect(Unit) {
        // Reads the State at dispose time, so the latest commit lambda runs, not the first.
        onDispose { latestCommit.value.invoke() }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.width(140.dp).onFocusChanged { if (!it.isFocused) commit() },
            singleLine = true,
            suffix = { Text(unit) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { commit() }),
        )
    }
}

/**
 * value % 1.0 is zero only for whole numbers: 65.0 becomes "65" and 65.5 stays "65.5".
 */
private fun numberText(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()

@Composable
private fun RadioRow(
    label: String,
    selected: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The whole row is the click target with the RadioButton role, so accessibility services
    // announce one radio item rather than a row plus a button.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick)
                .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick = null makes the button only show state; clicks go to the row's selectable.
        RadioButton(selected = selected, onClick = null, enabled = enabled)
        Spacer(Modifier.width(8.dp))
        Text(label)
    }
}

@Composable
private fun LinkRow(
    label: String,
    theme: MainichiTheme,
    onClick: () -> Unit,
) {
    // The whole row is clickable; the arrow has a null contentDescription, so the label is the
    // only text announced.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
            contentDescription = null,
            tint = theme.textSecondary,
        )
    }
}

/** ラベルとスイッチの行。行のどこを押しても切り替わる。 */
@Composable
internal fun SwitchRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // toggleable with the Switch role makes the whole row the control; the Switch itself has a
    // null handler and only shows the state.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
                .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

// 補足用の小さめの控えめな文字
@Composable
internal fun Note(text: String, theme: MainichiTheme) {
    // Muted 13 sp text in the theme's secondary colour, used for help lines under the settings.
    Text(text, color = theme.textSecondary, fontSize = 13.sp)
}

/** アプリ情報の画面を開く(許可をあとから変えるため)。 */
private fun openAppDetailsSettings(context: Context) {
    // runCatching swallows any exception, such as no activity handling the intent, so a failed
    // launch does nothing. FLAG_ACTIVITY_NEW_TASK lets the launch work even from a context that is
    // not an Activity.
    runCatching {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/** ストアのこのアプリのページを開く。開けなければブラウザで開く。 */
private fun openStoreListing(context: Context) {
    // It tries the market: scheme first and falls back to the https store URL when no app handles
    // it; only ActivityNotFoundException is caught, so other exceptions still reach the caller.
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (e: ActivityNotFoundException) {
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (e: ActivityNotFoundException) {
            // 開ける画面が無い場合は何もしない。
        }
    }
}
