package dev.garvano.steptracker

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.garvano.steptracker.ui.MainichiTheme
import dev.garvano.steptracker.ui.MainichiWalkTheme

/**
 * As a top-level val, the same lambda instance is passed to the theme on every composition.
 */
private val rationaleContent: @Composable () -> Unit = { HealthConnectRationale() }

/**
 * The rationale always renders in the Cream theme, and no theme choice is read here.
 */
private val rationaleThemed: @Composable () -> Unit = {
    MainichiWalkTheme(theme = MainichiTheme.Cream, content = rationaleContent)
}

/**
 * Each note emits its paragraphs as separate Text calls with no layout of its own, so the caller's
 * container decides how they stack.
 */
private val healthConnectStepsNote: @Composable () -> Unit = {
    Text(
        "まいにちウォークは、今日の歩数と過去の記録を表示するために、許可された場合だけHealth Connectから歩数を読み取ります。",
    )
    Text(
        "高速モードでは、開始前の今日の歩数を補うためにもHealth Connectを使います。同じ時間帯の歩数を複数の取得元から重ねて加算することはありません。",
    )
}

private val homeDataNote: @Composable () -> Unit = {
    Text(
        "ホームに今日の距離・消費カロリー・上った階数を表示するために、許可された場合だけHealth Connectから読み取ります。スマートウォッチなどの記録がここに入ります。",
    )
    Text(
        "許可しなくても歩数は表示されます。そのときは、距離と消費カロリーを歩数から概算し、上った階数は表示しません。",
    )
}

private val weightDataNote: @Composable () -> Unit = {
    Text(
        "体重を記録した場合は、7日平均、体重の推移、体重予測・計画の計算に使用します。Health Connectの読み取りを許可した場合は、他の対応アプリや体重計の記録を取り込めます。",
    )
    Text(
        "設定の「Health Connect に書き込む」をオンにし、書き込みを許可した場合だけ、このアプリで手入力した体重をHealth Connectへ保存します。読み取り・書き込みを許可しなくても、端末内だけで体重を記録できます。",
    )
}

private val historyAccessNote: @Composable () -> Unit = {
    Text(
        "30日より前の歩数や体重を表示・取り込みする場合は、Health Connectの過去データへの追加アクセスを確認します。許可しない場合は、利用できる直近の範囲だけを使います。",
    )
}

/**
 * The second paragraph calls this permission optional and unused in fast mode. Keep it consistent
 * with the fast-mode note below.
 */
private val backgroundSyncNote: @Composable () -> Unit = {
    Text(
        "Health Connectモードでは、アプリを閉じているあいだも、ウィジェットと歩数のお知らせ(目標達成・歩数のリマインド)を新しい歩数で更新するために、許可された場合だけHealth Connectから今日の歩数を読み取ります。",
    )
    Text(
        "任意の許可です。許可しなくても、ほかの機能は使えます。そのときは、ウィジェットと歩数のお知らせに、アプリで最後に表示した歩数を使います。高速モードでは、この許可は使いません。",
    )
}

private val recordingApiNote: @Composable () -> Unit = {
    Text(
        "高速モードを選んだ場合は、身体活動の許可を得たうえで端末の歩数センサーとGoogle Play開発者サービスのRecording APIを使い、今日の歩数をすばやく更新します。Recording APIは歩数を端末内に残す仕組みで、このアプリはGoogleアカウントを使いません。",
    )
    Text(
        "過去の歩数は、Health Connectに記録があればそれを使い、記録がない日は、このアプリが高速モードで数えて保存した1日ごとの歩数を使います。",
    )
}

/**
 * These paragraphs say what goes into backups and exported logs and what stays out, so they must
 * change whenever those rules change.
 */
private val privacyNote: @Composable () -> Unit = {
    Text(
        "歩数と体重は端末内で表示・集計・予測に使用します。体重の記録、設定、高速モードで数えた歩数の1日ごとの合計、不具合の原因を調べるための動作の記録などは、端末内に保存します。",
    )
    Text(
        "このアプリが、歩数・体重などの健康データを開発者の外部サーバーへ自動で送信することはありません。アカウントを作る必要はなく、広告も表示しません。",
    )
    Text(
        "AndroidのGoogleバックアップを使う場合は、機種変更のときに引き継ぐため、体重の記録、このアプリが保存した歩数、設定などが、Googleのバックアップサービスへ保存されることがあります。動作の記録と、高速モードの歩数センサーの基準値は、バックアップと端末の移行の対象にしません。",
    )
    Text(
        "不具合を報告するときは、記録を書き出して共有先を選んだ場合だけ、その共有先へ記録のファイルを渡します。体重の値、身長、目標体重、名前、メールアドレスは含めません。",
    )
    Text(
        "Health Connectから読み取った歩数・体重データを広告やマーケティング目的に使用しません。",
    )
}
