/*
 * Shows a scrollable, themed explanation of why Health Connect data is read, how it is used and
 * where it is kept. onCreate sets its content to rationaleThemed, which wraps rationaleContent in
 * the Cream theme. rationaleContent renders HealthConnectRationale, a column of cards. Each card
 * pairs a one-line reason with a note. The notes are top-level composable lambda values that emit
 * one or more Text paragraphs into the card's content slot. Nothing here reads permissions or
 * data, and the activity keeps no state, so recreation simply re-renders the same text.
 */
package dev.garvano.steptracker

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.garvano.steptracker.ui.MainichiTheme
import dev.garvano.steptracker.ui.MainichiWalkTheme
import dev.garvano.steptracker.ui.components.AppCard

class PermissionsRationaleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // rationaleThemed is a composable lambda value, so it is invoked like a function
            // inside setContent.
            rationaleThemed()
        }
    }
}

@Composable
private fun HealthConnectRationale() {
    // Padding comes after verticalScroll, so the 20dp inset sits inside the scrolled content and
    // moves with it.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("歩数・体重データの取り扱い", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // Each AppCard gets a title and a trailing content block: a short reason first, then the
        // matching note lambda with the detail.
        AppCard(title = "Health Connectを使う理由") {
            Text("歩数と体重をAndroid上のHealth Connectから読み取り、アプリ内に保存するために使用します。")
            healthConnectStepsNote()
        }
        AppCard(title = "距離・消費カロリー・上った階数を使う理由") {
            Text("Health Connectに記録がある場合のみ、歩数と組み合わせて日別の詳細を表示するために使用します。")
            homeDataNote()
        }
        AppCard(title = "体重を使う理由") {
            Text("長期的な体重推移を読み取り、記録済みの体重と目標だけを使って目安のプランを作るために使用します。")
            weightDataNote()
        }
        AppCard(title = "過去データへのアクセス") {
            // This card covers reading data older than 30 days, which needs the extra history
            // access permission.
            Text("Pixel体組成計やGoogle Fitが共有した30日より前のデータを取得できるようにします。これを許可すると、Health Connectに残っているデータも読み取り対象になります。")
            historyAccessNote()
        }
        AppCard(title = "アプリを閉じているときの読み取り") {
            Text("アプリを閉じているときも、Health Connectに新しいデータがあるかを確認するために読み取りを行います。")
            backgroundSyncNote()
        }
        AppCard(title = "高速モード") {
            Text("選択すると、Health Connectのデータをより頻繁に確認して表示を更新します。")
            recordingApiNote()
        }
        AppCard(title = "保存と送信") {
            Text("読み取ったデータはこの端末内に保存します。")
            privacyNote()
        }
        // The closing line sits outside any card and points to Android or Health Connect settings
        // for changing permissions.
        Text("権限はAndroidまたはHealth Connectの設定からいつでも変更できます。", style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The content is wrapped in a lambda value so it can be passed as the theme's content parameter.
 */
private val rationaleContent: @Composable () -> Unit = { HealthConnectRationale() }

/**
 * The theme is fixed to MainichiTheme.Cream on this screen.
 */
private val rationaleThemed: @Composable () -> Unit = {
    MainichiWalkTheme(theme = MainichiTheme.Cream, content = rationaleContent)
}

/**
 * The notes say steps are read only when permitted, and that fast mode uses Health Connect for
 * today's earlier steps without counting the same time span from two sources.
 */
private val healthConnectStepsNote: @Composable () -> Unit = {
    Text(
        "まいにちウォークは、今日の歩数と過去の記録を表示するために、許可された場合だけHealth Connectから歩数を読み取ります。",
    )
    Text(
        "高速モードでは、開始前の今日の歩数を補うためにもHealth Connectを使います。同じ時間帯の歩数を複数の取得元から重ねて加算することはありません。",
    )
}

/**
 * The notes say that without this permission, distance and calories are estimated from steps and
 * floors climbed are not shown.
 */
private val homeDataNote: @Composable () -> Unit = {
    Text(
        "ホームに今日の距離・消費カロリー・上った階数を表示するために、許可された場合だけHealth Connectから読み取ります。スマートウォッチなどの記録がここに入ります。",
    )
    Text(
        "許可しなくても歩数は表示されます。そのときは、距離と消費カロリーを歩数から概算し、上った階数は表示しません。",
    )
}

/**
 * The notes say weight feeds the 7-day average, the trend and the forecast and plan, and manual
 * entries are written to Health Connect only when the setting is on and write access is granted.
 */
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
 * The notes say background reads are optional; without them, the widget and notifications use the
 * step count last shown in the app, and fast mode never uses this permission.
 */
private val backgroundSyncNote: @Composable () -> Unit = {
    Text(
        "Health Connectモードでは、アプリを閉じているあいだも、ウィジェットと歩数のお知らせ(目標達成・歩数のリマインド)を新しい歩数で更新するために、許可された場合だけHealth Connectから今日の歩数を読み取ります。",
    )
    Text(
        "任意の許可です。許可しなくても、ほかの機能は使えます。そのときは、ウィジェットと歩数のお知らせに、アプリで最後に表示した歩数を使います。高速モードでは、この許可は使いません。",
    )
}

/**
 * The notes say fast mode uses the step sensor and the Recording API. Past days use Health Connect
 * records when they exist, and otherwise the daily totals the app saved in fast mode.
 */
private val recordingApiNote: @Composable () -> Unit = {
    Text(
        "高速モードを選んだ場合は、身体活動の許可を得たうえで端末の歩数センサーとGoogle Play開発者サービスのRecording APIを使い、今日の歩数をすばやく更新します。Recording APIは歩数を端末内に残す仕組みで、このアプリはGoogleアカウントを使いません。",
    )
    Text(
        "過去の歩数は、Health Connectに記録があればそれを使い、記録がない日は、このアプリが高速モードで数えて保存した1日ごとの歩数を使います。",
    )
}

/**
 * The notes say data stays on the device with no automatic upload. The activity log and the sensor
 * baseline are left out of backup. A shared log file never includes weight, height, target weight,
 * name or email.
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
