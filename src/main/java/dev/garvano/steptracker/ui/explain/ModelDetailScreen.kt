package dev.garvano.steptracker.ui.explain

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.garvano.steptracker.core.weight.WeightForecast
import dev.garvano.steptracker.core.weight.WeightPlan
import dev.garvano.steptracker.ui.MainichiTheme
import kotlin.math.abs

/**
 * Explains both the forecast and the plan on one scrolling screen. Sections that need a computed
 * result appear only when the matching result is non-null, so the static explanation still shows
 * with no data.
 */
@Composable
fun ModelDetailScreen(
    theme: MainichiTheme,
    entry: DetailEntry,
    forecast: WeightForecast.Result?,
    plan: WeightPlan.Result?,
    hindsights: List<WeightForecast.Hindsight>,
    modifier: Modifier = Modifier,
) {
    val kit = TextKit(theme)
    // Only the opening sentence depends on where the screen was opened from. Every branch says the
    // screen covers both the forecast and the plan.
    val intro = when (entry) {
        DetailEntry.FORECAST -> "記録タブの「予測」から開きました。\nこの画面は「予測」と「試算」の両方について書いています。"
        DetailEntry.PLAN ->
            "計画タブから開きました。\nこの画面は「予測」と「試算」の両方について書いています。"
        DetailEntry.HOW_TO ->
            "この画面は、記録タブの「予測」と、" +
                "計画タブの「試算」の両方について書いています。"
    }
    // Padding comes after verticalScroll, so it sits inside the scrolled content and scrolls with
    // it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        kit.Body(intro, fontSize = 14)

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            kit.Heading("考え方")
            kit.Body(
                "体重は、摂取エネルギーと消費エネルギーの差で動きます。消費エネルギーは、運動以外の消費と、歩行による消費に分けられ、どちらも体重が重いほど大きくなります。\n" +
                    "\n" +
                    "この関係を式にすると、体重の変化は微分方程式で表せます。この式は解けます(1 階線形微分方程式)。答えは指数関数で、体重はある値に向かってなめらかに近づきます。\n" +
                    "\n" +
                    "「目標体重に必要な歩数」は、この式を N について解いたものです。\n" +
                    "\n" +
                    "式に出てくる記号は、すべて下の「記号と用語」に定義があります。この画面は、そこで定義した言葉だけで書いています。",
                fontSize = 14,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            kit.Mono("dW/dt = A − (B + C·N)·W")
            kit.Mono("W: 体重 [kg]   N: 1 日の歩数   t: 日数\nA: 摂取エネルギーに対応する項\nB: 体重が変わると消費エネルギーがどれだけ変わるかの係数\nC: 歩行による消費の係数")
            kit.Mono("W(t) = Wc + (W₀ − Wc)·exp(−t/τ)\nWc = A/(B + C·N)      収束体重\nτ  = 1/(B + C·N)      変化の速さ")
            // This is the generic form divided through by E_kg: B + C·N = (bm·(1 + a) + γ·N) /
            // E_kg and A = (1 − d)·I / E_kg. Wc and τ therefore share one denominator.
            kit.Mono("Wc = (1 − d)·I / ( bm·(1 + a) + γ·N )\nτ  = E_kg     / ( bm·(1 + a) + γ·N )\nI: 摂取エネルギー [kcal/日]\nd: 食事誘発性熱産生の割合\nbm: 体重 1 kg あたりの基礎代謝\na: 生活活動による加算")
        }
        Symbols(kit)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            kit.Heading("既定値の決め方")
            // These figures follow from the formula shown: 5 kcal per year × 10 years = 50, (+5 −
            // 161) / 2 = −78, and 5 − (−161) = 166. Update them together if the formula or the
            // assumed age or sex constant changes.
            kit.Body(
                "基礎代謝の初期値は、あなたの身長と体重から Mifflin-St Jeor 式で求め、1.10 で割って基礎代謝にそろえた値です。\n\n" +
                    "  安静時代謝 = 10 × 体重 + 6.25 × 身長 − 5 × 年齢 + 性別の定数\n" +
                    "  基礎代謝   = 安静時代謝 ÷ 1.10\n\n" +
                    "このアプリは年齢と性別を持っていないため、年齢 45 歳、性別の定数 −78(男性 +5 と女性 −161 の中間)を仮定しています。年齢が 10 歳違うと 50 kcal/日、性別を取り違えると 166 kcal/日 ずれます。\n\n" +
                    "だからこれは出発点であって、「記録との照合」で線が記録に重なるまで動かしていただく値です。合わせたあとの値は、健康診断で測る基礎代謝とは別のものとお考えください。\n\n" +
                    "β と s は、どちらも既定値が 23.0 で同じ数字になります。同じ量だからではありません。別の量で、たまたま採っている値が同じです。β は研究で報告されている長期の実効値 22〜24 の中央、s は体重 1 kg あたりの消費の変わり方として報告されている ≈ 22 を、それぞれ別の根拠から選んだ結果です。",
                fontSize = 14,
            )
        }

        if (forecast != null) YourValues(kit, forecast)
        if (plan != null) PlanValues(kit, plan)

        // Hindsights are used only inside this forecast-only block. Without a forecast they are
        // never shown, even if the list is non-empty.
        if (forecast != null) {
            Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
                kit.Heading("記録タブの予測について")
                Accuracy(kit, forecast)
                FitDiagnostics(kit, forecast)
                Hindsight(kit, forecast, hindsights)
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            kit.Heading("計画について")
            kit.Body(
                "計画の計算では、過去の記録に回帰する作業をしていません。あなたが記入した摂取エネルギー・歩数・基礎代謝から、収束体重を直接計算しています。\n" +
                    "\n" +
                    "そのため、記録の日数と収束体重の幅の関係は、計画には当てはまりません。計画の幅は、体重 1 kg あたりのエネルギー換算(±22%)と歩行の消費(±10%)から決まり、記録を増やしても変わりません。\n" +
                    "\n" +
                    "記入した摂取エネルギーが実際とずれていれば、収束体重もそのままずれます。「記録との照合」は、そのずれを目で確かめるための欄です。計算した線が体重の記録に重なるまで、「基礎代謝と生活活動の合計」を動かしてください。\n" +
                    "\n" +
                    "申告のくせが一定の割合なら、そのずれは「いままで」と「これから」で打ち消し合います。絶対の量よりも、2 つの比のほうが効きます。",
                fontSize = 14,
            )
        }

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            kit.Heading("採用している前提")
            ASSUMPTIONS.forEach { kit.Body("・$it", fontSize = 13) }
        }

        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            kit.Heading("あえて出していないもの")
            // Each NOT_SHOWN entry is a (name, reason) pair. The reason is indented 14 dp under
            // its bullet.
            NOT_SHOWN.forEach { (name, reason) ->
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        text = "・$name",
                        color = theme.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = reason,
                        modifier = Modifier.padding(start = 14.dp),
                        color = theme.textSecondary,
                        fontSize = 13.sp,
                    )
                }
            }
        }

    }
}

private fun strideText(strideMeters: Double): String = f("%.2f m(目安の歩幅)", strideMeters)

// Minus sign (U+2212) or plus, followed by the rounded absolute value.
private fun signedKcal(value: Double): String = (if (value < 0.0) "−" else "+") + int_(abs(value))
