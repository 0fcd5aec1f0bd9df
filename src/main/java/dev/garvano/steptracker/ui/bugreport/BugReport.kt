/*
 * Builds a plain-text bug report and writes it to a shareable file. `text` puts together a header,
 * then the results of `stateChecks`, then the lines from `stateLines`, and then the permission,
 * weight, settings and log sections. All of these lines are joined with newlines. `fileUri` writes
 * that text into the cache directory and returns a FileProvider Uri, or null on any failure. The
 * date helpers format times in Asia/Tokyo with a US locale.
 */
package dev.garvano.steptracker.ui.bugreport

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import dev.garvano.steptracker.core.weight.EnergyWeightSource
import dev.garvano.steptracker.data.diagnostics.DiagnosticKind
import dev.garvano.steptracker.data.diagnostics.DiagnosticsStore
import dev.garvano.steptracker.data.healthconnect.HealthConnectAvailability
import dev.garvano.steptracker.data.recording.RecordingAvailability
import dev.garvano.steptracker.data.repository.StepMode
import dev.garvano.steptracker.data.repository.TodayStepsResult
import dev.garvano.steptracker.notify.Notifications
import dev.garvano.steptracker.ui.plan.WeightPlanUiState
import dev.garvano.steptracker.ui.steps.Gate3StepUiState
import dev.garvano.steptracker.ui.weight.WeightUiState
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * バグ報告の本文と添付ファイルを作る。
 *
 * 状態の一覧と、その状態からの点検結果（OK / 注意 / 要対応）を並べる。
 */
object BugReport {

    /**
     * Subdirectory of `cacheDir` that `fileUri` empties before each write, so it holds at most the
     * latest report.
     */
    private const val REPORT_DIR = "reports"

    /** 件名。アプリの版を入れる。 */
    fun subject(version: String): String = "まいにちウォーク 不具合の報告($version)"

    /** 報告の内容を組み立てる。 */
    fun text(
        context: Context,
        themeName: String,
        goalSteps: Int,
        stepState: Gate3StepUiState,
        weightState: WeightUiState,
        planState: WeightPlanUiState,
    ): String {
        // Each section appends lines here, and the list is joined with "\n" at the end, so the
        // result has no trailing newline.
        val l = mutableListOf<String>()

        l += "# まいにちウォーク 動作の記録"
        l += "書き出した日時(JST): ${stamp(Date())}"
        l += "アプリの版: ${versionWithBuild(context)}"
        l += "ビルド: ${"7dddf80".ifEmpty { "-" }}"
        l += "Android の版: ${Build.VERSION.RELEASE}(API ${Build.VERSION.SDK_INT})"
        l += "端末: ${Build.MANUFACTURER} ${Build.MODEL}"
        l += ""
        // These two lines describe the report's content. The weight section below writes only a
        // count and a date range, which matches the exclusion of weight values.
        l += "含まれるもの: アプリと Android のバージョン、端末の機種、状態の点検の結果、Health Connect の歩数の最初の記録の日付と書き込んだアプリの名前、アプリが保存した歩数の日数と最初と最後の日付、動作の記録(時刻・出来事・その時点の今日の歩数)、設定の一部、体重の記録の件数と日付の範囲"
        l += "含まれないもの: 体重の値、身長、目標体重、名前、メールアドレス"
        l += ""

        // 状態一覧の前に点検結果を置く。
        val checks = stateChecks(stepState, weightState, planState)
        l += "## 状態の点検"
        // Warning and Error are counted together. For example, 7 checks with 2 warnings and 1
        // error print "7 件中 4 件が OK / 3 件…".
        val problems = checks.count { it.level != CheckLevel.Ok }
        l += "${checks.size} 件中 ${checks.size - problems} 件が OK / $problems 件が注意か要対応"
        for (c in checks) {
            // The level label is padded with trailing spaces in `CheckLevel`, so the check names
            // start at about the same column.
            l += "${c.level.label}  ${c.label} … ${c.detail}"
        }

        l += ""
        l += "## 状態"
        l += stateLines(stepState, weightState, planState)
        l += "通知の許可: ${granted(Notifications.canPost(context))}"
        l += "アラームとリマインダーの許可: " +
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                granted(Notifications.canScheduleExact(context))
            } else {
                "要らない(Android 11 以前)"
            }

