/*
 * Renders the home screen of a step tracker as a pull-to-refresh, width-capped scrolling column
 * whose content depends on the step state. Before the state is initialized it shows a preparing
 * card. Until a step mode is chosen it shows a card offering the two modes. After that it shows
 * today's section, summary tiles, the hourly, weekly and heatmap cards when their lists have the
 * expected shape, and records. Every user action is handed to a caller callback or to the Health
 * Connect helpers, so this file only reads Gate3StepUiState and holds no state of its own.
 */
package dev.garvano.steptracker.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.garvano.steptracker.core.steps.StepStatistics
import dev.garvano.steptracker.data.repository.StepMode
import dev.garvano.steptracker.data.repository.StepsUnavailableReason
import dev.garvano.steptracker.data.repository.TodayStepsResult
import dev.garvano.steptracker.ui.MainichiTheme
import dev.garvano.steptracker.ui.components.AppCard
import dev.garvano.steptracker.ui.components.StepRing
import dev.garvano.steptracker.ui.openHealthConnectInStore
import dev.garvano.steptracker.ui.openHealthConnectSettings
import dev.garvano.steptracker.ui.steps.Gate3StepUiState
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Every branch below is chosen from stepState alone. The caller owns every change that follows a
 * tap or refresh, and the new state has to come back in through these parameters.
 */
@Composable
fun HomeScreen(
    theme: MainichiTheme,
    stepState: Gate3StepUiState,
    goalSteps: Int,
    heightCm: Double,
    energyWeightKg: Double,
    bodyMetricsEntered: Boolean,
    activityHintDismissed: Boolean,
    onRequestActivityPermissions: () -> Unit,
    onDismissActivityHint: () -> Unit,
    onOpenDay: (LocalDate) -> Unit,
    onChooseFastMode: () -> Unit,
    onChooseHealthConnectMode: () -> Unit,
    onRefreshSteps: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The pull gesture calls onRefreshSteps, and the indicator follows stepState.isRefreshing. The
    // caller must raise that flag and later clear it, or the spinner stays visible.
    PullToRefreshBox(
        isRefreshing = stepState.isRefreshing,
        onRefresh = onRefreshSteps,
        modifier = modifier.fillMaxSize(),
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
        ) {
            // The width is capped only when more than 760dp is available. For example, 800dp gives
            // a centred 720dp column with 40dp on each side, while 740dp gives the full 740dp.
            val contentMaxWidth = if (maxWidth > 760.dp) 720.dp else maxWidth

            // widthIn comes before fillMaxWidth, so the fill stops at the cap. verticalScroll
            // comes before padding, so the padding scrolls with the content instead of staying
            // fixed at the edges.
            Column(
                modifier = Modifier
                    .widthIn(max = contentMaxWidth)
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // The three states are exclusive and checked in order, so the mode choice is never
                // offered before the step state is ready.
                if (!stepState.initialized) {
                    AppCard(title = "今日の歩数") {
                        Text("歩数機能を準備しています。", color = theme.textSecondary)
                    }
                } else if (!stepState.didChooseMode) {
                    StepModeIntroCard(
                        fastModeSupported = stepState.fastModeSupported,
                        theme = theme,
                        onChooseFastMode = onChooseFastMode,
                        onChooseHealthConnectMode = onChooseHealthConnectMode,
                    )
                } else {
                    TodayStepsSection(
                        theme = theme,
                        stepState = stepState,
                        goalSteps = goalSteps,
                        onOpenDay = onOpenDay,
                        onChooseFastMode = onChooseFastMode,
                        onChooseHealthConnectMode = onChooseHealthConnectMode,
                        onRefreshSteps = onRefreshSteps,
                    )
                }

                // The lower cards appear only once a mode has been chosen, matching the else
                // branch above.
                if (stepState.initialized && stepState.didChooseMode) {
                    SummaryTiles(
                        stepState = stepState,
                        heightCm = heightCm,
                        energyWeightKg = energyWeightKg,
                        bodyMetricsEntered = bodyMetricsEntered,
                        activityHintDismissed = activityHintDismissed,
                        onRequestActivityPermissions = onRequestActivityPermissions,
                        onDismissActivityHint = onDismissActivityHint,
                        theme = theme,
                    )

                    // The hourly card needs exactly 24 entries. Any other size, including an empty
                    // list while loading, hides the card instead of drawing a partial day. Its
                    // date is taken from the clock at composition, not from the data.
                    if (stepState.todayHours.size == 24) {
                        HourlyStepsCard(
                            hours = stepState.todayHours,
                            goal = goalSteps,
                            date = LocalDate.now(),
                            theme = theme,
                        )
                    }

                    // The weekly card needs exactly 7 days. Any other count hides it.
                    if (stepState.recentDays.size == 7) {
                        WeeklyStepsCard(
                            week = stepState.recentDays,
                            goal = goalSteps,
                            theme = theme,
                            onSelectDay = onOpenDay,
                        )
                    }

                    // Unlike the hourly and weekly cards, the heatmap has no fixed size and shows
                    // for any non-empty history.
                    if (stepState.historyDays.isNotEmpty()) {
                        HeatmapCard(
                            history = stepState.historyDays,
                            goal = goalSteps,
                            theme = theme,
                            onSelectDay = onOpenDay,
                        )
                    }
                }

                // This uses the same condition as the block above, kept separate so the records
                // card always comes last in the column.
                if (stepState.initialized && stepState.didChooseMode) {
                    RecordsCard(
                        stepState = stepState,
                        goalSteps = goalSteps,
                        theme = theme,
                    )
                }
            }
        }
    }
}

