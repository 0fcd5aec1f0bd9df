package dev.garvano.steptracker.ui.bugreport

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import dev.garvano.steptracker.ui.icons.ContentCopy

// Fixed pieces of the bug report screen, kept as reusable composable lambdas.
internal val bodyTexts: @Composable () -> Unit = {
    Text("このアプリは、不具合の原因を調べるための動作の記録を、この端末の中に保存していますが、自動で外部に送ることはありません。")
    Text("うまく動かない、数字がおかしいなど、気になることがありましたら、この記録をサポート窓口までメールでお送りください。")
}

/**
 * The icon has no content description because the text beside it already names the button. The
 * leading spaces in the label keep it apart from the icon.
 */
internal val shareButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.Share, contentDescription = null)
    Text("  記録を書き出す", fontWeight = FontWeight.SemiBold)
}

internal val viewContentButtonText: @Composable RowScope.() -> Unit = {
    Text("記録の中身を見る")
}

internal val recipientText: @Composable () -> Unit = {
    Text("送り先: support@mailbox.example")
}

/**
 * This follows the share button: the icon is decorative and the label starts with spacing.
 */
internal val copyAddressButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.ContentCopy, contentDescription = null)
    Text("  アドレスをコピー")
}

internal val okButtonText: @Composable RowScope.() -> Unit = {
    Text("OK")
}

internal val copiedMessageText: @Composable () -> Unit = {
    Text("アドレスをコピーしました")
}
