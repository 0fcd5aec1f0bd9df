/*
 * Builds a bug-report screen whose fixed cards explain what a diagnostic record holds. It prepares
 * that record once in the background, then lets the user send it as a file through the system
 * share sheet, show its text through a callback, or copy the support address to the clipboard.
 * Control runs from the LaunchedEffect, which fills the report state, to the action card, which
 * shows a spinner until that state is set and then offers buttons. A second composable renders a
 * report's raw text as selectable monospace.
 */
package dev.garvano.steptracker.ui.bugreport

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.garvano.steptracker.ui.MainichiTheme
import dev.garvano.steptracker.ui.components.AppCard
import dev.garvano.steptracker.ui.icons.ContentCopy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shown as selectable text and copied verbatim to the clipboard. share does not put it into the
 * intent as a recipient, so the user has to enter it in the mail app, as the steps card asks.
 */
private const val SUPPORT_ADDRESS = "support@report.example"

@Composable
fun BugReportScreen(
    theme: MainichiTheme,
    prepare: suspend () -> PreparedReport,
    onShowText: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Stays null until prepare returns. remember keeps it across recompositions, but not across
    // activity recreation, which reruns the effect.
    var report by remember { mutableStateOf<PreparedReport?>(null) }
    // When true, the "address copied" dialog at the bottom is shown.
    var sentNotice by remember { mutableStateOf(false) }

    // The effect is keyed on Unit and so starts once per entry into composition. Reading through
    // this state means it calls the prepare lambda passed most recently rather than the one
    // captured on first composition.
    val latestPrepare = rememberUpdatedState(prepare)
    LaunchedEffect(Unit) {
        // prepare runs on the IO dispatcher. The assignment happens back in the effect's
        // coroutine, and the state change triggers recomposition into the button branch.
        report = withContext(Dispatchers.IO) { latestPrepare.value() }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        AppCard(title = "不具合を送る") {
            Text("このアプリは、不具合の原因を調べるための動作の記録を、この端末の中に保存していますが、自動で外部に送ることはありません。")
            Text("うまく動かない、数字がおかしいなど、気になることがありましたら、この記録をサポート窓口までメールでお送りください。")
        }

        AppCard(title = "送り方") {
            Text("1. 「記録を書き出す」を押します")
            Text("2. 表示された一覧から、お使いのメールアプリを選びます")
            Text("3. 宛先に下のアドレスを入れて送ってください")
            Note(
                "いつ頃、どの画面で、何をしたら、どうなったかを書き添えていただけると助かります。",
                theme,
            )
        }

        AppCard(title = "記録に含まれるもの") {
            Bullet("アプリと Android のバージョン、端末の機種")
            Bullet("アプリの状態の点検の結果(許可や取得元がそろっているか)")
            Bullet("Health Connect の歩数の、最初の記録の日付と、書き込んだアプリの名前")
            Bullet("アプリが保存した歩数の日数と、最初と最後の日付")
            Bullet("アプリの動作の記録(時刻と出来事。その時点の今日の歩数を含みます)")
            Bullet("設定の一部(1 日の目標歩数、歩数の取り方など)")
            Bullet("体重の記録の件数と、いちばん古い・新しい記録の日付")
            Note(
                "記録に含まれないもの: 体重の値、身長、目標体重、お名前、メールアドレス",
                theme,
            )
        }

        AppCard {
            // A local copy is needed because a delegated var cannot be smart-cast from
            // PreparedReport? to PreparedReport.
            val current = report
            if (current == null) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Text("記録を用意しています…", color = theme.textSecondary)
                }
            } else {
                // Export is disabled when uri is null, but the text button below still works. For
                // example, a report with text but no uri can be viewed and not shared.
                Button(
                    onClick = { current.uri?.let { share(context, it) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = current.uri != null,
                ) {
                    Icon(Icons.Rounded.Share, contentDescription = null)
                    Text("  記録を書き出す", fontWeight = FontWeight.SemiBold)
                }
                OutlinedButton(
                    onClick = { onShowText(current.text) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("記録の中身を見る")
                }
            }
        }

        AppCard {
            SelectionContainer {
                Text("送り先: $SUPPORT_ADDRESS")
            }
            // Copying sets sentNotice, which opens the confirmation dialog. The label passed to
            // newPlainText is the clip's description, not its content.
            TextButton(
                onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(
                        ClipData.newPlainText("送り先", SUPPORT_ADDRESS),
                    )
                    sentNotice = true
                },
            ) {
                Icon(Icons.Rounded.ContentCopy, contentDescription = null)
                Text("  アドレスをコピー")
            }
            Note(
                "お送りいただいた記録は、不具合の原因を調べることにだけ使います。調べる際に、AI を使った解析サービスを利用することがあります。不具合への対応が終わったら、記録は削除します。\n個人で開発しているため、返信や修正の時期はお約束できません。",
                theme,
            )
        }
    }

    // Drawn outside the Column so it overlays the whole screen. Both dismissal paths reset the
    // flag, so the next copy shows it again.
    if (sentNotice) {
        AlertDialog(
            onDismissRequest = { sentNotice = false },
            confirmButton = {
                TextButton(onClick = { sentNotice = false }) { Text("OK") }
            },
            title = { Text("アドレスをコピーしました") },
        )
    }
}

/**
 * Renders the given text with no processing. Monospace, small type and vertical scroll keep long
 * log lines readable, and SelectionContainer allows copying parts of it.
 */
@Composable
fun ReportTextScreen(text: String, modifier: Modifier = Modifier) {
    SelectionContainer(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Text(text, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
    }
}

/**
 * Sends the record as a plain-text attachment with a subject built from the app version, through a
 * chooser so the user picks the target app.
 */
private fun share(context: Context, uri: Uri) {
    val versionWithBuild = BugReport.versionWithBuild(context)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, BugReport.subject(versionWithBuild))
        // Putting the URI in clipData makes FLAG_GRANT_READ_URI_PERMISSION cover it, because the
        // flag grants read access to URIs in the intent's data and clip data. Without a grant, the
        // receiving app could not open the stream.
        clipData = ClipData.newRawUri("", uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    try {
        // createChooser with a null title uses the system's default chooser heading.
        context.startActivity(Intent.createChooser(intent, null))
    } catch (_: ActivityNotFoundException) {
        // 送り先のアプリが無い環境でも落とさずに済ませる
    }
}

/**
 * Prefixes each line with a middle dot so the content lists read as bullets without a list
 * component.
 */
@Composable
private fun Bullet(text: String) {
    Text("・$text", fontSize = 14.sp)
}

// 補足用の小さめの控えめな文字
@Composable
private fun Note(text: String, theme: MainichiTheme) {
    Text(text, color = theme.textSecondary, fontSize = 13.sp)
}