        l += ""
        l += "## 体重の記録"
        val dates = weightState.entries.map { it.date }
        // The empty case is handled first because `min()` and `max()` throw on an empty list. For
        // example, three entries print "3 件  <earliest> 〜 <latest>".
        l += if (dates.isEmpty()) {
            "記録なし"
        } else {
            "${dates.size} 件  ${dates.min()} 〜 ${dates.max()}"
        }

        l += ""
        l += "## 設定の要点"
        l += "1 日の目標: $goalSteps 歩"
        l += "今日の歩数の取り方: " + when {
            // Not having chosen a mode wins, even if `mode` already holds Fast.
            !stepState.didChooseMode -> "未選択"
            stepState.mode == StepMode.Fast -> "fast"
            else -> "healthConnect"
        }
        l += "配色: $themeName"
        // The `when` is exhaustive over the enum, so a new `EnergyWeightSource` value needs a
        // branch here.
        l += "消費カロリーに使う体重: " + when (weightState.energyWeightSource) {
            EnergyWeightSource.LATEST_RECORD -> "記録の最新値"
            EnergyWeightSource.FIXED -> "設定した値"
        }
        l += "体重を Health Connect へ書く: ${if (weightState.writeToHealthConnect) "する" else "しない"}"
        l += "体重の予測を表示: ${if (weightState.showsForecast) "する" else "しない"}"
        l += "計画を作った: ${if (planState.settings.hasPlan) "あり" else "なし"}"

        l += ""
        l += "## 動作ログ(古い順)"
        // The store's lines are appended as they are. The section title says they are oldest
        // first.
        val reported = DiagnosticsStore.get(context).reportLines()
        if (reported.isEmpty()) {
            l += "ログはまだない"
        } else {
            l += reported
        }