/**
 * Lists both modes with a short explanation each. The Health Connect button is always enabled,
 * while the fast-mode button depends on device support.
 */
@Composable
private fun StepModeIntroCard(
    fastModeSupported: Boolean,
    onChooseFastMode: () -> Unit,
    onChooseHealthConnectMode: () -> Unit,
    theme: MainichiTheme,
) {
    AppCard(title = "「今日の歩数」の更新頻度を速くしますか?") {
        Text(
            text = "・「高速モード」: 端末の歩数センサーでリアルタイムに近い歩数を取得する方式です。次の画面で「身体活動」を許可してください。",
            color = theme.textSecondary,
            fontSize = 15.sp,
        )
        Text(
            text = "・「Health Connect モード」: Health Connect のデータからスマートウォッチなど外部端末のデータも取得できます。リアルタイムのデータ表示はできません。",
            color = theme.textSecondary,
            fontSize = 15.sp,
        )

        // When fast mode is unsupported, the button is disabled and its label changes, so the user
        // sees why it cannot be pressed.
        FilledTonalButton(
            onClick = onChooseFastMode,
            modifier = Modifier.fillMaxWidth(),
            enabled = fastModeSupported,
        ) {
            Text(if (fastModeSupported) "高速モード" else "高速モード(この端末では使えません)")
        }

        OutlinedButton(
            onClick = onChooseHealthConnectMode,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Health Connect モード")
        }

        Text(
            text = "※ 設定 →「今日の歩数」から変更可能です。",
            color = theme.textSecondary,
            fontSize = 13.sp,
        )
    }
}

/**
 * Draws, in order, the clickable date header, a warning when a Health Connect week is all zeros,
 * any notice, and then one of three views chosen by stepState.today.
 */
