/*
 * Defines eight colour palettes, four dark and four light, for the app's look. Each one holds two
 * accent gradient ends, an achievement colour, two background gradient ends, and a card fill and
 * border. Getters derive text colours and gradient brushes from each palette. The companion object
 * splits the palettes by isDark. MainichiWalkTheme maps one palette onto a Material 3 colour
 * scheme and wraps the UI in MaterialTheme.
 */
package dev.garvano.steptracker.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * マイニチ Walk のテーマカタログ（暗4＋明4）。各テーマは次の色を持つ：
 *   - アクセント … 横のグラデーション（始・終）
 *   - 達成マーク … 達成を示す色
 *   - 背景 … 縦のグラデーション＋カードの塗りと縁
 */
enum class MainichiTheme(
    val label: String,
    val isDark: Boolean,
    val accentStart: Color,   // ボタン・進捗のグラデーション始
    val accentEnd: Color,     // 同 終
    val achieved: Color,      // 達成マーク
    val backgroundTop: Color,
    val backgroundBottom: Color,
    val surface: Color,       // カードの塗り
    val border: Color,        // カードの縁
) {
    /* ---- 暗いテーマ ---- */
    Midnight(
        label = "ミッドナイト", isDark = true,
        accentStart = Color(0xFF22D3EE), accentEnd = Color(0xFFA855F7), achieved = Color(0xFF4ADE80),
        backgroundTop = Color(0xFF080B14), backgroundBottom = Color(0xFF0F1526),
        surface = Color(0xFF141A2A), border = Color(0xFF232C40),
    ),
    Sunset(
        label = "サンセット", isDark = true,
        accentStart = Color(0xFFFB7185), accentEnd = Color(0xFFFBBF24), achieved = Color(0xFFFDE047),
        backgroundTop = Color(0xFF140A0E), backgroundBottom = Color(0xFF1F1218),
        surface = Color(0xFF241820), border = Color(0xFF3A2831),
    ),
    Aurora(
        label = "オーロラ", isDark = true,
        accentStart = Color(0xFFC084FC), accentEnd = Color(0xFFF472B6), achieved = Color(0xFF67E8F9),
        backgroundTop = Color(0xFF100A18), backgroundBottom = Color(0xFF1A1128),
        surface = Color(0xFF201736), border = Color(0xFF33244F),
    ),
    Forest(
        label = "フォレスト", isDark = true,
        accentStart = Color(0xFF34D399), accentEnd = Color(0xFF22D3EE), achieved = Color(0xFFA3E635),
        backgroundTop = Color(0xFF08120F), backgroundBottom = Color(0xFF0D1E19),
        surface = Color(0xFF122A23), border = Color(0xFF1E3F35),
    ),

    /* ---- 明るいテーマ ---- */
    PureWhite(
        label = "ピュアホワイト", isDark = false,
        accentStart = Color(0xFF2563EB), accentEnd = Color(0xFF4F46E5), achieved = Color(0xFF059669),
        backgroundTop = Color(0xFFFFFFFF), backgroundBottom = Color(0xFFEEF2F8),
        surface = Color(0xFFFFFFFF), border = Color(0xFFDCE3EC),
    ),
    Cream(
        label = "クリーム", isDark = false,
        accentStart = Color(0xFFEA580C), accentEnd = Color(0xFFF59E0B), achieved = Color(0xFF16A34A),
        backgroundTop = Color(0xFFFFFBF5), backgroundBottom = Color(0xFFFDF1E3),
        surface = Color(0xFFFFFFFF), border = Color(0xFFEBDFCE),
    ),
    SoftMint(
        label = "ソフトミント", isDark = false,
        accentStart = Color(0xFF0D9488), accentEnd = Color(0xFF14B8A6), achieved = Color(0xFF65A30D),
        backgroundTop = Color(0xFFF7FDFB), backgroundBottom = Color(0xFFE9F7F3),
        surface = Color(0xFFFFFFFF), border = Color(0xFFD3E8E1),
    ),
    /**
     * The semicolon after this last entry ends the list of constants, so the members below can
     * follow. Dark and Light keep this declaration order.
     */
    Stroll(
        label = "さんぽ", isDark = false,
        accentStart = Color(0xFF10A453), accentEnd = Color(0xFF38BDF8), achieved = Color(0xFFF59E0B),
        backgroundTop = Color(0xFFF2FBFF), backgroundBottom = Color(0xFFEDF8E4),
        surface = Color(0xFFFFFFFF), border = Color(0xFFD6E9DC),
    );

    /* ---- テキスト色（背景が暗いか明るいかで2面） ---- */
    val textPrimary: Color get() = if (isDark) Color(0xFFF8FAFC) else Color(0xFF14181F)
    /**
     * Both text colours depend only on isDark. So every dark theme shares one pair and every light
     * theme shares the other, whatever its accent.
     */
    val textSecondary: Color get() = if (isDark) Color(0xFF9AA6BC) else Color(0xFF5A6474)

    /**
     * Being getters, background and accent build a new Brush on each read. backgroundTop sits at
     * the top edge of the drawn area and backgroundBottom at the bottom.
     */
    val background: Brush get() = Brush.verticalGradient(listOf(backgroundTop, backgroundBottom))
    /**
     * The accent runs horizontally, from accentStart on the left to accentEnd on the right.
     */
    val accent: Brush get() = Brush.horizontalGradient(listOf(accentStart, accentEnd))

    /**
     * Both lists are filled once, when the companion is first used, and follow entry order. Dark
     * is Midnight, Sunset, Aurora, Forest; Light is PureWhite, Cream, SoftMint, Stroll.
     */
    companion object {
        val Dark: List<MainichiTheme> = entries.filter { it.isDark }
        val Light: List<MainichiTheme> = entries.filter { !it.isDark }
    }
}

/**
 * Wraps content so that Material components read their colours from the given palette.
 */
@Composable
fun MainichiWalkTheme(theme: MainichiTheme, content: @Composable () -> Unit) {
    // isDark alone picks the dark or light scheme builder. The two branches differ only in the
    // onPrimary and onSecondary colours. A ColorScheme holds single colours, not gradients, so
    // background takes only backgroundTop. Full gradients must be drawn with theme.background and
    // theme.accent. Roles not set here keep the builder's defaults.
    val scheme = if (theme.isDark) darkColorScheme(
        primary = theme.accentStart,
        onPrimary = Color(0xDD000000),
        secondary = theme.accentEnd,
        onSecondary = Color(0xDD000000),
        tertiary = theme.achieved,
        background = theme.backgroundTop,
        onBackground = theme.textPrimary,
        surface = theme.surface,
        onSurface = theme.textPrimary,
        surfaceVariant = theme.border,
        onSurfaceVariant = theme.textSecondary,
    ) else lightColorScheme(
        primary = theme.accentStart,
        onPrimary = Color.White,
        secondary = theme.accentEnd,
        onSecondary = Color.White,
        tertiary = theme.achieved,
        background = theme.backgroundTop,
        onBackground = theme.textPrimary,
        surface = theme.surface,
        onSurface = theme.textPrimary,
        surfaceVariant = theme.border,
        onSurfaceVariant = theme.textSecondary,
    )
    // Only the colour scheme is overridden; typography and shapes stay at MaterialTheme's
    // defaults.
    MaterialTheme(colorScheme = scheme, content = content)
}