        return l.joinToString("\n")
    }

    @Suppress("LongMethod")
    private fun stateLines(
        state: Gate3StepUiState,
        weightState: WeightUiState,
        planState: WeightPlanUiState,
    ): List<String> {
        // Builds the raw state lines. Unlike `stateChecks`, it adds every line regardless of the
        // chosen mode.
        val l = mutableListOf<String>()

        l += "Health Connect: ${availability(state.healthConnectAvailability)}"
        l += "Recording API: ${recording(state.recordingAvailability)}"
        l += "歩数センサー: ${if (state.fastModeSupported) "あり" else "なし"}"
        l += "身体活動の許可: ${granted(state.activityRecognitionGranted)}"
        l += "Health Connect の歩数の読み取り: ${granted(state.healthConnectStepsGranted)}"

        // When the history permission is not available on the device, its granted flag is not
        // shown.
        l += "30 日より前の記録: " + when {
            !state.history.historyPermissionAvailable -> "この端末では使えない"
            else -> granted(state.history.historyPermissionGranted)
        }

        val allTime = state.allTime
        // The suffix is empty when either `allTime` or `readFrom` is null. Otherwise it is
        // appended to both the "none" and the dated forms below.
        val range = allTime?.readFrom?.let { "(読んだ範囲 ${it}〜)" }.orEmpty()
        l += "Health Connect の歩数の最初の記録: " + when {
            allTime == null -> "読めていない"
            allTime.healthConnectSince == null -> "なし$range"
            else -> "${allTime.healthConnectSince}$range"
        }

        val saved = state.savedSteps
        l += "アプリが保存した歩数: " + when {
            saved == null -> "読めていない"
            // Zero days prints no range. The note about days added to the total appears only when
            // `allTime` was read.
            saved.days == 0 -> "なし"
            else -> {
                val unique = allTime?.let { "。累計に足した日(Health Connect に記録が無い日)${it.savedDays} 日" }.orEmpty()
                "${saved.days} 日分(${saved.first}〜${saved.last})$unique"
            }
        }

        l += "Health Connect に歩数を書き込んだアプリ: " + when {
            allTime == null -> "読めていない"
            allTime.origins.isEmpty() -> "なし"
            else -> allTime.origins.joinToString(", ")
        }

        // Shows the period name and how many points have non-null steps out of all points, for
        // example "5/7".
        l += "記録タブの表示: ${state.history.period.name} / 値のある点 ${state.history.points.count { it.steps != null }}/${state.history.points.size}"

        l += "Health Connect の体重の読み取り: ${granted(weightState.healthConnectReadGranted)}"
        l += "Health Connect の体重の書き込み: ${granted(weightState.healthConnectWriteGranted)}"
        l += "体重の予測: " + when {
            !weightState.showsForecast -> "表示しない"
            else -> weightState.forecast?.javaClass?.simpleName ?: "未計算"
        }
        l += "体重の計画: " + when {
            // An existing plan is reported first, even if entries are empty.
            planState.plan != null -> "計算済み"
            planState.entries.isEmpty() -> "体重の記録なし"
            else -> "未計算"
        }

        l += "今日の歩数: ${state.today?.toString() ?: "まだ取得していない"}"
        return l
    }

    /**
     * 取りうる所まで「OK / 注意 / 要対応」に落とす。
     */
    fun stateChecks(
        state: Gate3StepUiState,
        weightState: WeightUiState,
        planState: WeightPlanUiState,
    ): List<StateCheck> {
        // Checks are appended in a fixed order: initialization, Fast-mode checks, history,
        // forecast, plan, HealthConnect-mode checks, then today's steps.
        val c = mutableListOf<StateCheck>()

        if (!state.initialized) {
            c += StateCheck("歩数機能", CheckLevel.Warning, "初期化中")
        }

        // In Fast mode, four checks are added. A missing sensor or activity permission is an
        // Error. Recording API and Health Connect steps only warn.
        if (state.didChooseMode && state.mode == StepMode.Fast) {
            c += StateCheck(
                "歩数センサー",
                if (state.fastModeSupported) CheckLevel.Ok else CheckLevel.Error,
                if (state.fastModeSupported) "利用可能" else "高速モードを利用できない",
            )
            c += StateCheck(
                "身体活動の許可",
                if (state.activityRecognitionGranted) CheckLevel.Ok else CheckLevel.Error,
                if (state.activityRecognitionGranted) "許可済み" else "許可が必要",
            )
            c += StateCheck(
                "Recording API",
                if (state.recordingAvailability == RecordingAvailability.Available) {
                    CheckLevel.Ok
                } else {
                    CheckLevel.Warning
                },
                when (state.recordingAvailability) {
                    RecordingAvailability.Available -> "アプリを閉じている間も記録できる"
                    RecordingAvailability.PlayServicesUpdateRequired -> "Google Play 開発者サービスの更新が必要"
                    RecordingAvailability.Unavailable -> "アプリを閉じている間の記録に制約がある"
                },
            )
            c += StateCheck(
                "Health Connect の歩数",
                if (state.healthConnectStepsGranted) CheckLevel.Ok else CheckLevel.Warning,
                if (state.healthConnectStepsGranted) {
                    "高速モードを始める前の歩数を引き継げる"
                } else {
                    "初日は途中からの歩数になることがある"
                },
            )
        }

        // モードを問わず、Health Connect の歩数の許可がある時だけ点検する。
        if (state.didChooseMode && state.healthConnectStepsGranted) {
            // This applies to both modes. A missing grant is a Warning, and the detail tells apart
            // "not offered on this device" from "not granted".
            c += StateCheck(
                "過去の歩数",
                if (state.history.historyPermissionGranted) CheckLevel.Ok else CheckLevel.Warning,
                when {
                    !state.history.historyPermissionAvailable ->
                        "30 日より前を読む許可が、この端末には無い"
                    state.history.historyPermissionGranted -> "30 日より前も読める"
                    else -> "30 日より前は読めない"
                },
            )
        }

        // Runs only once weight data is loaded, has at least one entry, and the forecast is shown.
        // A null forecast then means it could not be computed.
        if (weightState.initialized && weightState.entries.isNotEmpty() && weightState.showsForecast) {
            c += StateCheck(
                "体重の予測",
                if (weightState.forecast != null) CheckLevel.Ok else CheckLevel.Warning,
                if (weightState.forecast != null) "計算済み" else "記録数・歩数・日付の条件を確認",
            )
        }
        if (planState.entries.isNotEmpty()) {
            c += StateCheck(
                "体重の計画",
                if (planState.plan != null) CheckLevel.Ok else CheckLevel.Warning,
                planState.notice ?: if (planState.plan == null) "条件を確認" else "計算済み",
            )
        }

        // In HealthConnect mode, an unavailable provider or a missing read grant is an Error, not
        // a Warning.
        if (state.didChooseMode && state.mode == StepMode.HealthConnect) {
            c += StateCheck(
                "Health Connect",
                if (state.healthConnectAvailability == HealthConnectAvailability.Available) {
                    CheckLevel.Ok
                } else {
                    CheckLevel.Error
                },
                availability(state.healthConnectAvailability),
            )
            c += StateCheck(
                "歩数の読み取りの許可",
                if (state.healthConnectStepsGranted) CheckLevel.Ok else CheckLevel.Error,
                if (state.healthConnectStepsGranted) "許可済み" else "許可が必要",
            )
        }

        // Copied into a local so the `is` checks can smart-cast it.
        val today = state.today
        // Available warns only for a partial day. Unavailable is an Error with its reason. Null
        // adds a Warning only after a mode is chosen, and any other case adds no check.
        if (today is TodayStepsResult.Available) {
            c += StateCheck(
                "今日の歩数",
                if (today.isPartialDay) CheckLevel.Warning else CheckLevel.Ok,
                (if (today.isPartialDay) "途中からの値" else "取得済み") +
                    ": source=${today.source} steps=${today.steps}",
            )
        } else if (today is TodayStepsResult.Unavailable) {
            c += StateCheck("今日の歩数", CheckLevel.Error, "取得できない: ${today.reason}")
        } else if (today == null && state.didChooseMode) {
            c += StateCheck("今日の歩数", CheckLevel.Warning, "まだ取得していない")
        }

        return c
    }

    /**
     * The `when` is exhaustive, so a new availability value must be mapped here and in
     * `recording`.
     */
    private fun availability(value: HealthConnectAvailability): String = when (value) {
        HealthConnectAvailability.Available -> "利用可能"
        HealthConnectAvailability.ProviderUpdateRequired -> "更新が必要"
        HealthConnectAvailability.Unavailable -> "この端末では使えない"
    }

    private fun recording(value: RecordingAvailability): String = when (value) {
        RecordingAvailability.Available -> "利用可能"
        RecordingAvailability.PlayServicesUpdateRequired -> "更新が必要"
        RecordingAvailability.Unavailable -> "利用できない"
    }

    /**
     * Shared wording for every permission line in the report.
     */
    private fun granted(value: Boolean): String = if (value) "許可済み" else "未許可"

    /**
     * Any Throwable from the package lookup or version fields yields "-", so the report can still
     * be built.
     */
    fun versionWithBuild(context: Context): String = try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        "${info.versionName}(${info.longVersionCode})"
    } catch (_: Throwable) {
        "-"
    }

    /**
     * 添付ファイルを書いて、FileProvider 経由の Uri を返す。
     *
     * @return 書けなかったら null。
     */
    fun fileUri(context: Context, text: String): Uri? = try {
        // The result of `mkdirs` is ignored. If the directory still does not exist, `writeText`
        // throws and the catch returns null.
        val dir = File(context.cacheDir, REPORT_DIR).apply { mkdirs() }
        // A null `listFiles` result skips the cleanup. Deletion failures are ignored.
        dir.listFiles()?.forEach { it.delete() } // 古い報告を溜めない
        // The stamp has minute resolution, so two exports in the same minute share a name. The
        // earlier file is already deleted by then.
        val file = File(dir, "まいにちウォーク-動作の記録-${fileStamp()}.txt")
        file.writeText(text, Charsets.UTF_8)
        // `getUriForFile` throws if this authority's configured paths do not cover the file, which
        // ends in the catch below.
        FileProvider.getUriForFile(context, "${context.packageName}.reports", file)
    } catch (t: Throwable) {
        // Only the exception class name is logged, not its message, and the caller receives null.
        DiagnosticsStore.get(context).log(DiagnosticKind.Error, "report_export_failed type=${t.javaClass.simpleName}")
        null
    }

    /** 点検の 1 件分。 */
    data class StateCheck(
        val label: String,
        val level: CheckLevel,
        val detail: String,
    )

    /** 点検結果の段階。 */
    enum class CheckLevel(val label: String) {
        /**
         * The labels are padded with spaces so the report lines they start stay aligned.
         */
        Ok("OK    "),
        Warning("注意  "),
        Error("要対応"),
    }

    /**
     * A new formatter is made on each call, so no `SimpleDateFormat` instance is shared between
     * calls.
     */
    private fun fileStamp(): String = jst("yyyyMMdd-HHmm").format(Date())

    /**
     * `Locale.US` keeps the digits ASCII whatever the device locale is.
     */
    private fun stamp(date: Date): String = jst("yyyy-MM-dd HH:mm:ss").format(date)

    // 日時は JST で固定する。
    private fun jst(pattern: String): SimpleDateFormat =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Tokyo") }
}