@Composable
private fun TodayStepsSection(
    theme: MainichiTheme,
    stepState: Gate3StepUiState,
    goalSteps: Int,
    onOpenDay: (LocalDate) -> Unit,
    onChooseFastMode: () -> Unit,
    onChooseHealthConnectMode: () -> Unit,
    onRefreshSteps: () -> Unit,
) {
    // The date is formatted with a Japanese locale on each recomposition. For example, Wednesday 5
    // March becomes "3月5日(水)".
    val todayLabel = LocalDate.now().format(
        DateTimeFormatter.ofPattern("M月d日(E)", Locale.JAPAN),
    )

    // The whole row is one click target. It opens the current date, read when the tap happens.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                onClickLabel = "$todayLabel の詳細を開く",
                onClick = { onOpenDay(LocalDate.now()) },
            )
            .padding(top = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = todayLabel,
            color = theme.textSecondary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The icon has no content description because the row's click label already describes the
        // action.
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = theme.textSecondary,
        )
    }

    val recentDays = stepState.recentDays
    // This is true only in Health Connect mode and only when exactly seven recent days are loaded.
    val healthConnect7Days = stepState.mode == StepMode.HealthConnect &&
        recentDays.size == 7

    // The warning needs all seven days at zero. A single non-zero day hides it.
    if (healthConnect7Days &&
        recentDays.all { day -> day.steps == 0 }
    ) {
        // The context is read during composition because the click lambda cannot read composition
        // locals.
        val context = LocalContext.current
        AppCard(title = "歩数が表示されていません") {
            Text(
                "この 1 週間、歩数が 0 のままです。Health Connect に歩数を記録しているアプリが無いか、読み取りが許可されていない可能性があります。",
                color = theme.textSecondary,
                fontSize = 15.sp,
            )
            Text(
                "Health Connect を開き、「アプリの権限」から「まいにちウォーク」を選んで、歩数の読み取りを許可してください。端末の歩数センサーを使う「高速モード」に切り替えることもできます。",
                color = theme.textSecondary,
                fontSize = 14.sp,
            )
            OutlinedButton(
                onClick = { openHealthConnectSettings(context) },
            ) {
                Text("Health Connect を開く")
            }
            // The switch button appears only where fast mode is supported, matching the disabled
            // button in the intro card.
            if (stepState.fastModeSupported) {
                OutlinedButton(
                    onClick = onChooseFastMode,
                ) {
                    Text("高速モードにする")
                }
            }
        }
    }

    // When notice is null, no card is drawn.
    stepState.notice?.let { message ->
        AppCard(title = "お知らせ") {
            Text(message)
            // The retry button depends on an exact text match against two messages. Any change to
            // the wording where notices are produced must be mirrored here, or the button
            // disappears. It is disabled while refreshing so that taps cannot start overlapping
            // reloads.
            if (message ==
                "歩数を読み込めませんでした。「もう一度読み込む」を押すと、もう一度読み込みます。" ||
                message == "Health Connect を読み込めませんでした。今日の歩数だけ更新しています。「もう一度読み込む」を押すと、もう一度読み込みます。"
            ) {
                OutlinedButton(
                    onClick = onRefreshSteps,
                    enabled = !stepState.isRefreshing,
                ) {
                    Text("もう一度読み込む")
                }
            }
        }
    }

    // today is one of three cases: a step count, an unavailable reason, or null when no result
    // exists yet.
    when (val today = stepState.today) {
        is TodayStepsResult.Available -> {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                StepRing(steps = today.steps, goal = goalSteps, theme = theme)
            }

            // remainingToGoal may return null, and then the whole line is left out. The step count
            // is grouped with a Japanese integer format, so 3500 shows as "3,500".
            StepStatistics.remainingToGoal(today.steps, goalSteps)?.let { remaining ->
                Text(
                    text = "目標まであと ${
                        NumberFormat.getIntegerInstance(Locale.JAPAN).format(remaining.steps)
                    } 歩(歩いて約 ${remaining.minutes} 分)",
                    modifier = Modifier.fillMaxWidth(),
                    color = theme.textSecondary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }

            // A partial day still shows the ring above, and this card explains that the missing
            // intervals were left out rather than counted as zero.
            if (today.isPartialDay) {
                AppCard(title = "今日の途中からの歩数です") {
                    Text("高速モードを開始する前の歩数、または取得元を切り替えた間の一部を取得できていない可能性があります。")
                    Text(
                        "取得できない区間を0歩とは扱わず、分かっている範囲だけを表示しています。",
                        color = theme.textSecondary,
                        fontSize = 13.sp,
                    )
                }
            }
        }
        is TodayStepsResult.Unavailable -> {
            // The reason decides both the message and which recovery buttons are offered.
            StepsUnavailableCard(
                reason = today.reason,
                onChooseFastMode = onChooseFastMode,
                onChooseHealthConnectMode = onChooseHealthConnectMode,
                onRefreshSteps = onRefreshSteps,
                theme = theme,
            )
        }
        // No result exists yet. The text and the retry button both depend on isRefreshing, so the
        // button is hidden while a load is running.
        null -> {
            AppCard(title = "今日の歩数") {
                Text(
                    if (stepState.isRefreshing) "読み込み中です。" else "まだ歩数を取得していません。",
                    color = theme.textSecondary,
                )
                if (!stepState.isRefreshing) {
                    OutlinedButton(
                        onClick = onRefreshSteps,
                    ) {
                        Text("もう一度確認")
                    }
                }
            }
        }
    }
}

