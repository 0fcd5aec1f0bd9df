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
import dev.garvano.steptracker.ui.components.AppCard

/**
 * This activity holds no state and returns no result; it only shows the explanation.
 */
class PermissionsRationaleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            HealthConnectRationale()
        }
    }
}

@Composable
private fun HealthConnectRationale() {
    // fillMaxSize comes before verticalScroll so the viewport is the whole screen. Padding comes
    // after it, so the padding scrolls with the text.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("歩数・体重データの取り扱い", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // Each card explains one kind of Health Connect data or access. Keep these cards in step
        // with what the app actually reads.
        AppCard(title = "Health Connectを使う理由") { Text("歩数と体重をAndroid上のHealth Connectから読み取り、アプリ内に保存するために使用します。") }
        AppCard(title = "距離・消費カロリー・上った階数を使う理由") { Text("Health Connectに記録がある場合のみ、歩数と組み合わせて日別の詳細を表示するために使用します。") }
        AppCard(title = "体重を使う理由") { Text("長期的な体重推移を読み取り、記録済みの体重と目標だけを使って目安のプランを作るために使用します。") }
        AppCard(title = "過去データへのアクセス") { Text("Pixel体組成計やGoogle Fitが共有した30日より前のデータを取得できるようにします。これを許可すると、Health Connectに残っているデータも読み取り対象になります。") }
        AppCard(title = "アプリを閉じているときの読み取り") { Text("アプリを閉じているときも、Health Connectに新しいデータがあるかを確認するために読み取りを行います。") }
        AppCard(title = "高速モード") { Text("選択すると、Health Connectのデータをより頻繁に確認して表示を更新します。") }
        // This states that read data is kept on the device.
        AppCard(title = "保存と送信") { Text("読み取ったデータはこの端末内に保存します。") }
        Text("権限はAndroidまたはHealth Connectの設定からいつでも変更できます。", style = MaterialTheme.typography.bodyMedium)
    }
}