/**
 * Two whens on the same reason decide the message and the actions. The first is an expression with
 * no else, so adding a reason requires a new message there, and the second needs a matching action
 * branch.
 */
@Composable
private fun StepsUnavailableCard(
    reason: StepsUnavailableReason,
    onChooseFastMode: () -> Unit,
    onChooseHealthConnectMode: () -> Unit,
    onRefreshSteps: () -> Unit,
    theme: MainichiTheme,
) {
    val message = when (reason) {
        StepsUnavailableReason.ActivityRecognitionPermissionRequired ->
            "高速モードには「身体活動」の許可が必要です。"
        StepsUnavailableReason.StepSensorUnavailable ->
            "この端末では高速モードに必要な歩数センサーを利用できません。"
        StepsUnavailableReason.HealthConnectUnavailable ->
            "この端末ではHealth Connectを利用できません。"
        StepsUnavailableReason.HealthConnectProviderUpdateRequired ->
            "Health Connectを利用するには、Health ConnectまたはGoogle Play開発者サービスの更新が必要です。"
        StepsUnavailableReason.HealthConnectPermissionRequired ->
            "Health Connectの歩数の読み取りが許可されていません。"
        StepsUnavailableReason.HealthConnectReadFailed ->
            "歩数を読み込めませんでした。「もう一度読み込む」を押すと、もう一度読み込みます。"
    }
    // The context is needed by the store and settings helpers used in the click lambdas below.
    val context = LocalContext.current
    AppCard(title = "今日の歩数を取得できていません") {
        Text(message)
        when (reason) {
            // A missing activity permission is sent back through onChooseFastMode, the same
            // callback the intro card uses to start fast mode.
            StepsUnavailableReason.ActivityRecognitionPermissionRequired -> {
                FilledTonalButton(
                    onClick = onChooseFastMode,
                ) {
                    Text("高速モードを設定")
                }
            }
            // Without a sensor, fast mode cannot work, so only the switch to Health Connect is
            // offered.
            StepsUnavailableReason.StepSensorUnavailable -> {
                FilledTonalButton(
                    onClick = onChooseHealthConnectMode,
                ) {
                    Text("Health Connect モードにする")
                }
            }
            // Both availability problems share a store link plus a recheck, since after installing
            // or updating, only a reload shows whether it worked.
            StepsUnavailableReason.HealthConnectUnavailable,
            StepsUnavailableReason.HealthConnectProviderUpdateRequired -> {
                OutlinedButton(
                    onClick = { openHealthConnectInStore(context) },
                ) {
                    Text("Health Connect を入手・更新する")
                }
                OutlinedButton(
                    onClick = onRefreshSteps,
                ) {
                    Text("もう一度確認")
                }
            }
            // onChooseHealthConnectMode serves as the permission request here. The settings button
            // is a fallback for when no prompt appears.
            StepsUnavailableReason.HealthConnectPermissionRequired -> {
                FilledTonalButton(
                    onClick = onChooseHealthConnectMode,
                ) {
                    Text("Health Connectを許可する")
                }
                Text(
                    "許可の画面が出ないときは、Health Connect を開き、「アプリの権限」から「まいにちウォーク」を選んで、歩数の読み取りを許可してください。",
                    color = theme.textSecondary,
                    fontSize = 13.sp,
                )
                OutlinedButton(
                    onClick = { openHealthConnectSettings(context) },
                ) {
                    Text("Health Connect を開く")
                }
            }
            // This retry is not disabled during a refresh, unlike the retry in the notice card.
            StepsUnavailableReason.HealthConnectReadFailed -> {
                OutlinedButton(
                    onClick = onRefreshSteps,
                ) {
                    Text("もう一度読み込む")
                }
            }
        }
        // This footer is shown for every reason, stating that an unavailable count is never shown
        // as zero steps.
        Text(
            "取得できない状態を0歩として表示しません。",
            color = theme.textSecondary,
            fontSize = 13.sp,
        )
    }
}
