/*
 * Renders a single scrolling explanation page for the weight model: fixed text and formula blocks,
 * plus sections filled from a forecast result and a plan result when either is present.
 * ModelDetailScreen lays the sections out in a fixed order and passes a shared TextKit to every
 * private section composable, so all text takes its colours from one theme. Forecast data flows
 * into YourValues, Accuracy, FitDiagnostics and Hindsight, and plan data flows only into
 * PlanValues. Number formatting goes through the file-level f and int_ helpers, and the bullet and
 * term lists come from the constant lists at the end of the file. The only state held here is the
 * scroll position.
 */
package dev.garvano.steptracker.ui.explain

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.garvano.steptracker.core.weight.WeightForecast
import dev.garvano.steptracker.core.weight.WeightPlan
import dev.garvano.steptracker.ui.MainichiTheme
import java.text.NumberFormat
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * The entry argument only chooses the opening paragraph, and forecast and plan each turn their own
 * sections on or off. hindsights is read only inside the forecast block, so it is ignored whenever
 * forecast is null.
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
    // One TextKit is built per composition from the theme, and every section below draws its
    // headings, body text and value rows through it.
    val kit = TextKit(theme)
    // Used as an expression, this when must cover every DetailEntry value, so any new entry kind
    // needs its own intro string here before the file compiles.
    val intro = when (entry) {
        DetailEntry.FORECAST -> "記録タブの「予測」から開きました。\nこの画面は「予測」と「試算」の両方について書いています。"
        DetailEntry.PLAN ->
            "計画タブから開きました。\nこの画面は「予測」と「試算」の両方について書いています。"
        DetailEntry.HOW_TO ->
            "この画面は、記録タブの「予測」と、" +
                "計画タブの「試算」の両方について書いています。"
    }
    // verticalScroll comes before padding, so the 20 dp padding belongs to the scrolled content
    // and moves with it instead of framing a fixed viewport.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        kit.Body(intro, size = 14)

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
                size = 14,
            )
        }
        // The formula blocks are plain monospace text, not rendered math, so the symbols have to
        // match the SYMBOLS list by hand.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            kit.Mono("dW/dt = A − (B + C·N)·W")
            kit.Mono("W: 体重 [kg]   N: 1 日の歩数   t: 日数\nA: 摂取エネルギーに対応する項\nB: 体重が変わると消費エネルギーがどれだけ変わるかの係数\nC: 歩行による消費の係数")
            kit.Mono("W(t) = Wc + (W₀ − Wc)·exp(−t/τ)\nWc = A/(B + C·N)      収束体重\nτ  = 1/(B + C·N)      変化の速さ")
            // In this expanded form, E_kg cancels out of Wc but stays in τ, because A, B and C are
            // each a kcal quantity divided by E_kg.
            kit.Mono("Wc = (1 − d)·I / ( bm·(1 + a) + γ·N )\nτ  = E_kg     / ( bm·(1 + a) + γ·N )\nI: 摂取エネルギー [kcal/日]\nd: 食事誘発性熱産生の割合\nbm: 体重 1 kg あたりの基礎代謝\na: 生活活動による加算")
        }
        // The glossary sits above every data section because the later text assumes the reader
        // already knows the symbols defined there.
        Symbols(kit)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            kit.Heading("既定値の決め方")
            kit.Body(
                "基礎代謝の初期値は、あなたの身長と体重から Mifflin-St Jeor 式で求め、1.10 で割って基礎代謝にそろえた値です。\n\n" +
                    "  安静時代謝 = 10 × 体重 + 6.25 × 身長 − 5 × 年齢 + 性別の定数\n" +
                    "  基礎代謝   = 安静時代謝 ÷ 1.10\n\n" +
                    "このアプリは年齢と性別を持っていないため、年齢 45 歳、性別の定数 −78(男性 +5 と女性 −161 の中間)を仮定しています。年齢が 10 歳違うと 50 kcal/日、性別を取り違えると 166 kcal/日 ずれます。\n\n" +
                    "だからこれは出発点であって、「記録との照合」で線が記録に重なるまで動かしていただく値です。合わせたあとの値は、健康診断で測る基礎代謝とは別のものとお考えください。\n\n" +
                    "β と s は、どちらも既定値が 23.0 で同じ数字になります。同じ量だからではありません。別の量で、たまたま採っている値が同じです。β は研究で報告されている長期の実効値 22〜24 の中央、s は体重 1 kg あたりの消費の変わり方として報告されている ≈ 22 を、それぞれ別の根拠から選んだ結果です。",
                size = 14,
            )
        }

        // Each value section is drawn only when its result exists, so opening from the plan tab
        // without a forecast shows PlanValues alone.
        if (forecast != null) YourValues(kit, forecast)
        if (plan != null) PlanValues(kit, plan)

        // Accuracy, fit diagnostics and hindsight all need a forecast result, so they share this
        // null check and this spacing.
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
                size = 14,
            )
        }

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            kit.Heading("採用している前提")
            // Each assumption is a single bullet, prefixed with the Japanese middle dot and drawn
            // one point smaller than the main body text.
            ASSUMPTIONS.forEach { kit.Body("・$it", size = 13) }
        }

        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            kit.Heading("あえて出していないもの")
            // Each NOT_SHOWN pair is destructured into a bold name line and a reason indented 14
            // dp beneath it.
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

/**
 * The stride is printed with two decimals, so a value of 0.7 appears as 0.70 m.
 */
private fun strideText(strideMeters: Double): String = f("%.2f m(目安の歩幅)", strideMeters)

// Minus sign (U+2212) or plus, followed by the rounded absolute value.
private fun signedKcal(value: Double): String = (if (value < 0.0) "−" else "+") + int_(abs(value))

/**
 * 記録タブの予測に使った値と、そこから読めるエネルギー収支・係数を並べる。
 */
@Composable
private fun YourValues(kit: TextKit, result: WeightForecast.Result) {
    // The section works entirely from the forecast result. It splits consumption into two terms,
    // rebuilds intake from the fitted value, and turns their difference into a weekly weight pace.
    val coefficients = result.coefficients
    val weight = result.startKg
    val kcalPerKg = coefficients.energyPerKg

    // 消費エネルギーを 2 つの項に分ける:
    //   運動以外の項   β × 体重
    //   歩行の項       γ × 歩数 × 体重
    val nonExercise = (coefficients.beta * weight).roundToLong().toDouble()
    // Each term is rounded to whole kcal before summing, so the rows shown always add up exactly
    // to the total shown. For example, γ 0.00035 × 8,000 steps × 70 kg gives 196, and with β 23.0
    // × 70 = 1,610 the total is 1,806.
    val exercise = (coefficients.gamma * result.steps * weight).roundToLong().toDouble()
    // The same consumption figure is displayed twice, once as the weight-based intake row and once
    // as the consumption total.
    val consumption = nonExercise + exercise
    // 記録から当てはめた a を kcal に戻し、β と s の差の分を体重で補う。
    val calibrated = (result.fit.a * kcalPerKg +
        (coefficients.beta - coefficients.slope) * weight).roundToLong().toDouble()
    // 記録から読み取った摂取と、いまの体重から置いた摂取の差。
    // 体重に換算し、7 倍して週あたりにする。
    val gap = calibrated - consumption
    // Continuing the example, a calibrated intake of 1,540 gives a gap of −266 kcal/day. −266 ÷
    // 7,700 × 7 ≈ −0.24, so the text reads 週 0.24 kg 減る.
    val weeklyKg = gap / kcalPerKg * 7

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        kit.Heading("あなたの値(記録タブの予測)")

        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            kit.ValueRow("体重(7 日平均)", f("%.1f kg", weight))
            kit.ValueRow("歩幅", strideText(0.7))
            kit.ValueRow(
                label = "平均歩数",
                value = int_(result.steps) + " 歩/日"
            )
            kit.ValueRow(
                label = "直近 90 日の記録",
                value = "${result.fit.n} 日分"
            )
            // A value of zero means the last entry was made today, and any other count is shown as
            // a number of days ago.
            kit.ValueRow(
                label = "最後の記録",
                value = if (result.diagnostics.daysSinceLastEntry == 0) {
                    "今日"
                } else {
                    "${result.diagnostics.daysSinceLastEntry} 日前"
                }
            )
        }

        kit.Subheading("1 日のエネルギー収支(kcal/日)")
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            kit.Body("摂取エネルギー")
            kit.ValueRow("記録から当てはめた値", int_(calibrated))
            kit.ValueRow("いまの体重から置いた値", int_(consumption))
            kit.Body("消費エネルギー")
            kit.ValueRow(
                label = "運動以外  β × 体重\n" +
                    f("%.1f × %.1f", coefficients.beta, weight),
                value = int_(nonExercise)
            )
            kit.ValueRow(
                label = "歩行  γ × 歩数 × 体重\n" +
                    f("%.6f", coefficients.gamma) + " × " +
                    int_(result.steps) + " × " +
                    f("%.1f", weight),
                value = int_(exercise)
            )
            kit.ValueRow("合計", int_(consumption))
            HorizontalDivider(color = kit.theme.border)
            // Both operands are whole numbers, so the signed difference prints without any
            // rounding surprise. It uses U+2212 for negatives.
            kit.ValueRow("差引(記録から当てはめた値 − 消費エネルギーの合計)", signedKcal(gap))
        }

        // The pace sentence is assembled in pieces: a conversion prefix, then a direction clause,
        // then a fixed closing remark about the record tab.
        val reading = buildString {
            append("体重 1 kg = " + int_(kcalPerKg) + " kcal として換算すると、")
            // Below 0.005 kg/week, the %.2f format would print 0.00, so the text says the weight
            // is roughly steady instead of showing a zero pace.
            if (abs(weeklyKg) < 0.005) {
                append("体重はほぼ変わらない向きです。")
            } else {
                append(
                    "週 " + f("%.2f", abs(weeklyKg)) + " kg " +
                        (if (weeklyKg < 0) "減る" else "増える") + "向きです。"
                )
            }
            append("記録タブの「いまのペース」とは向きがそろいます。値がわずかに違うのは、あちらが当てはめた曲線の今日の値を使っているためです。")
        }
        kit.Body(reading)

        kit.Subheading("式に入れる係数")
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            kit.ValueRow("β  運動以外の消費の水準", f("%.1f kcal/(kg·日)", coefficients.beta))
            kit.ValueRow("s  体重 1 kg あたりの変わり方", f("%.1f kcal/(kg·日)", coefficients.slope))
            kit.ValueRow("γ  歩行による消費", f("%.6f kcal/(kg·歩)", coefficients.gamma))
            kit.ValueRow("E_kg  体重 1 kg あたりの換算", int_(kcalPerKg) + " kcal/kg")
            kit.Body("上から割り算で作る値")
            // B and C are tiny, so they are scaled to show a mantissa. For example, s 23 ÷ 7,700 ≈
            // 0.002987 prints as 2.99 × 10⁻³, and γ 0.00035 ÷ 7,700 ≈ 4.55 × 10⁻⁸.
            kit.ValueRow("B = s ÷ E_kg", f("%.2f × 10⁻³ /日", coefficients.b * 1e3))
            kit.ValueRow(
                "C = γ ÷ E_kg",
                f("%.2f × 10⁻⁸ /(日·歩)", coefficients.c * 1e8)
            )
            // When β and s differ by less than 0.05, the (β − s) × weight term is left out of the
            // displayed formula for A.
            kit.Body(
                if (abs(coefficients.beta - coefficients.slope) < 0.05) {
                    "A(摂取エネルギーに対応する項)= 摂取エネルギー ÷ E_kg"
                } else {
                    "A(摂取エネルギーに対応する項)=(摂取エネルギー −(β − s)× 体重)÷ E_kg"
                }
            )
            // This row is the fitted value read straight from the result, shown to four decimals
            // in kg/day.
            kit.ValueRow("記録から当てはめた値", f("%.4f kg/日", result.fit.a))
            // The comparison row multiplies what coefficients.d returns for the average step count
            // by the current weight, using the same units as the fitted row above.
            kit.ValueRow("いまの体重から置いた値", f("%.4f kg/日", coefficients.d(result.steps) * weight))
            // τ comes from the coefficients at the average step count and is rounded to whole
            // days.
            kit.ValueRow("τ = 1 ÷ (B + C × 歩数)", f("%.0f 日", coefficients.tau(result.steps)))
        }

        kit.Body("A の 2 つが離れているときは、いま体重が動いている途中です。下のほうが大きければ、記録から見て体重は減る向きに動いています。\n\nβ と s は別のものです。β は「いまの体の状態」を表す水準で、記録タブの予測には影響しません。s は「体重が 1 kg 変わると、消費エネルギーが 1 日何 kcal 変わるか」で、研究で分かっている 22〜24 の範囲の値を使っています。B を作るのは s のほうです。\n\nγ は歩幅から求めています。歩幅が取得できないため、目安の歩幅を使っています。A・B・C の求め方と検証の詳細は、公開しているリポジトリと論文にまとめています。")
    }
}

// Draws the "plan values" section: the user's inputs, the daily energy balance breakdown, and the
// coefficients that go into the formula.
@Composable
private fun PlanValues(kit: TextKit, result: WeightPlan.Result) {
    // Everything here is computed from the plan's projection and its starting weight. No recorded
    // weights are used.
    val c = result.projection.coefficients
    val w = result.startKg
    val s = result.projection.steps
    // Share of intake spent on diet-induced thermogenesis, as a percentage (fixed at 10 %).
    val d = (0.1 * 100).roundToInt()
    val intake = result.projection.intakeKcalPerDay.roundToLong().toDouble()
    // Thermogenesis is taken from the unrounded intake. For example, 2,005.4 kcal shows as 2,005,
    // with heat 201 and the remainder 1,804, so the three rows stay consistent.
    val heat = (result.projection.intakeKcalPerDay * 0.1).roundToLong().toDouble()
    val withhold = intake - heat
    // bmr is a per-kg rate. For example, basalPerKg 20.0 with activityRatio 0.2 gives 24.0
    // kcal/(kg·day), and 24.0 × 70 kg = 1,680 kcal.
    val bmr = c.basalPerKg * (1 + c.activityRatio)
    val basal = (bmr * w).roundToLong().toDouble()
    val walk = (c.gamma * s * w).roundToLong().toDouble()
    val spend = basal + walk
    // Continuing the example, an intake of 2,000 leaves 1,800 after 200 of heat. Against 1,680 +
    // 196 = 1,876 spent, the gap is −76, shown as −76.
    val gap = withhold - spend

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        kit.Heading("あなたの値(計画タブの試算)")
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            kit.ValueRow("体重(7 日平均)", f("%.1f kg", w))
            kit.ValueRow("歩幅", strideText(0.70))
            kit.ValueRow("歩数の目標", int_(s) + " 歩/日")
        }
        kit.Subheading("1 日のエネルギー収支(kcal/日)")
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            kit.Body("摂取エネルギー")
            kit.ValueRow("記入した値", int_(intake))
            // The heat is prefixed with U+2212 so it matches the minus sign produced by
            // signedKcal.
            kit.ValueRow("食事誘発性熱産生(${d}%)", "−" + int_(heat))
            kit.ValueRow("体重に反映される分", int_(withhold))
            kit.Body("消費エネルギー")
            kit.ValueRow(
                "基礎代謝と生活活動  bm×(1+a) × 体重\n${f("%.1f × %.1f", bmr, w)}",
                int_(basal),
            )
            kit.ValueRow(
                "歩行  γ × 歩数 × 体重\n${f("%.6f", c.gamma)} × ${int_(s)} × ${f("%.1f", w)}",
                int_(walk),
            )
            kit.ValueRow("合計", int_(spend))
            HorizontalDivider(color = kit.theme.border)
            kit.ValueRow("差引(体重に反映される分 − 消費エネルギーの合計)", signedKcal(gap))
        }
        kit.Body(
            "体重が減ると消費エネルギーも減るので、差引は 0 に近づきます。その行き着く先が収束体重です。\n\n" +
                "この収支は、計画タブで記入した値そのものから計算しています。体重の記録には当てはめていません。",
        )

        kit.Subheading("式に入れる係数")
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            kit.ValueRow("d  食事誘発性熱産生", "${d}%")
            kit.ValueRow("bm×(1+a)  歩行を除く 1 日の消費", f("%.1f kcal/(kg·日)", bmr))
            kit.ValueRow("γ  歩行による消費", f("%.6f kcal/(kg·歩)", c.gamma))
            kit.ValueRow("E_kg  体重 1 kg あたりの換算", int_(c.energyPerKg) + " kcal/kg")
            // τ here is read directly from the projection rather than recomputed from the
            // displayed coefficients.
            kit.ValueRow("τ = E_kg ÷ ( bm×(1+a) + γ×歩数 )", f("%.0f 日", result.projection.tau))
        }
        kit.Body(
            "食べたものを消化・吸収するのにもエネルギーを使います。摂取のおよそ ${d}% がこれに当たるため、" +
                "体重に反映されるのは残りの ${100 - d}% として計算しています。この割合は文献の代表値で、個人差があります。\n\n" +
                "bm×(1+a) は「『基礎代謝と生活活動の合計』÷ 起点の体重」で作り、体重が変わっても固定しています。",
        )
    }
}

/** Explains the forecast's accuracy: the half-width of the equilibrium weight per recorded days. */
@Composable
private fun Accuracy(kit: TextKit, result: WeightForecast.Result) {
    // The format call receives the residual spread and 80.0 as its two arguments, in the order of
    // its placeholders.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        kit.Subheading("\u7cbe\u5ea6\u306b\u3064\u3044\u3066")
        kit.Body(
            f(
                "\u8a18\u9332\u306e\u65e5\u6570\u3068\u3001\u53ce\u675f\u4f53\u91cd\u306e\u5e45\u306e\u95a2\u4fc2\u3067\u3059(\u3042\u306a\u305f\u306e\u8a18\u9332\u306e\u3070\u3089\u3064\u304d %.2f kg \u3067\u8a08\u7b97)\u3002\u3053\u306e \u00b1 \u306f\u3001\u53ce\u675f\u4f53\u91cd\u304c\u305d\u306e\u7bc4\u56f2\u306b\u5165\u308b\u78ba\u304b\u3089\u3057\u3055\u3092 %.0f%% \u3068\u307f\u306a\u3057\u305f\u3068\u304d\u306e\u5e45\u3067\u3059\u3002",
                result.fit.residualSD,
                80.0,
            )
        )
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The half-width is evaluated at four fixed record lengths, always using the current
            // residual spread, coefficients and average steps.
            for (days in listOf(14, 28, 60, 90)) {
                val halfWidth = WeightForecast.equilibriumHalfWidth(
                    days,
                    result.fit.residualSD,
                    result.coefficients,
                    result.steps,
                )
                // When equilibriumHalfWidth returns null for a length, that row is left out, so
                // the table can have fewer than four rows.
                if (halfWidth != null) {
                    kit.ValueRow("$days \u65e5", f("\u00b1%.1f kg", halfWidth))
                }
            }
        }
        kit.Body("\u305f\u3060\u3057\u3053\u308c\u306f\u8a18\u9332\u306e\u3070\u3089\u3064\u304d\u306b\u3088\u308b\u5e45\u3060\u3051\u3067\u3059\u3002\u3053\u306e\u307b\u304b\u306b\u3001\u4f53\u91cd 1 kg \u3042\u305f\u308a\u306e\u30a8\u30cd\u30eb\u30ae\u30fc\u63db\u7b97\u306b \u00b122%\u3001\u6b69\u884c\u306e\u6d88\u8cbb\u306b \u00b110% \u307b\u3069\u306e\u4e0d\u78ba\u304b\u3055\u304c\u3042\u308a\u3001\u3053\u3061\u3089\u306f\u8a18\u9332\u3092\u5897\u3084\u3057\u3066\u3082\u6e1b\u308a\u307e\u305b\u3093\u300290 \u65e5\u3092\u8d85\u3048\u308b\u3068\u3001\u3053\u3061\u3089\u306e\u307b\u3046\u304c\u5927\u304d\u304f\u306a\u308a\u307e\u3059\u3002\n\n\u3055\u3089\u306b\u3001\u3053\u306e\u4e88\u6e2c\u306f\u300c\u3044\u307e\u306e\u98df\u4e8b\u306e\u91cf\u304c\u7d9a\u304f\u300d\u3053\u3068\u3092\u524d\u63d0\u306b\u3057\u3066\u3044\u307e\u3059\u3002\u9577\u3044\u671f\u9593\u306b\u306a\u308b\u307b\u3069\u3053\u306e\u524d\u63d0\u306f\u6210\u308a\u7acb\u305f\u306a\u304f\u306a\u308b\u305f\u3081\u3001\u8a08\u7b97\u306b\u306f\u76f4\u8fd1 90 \u65e5\u307e\u3067\u306e\u8a18\u9332\u3092\u4f7f\u3063\u3066\u3044\u307e\u3059\u3002")
    }
}

// Fit-diagnostics section of the model detail screen: the gap to the trend, the fitted and
// observed pace, the scatter of the records and the worst outlier, followed by an explanation.
@Composable
private fun FitDiagnostics(
    kit: TextKit,
    result: WeightForecast.Result,
) {
    // d holds the diagnostics object. Only the observed pace, its span, the days since the last
    // entry and the worst outlier are read from it.
    val d = result.diagnostics
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        kit.Subheading("当てはまりについて")
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The gap and its limit share one row, so the reader can compare them directly.
            kit.ValueRow("これまでの傾向とのずれ", f("%.2f kg(上限 %.2f kg)", result.fitGapKg, result.fitLimitKg))
            // %+ forces an explicit sign, so a gain shows as +0.12 and a loss as −0.12.
            kit.ValueRow("いまのペース(当てはめ)", f("%+.2f kg/週", result.pace.kgPerWeek))
            val obsRate = d.observedKgPerWeek
            val span = d.observedSpanDays
            // The observed pace row appears only when both the rate and its span are present.
            if (obsRate != null && span != null) {
                kit.ValueRow("実測の動き($span 日の差)", f("%+.2f kg/週", obsRate))
            }
            kit.ValueRow("記録のばらつき", f("%.2f kg", result.fit.residualSD))
            d.worstOutlier?.let { w ->
                val date = w.date.format(DateTimeFormatter.ofPattern("M月d日"))
                kit.ValueRow("曲線から最も離れた記録", "$date  ${f("%+.2f kg", w.deviationKg)}")
            }
        }
        kit.Body(
            "「いまのペース」は当てはめた曲線の傾き、「実測の動き」は 7 日平均どうしの差です。この 2 つが離れているほど、曲線が最近の動きに追いついていません。上限は体重の 2% です。これを超えると、この先の予測を数字では出しません。\n" +
                "\n" +
                "記録のばらつきは、1 人の記録から求めた例では、毎朝ほぼ同じ条件で量ると 0.63〜0.72 kg でした。測る時刻や服装がそろっていないと、これより大きくなることがあります。\n" +
                "\n" +
                "体重の記録だけでは、食事の量が変わったのか、測り方が変わったのかは区別できません。",
        )
    }
}

// Hindsight section: compares past predictions with the measured weight, one block per entry.
@Composable
private fun Hindsight(
    kit: TextKit,
    result: WeightForecast.Result,
    list: List<WeightForecast.Hindsight>,
) {
    // An empty list skips the whole section, subheading included, and does not draw an empty
    // block.
    if (list.isEmpty()) return

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        kit.Subheading("答え合わせ")
        kit.Body(
            "その時点の記録だけで計算し直した予測と、いまの実測(7 日平均 " +
                "${f("%.1f kg", result.startKg)})を比べています。",
        )
        // Each hindsight entry gets its own block: the prediction, its gap to today, and up to two
        // notes.
        list.forEach { h ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                kit.ValueRow("${h.daysAgo} 日前の記録での予測", f("%.1f kg", h.predictedKg))
                kit.ValueRow(
                    "いまの実測との差",
                    f(
                        "%+.1f kg(予測より%s)",
                        h.gapKg,
                        if (h.gapKg >= 0) "重い" else "軽い",
                    ),
                )
                // This note appears when the comparison reaches beyond the range that was drawn at
                // the time. The drawable days are rounded to whole days.
                if (!h.wasDrawable) {
                    kit.Note("当時は ${h.drawableDays.roundToInt()} 日先までしか描いていません。それより先まで伸ばして比べています")
                }
                // This note is independent of the one above, so one entry can carry both notes.
                if (!h.wasModelAdequate) {
                    kit.Note("当時はずれが上限を超えており、この先の予測は表示していません")
                }
            }
        }
        kit.Body(
            "歩数は「いまの平均」を使って計算し直しています。当時の平均ではありません。歩く量が大きく変わった場合は、この差もずれの一因になります。",
        )
    }
}

// Symbols and glossary section: every entry of SYMBOLS and GLOSSARY is drawn as a term row.
@Composable
private fun Symbols(kit: TextKit) {
    // The symbols block and the glossary block share the same Term layout and differ only in their
    // subheading and source list.
    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        kit.Heading("記号と用語")
        kit.Body(
            "この画面に出る記号と、取り違えやすい用語をここにまとめます。" +
                "以降の節は、ここで定義した言葉だけで書いています。",
        )
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            kit.Subheading("式の記号")
            SYMBOLS.forEach { (name, text) -> Term(kit, name, text) }
        }
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            kit.Subheading("取り違えやすい用語")
            GLOSSARY.forEach { (name, text) -> Term(kit, name, text) }
        }
    }
}

/**
 * Term names use a monospace bold face, so symbols such as E_kg and τ stand apart from the body
 * text under them.
 */
@Composable
private fun Term(kit: TextKit, name: String, text: String) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(
            text = name,
            color = kit.theme.textPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
        )
        kit.Body(text)
    }
}

/** テキストキット：explain 画面用の共通テキストコンポーネント。 */
private class TextKit(val theme: MainichiTheme) {
    /**
     * TextKit's helpers all take their colours from the theme given at construction. Headings are
     * wrapped in box-drawing dashes to mark section boundaries.
     */
    @Composable fun Heading(text: String) {
        androidx.compose.material3.Text(
            text = "── $text ──",
            color = theme.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    @Composable fun Subheading(text: String) {
        androidx.compose.material3.Text(
            text = text,
            color = theme.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * The default size of 13 sp is overridden to 14 only for the longer explanatory paragraphs.
     */
    @Composable fun Body(text: String, size: Int = 13) {
        androidx.compose.material3.Text(
            text = text,
            color = theme.textSecondary,
            fontSize = size.sp,
        )
    }

    /**
     * Code blocks fill the width on a rounded surface at 60% alpha, and the padding sits inside
     * the background.
     */
    @Composable fun Mono(text: String) {
        androidx.compose.material3.Text(
            text = text,
            modifier = Modifier.fillMaxWidth()
                .background(theme.surface.copy(alpha = 0.6f), RoundedCornerShape(10.dp))
                .padding(12.dp),
            color = theme.textSecondary,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
        )
    }

    /**
     * The label takes all width left over after the value, so long or multi-line labels wrap while
     * the value stays right-aligned on the first line.
     */
    @Composable fun ValueRow(label: String, value: String) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            androidx.compose.material3.Text(
                text = label,
                modifier = Modifier.weight(1f),
                color = theme.textSecondary,
                fontSize = 13.sp,
            )
            Spacer(Modifier.width(12.dp))
            androidx.compose.material3.Text(
                text = value,
                color = theme.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.End,
            )
        }
    }

    /**
     * Notes reuse Body at 13 sp with a ※ prefix, so they look like body text with a marker.
     */
    @Composable fun Note(text: String) {
        Body("※ $text", 13)
    }
}

// Things the model deliberately does not display, each paired with the reason why.
private val NOT_SHOWN = listOf(
    "来週・来月といった短期の体重予測" to
        "日々の体重は水分や食事で 1 kg ほど動くため、短期の予測はほぼ確実に外れます",
    "遠すぎる先の予測" to
        "幅が ±3 kg を超える範囲は描きません。収束体重は、そこまで見通せるようになってから出します",
    "「変化が有意でないから」という理由での非表示" to
        "変化が小さいこと自体が結果なので、そのまま表示します",
    "「歩くと食事も増えるだろう」という差し引き" to
        "差し引くと予測はよく当たるようになりますが、実際の体重が予測から離れたときに「食事が増えた」と気づけなくなります。当てることより、気づく手がかりになることを優先しています",
    "アプリが推定した摂取エネルギー" to
        "計画タブで使う摂取エネルギーは、あなたが記入した値です。アプリのほうから「あなたは 1 日 \u25ef\u25ef kcal 食べています」と推定して出すことはしません。体重の記録だけからは、摂取と消費を分けて求めることが原理的にできないためです",
    "食事や運動の指導" to
        "本アプリは医療機器ではなく、健康上の助言は行いません"
)

// Locale.JAPAN keeps the decimal point a period whatever the device locale.
private fun f(format: String, vararg args: Any?): String = String.format(Locale.JAPAN, format, *args)

// Rounded to a whole number and grouped with commas, e.g. 7460.6 shows as 7,461.
private fun int_(value: Double): String = NumberFormat.getIntegerInstance(Locale.JAPAN).format(value.roundToLong())

// The premises behind both the forecast and the plan, one bullet each.
private val ASSUMPTIONS = listOf(
    "食事の量(摂取エネルギー)は、いまのまま続くものとして計算しています",
    "体重 1 kg の増減は 7,700 kcal に当たるとしています(±22% ほどの幅があります)",
    "歩行の消費は 歩幅 × 0.0005 kcal/(kg·歩) とし、歩幅は目安の 0.70 m を使っています(±10% ほどの幅があります)",
    "摂取エネルギーの 10% は消化・吸収で熱になり、体重には反映されないとしています",
    "体重が変わっても、体重 1 kg あたりの係数(β・s・γ・bm×(1+a))は変わらないとしています",
    "歩く量を増やしたときに食事も増える分は、差し引いていません",
    "記録タブの予測には、直近 90 日の記録だけを使っています",
)

// Every symbol used in the formulas above, in the order they first appear.
private val SYMBOLS = listOf(
    "W" to "体重 [kg]。記録タブの予測では 7 日平均を使います",
    "N" to "1 日の歩数",
    "t" to "起点からの日数",
    "A" to "摂取エネルギーに対応する項 [kg/日]。摂取エネルギーを E_kg で割った値です",
    "B" to "体重が変わると消費エネルギーがどれだけ変わるかの係数 [/日]。B = s ÷ E_kg",
    "C" to "歩行による消費の係数 [/(日·歩)]。C = γ ÷ E_kg",
    "Wc" to "収束体重 [kg]。Wc = A/(B + C·N)",
    "τ" to "変化の速さ [日]。収束体重との差が約 63% 縮むまでの日数です。τ = 1/(B + C·N)",
    "I" to "摂取エネルギー [kcal/日]",
    "d" to "食事誘発性熱産生の割合。摂取のうち消化・吸収で熱になる分で、10% としています",
    "bm" to "体重 1 kg あたりの基礎代謝 [kcal/(kg·日)]",
    "a" to "生活活動による加算の割合。bm×(1+a) で歩行を除く 1 日の消費になります",
    "β" to "運動以外の消費の水準 [kcal/(kg·日)]。既定値は 23.0",
    "s" to "体重 1 kg あたりの消費の変わり方 [kcal/(kg·日)]。既定値は 23.0",
    "γ" to "歩行による消費 [kcal/(kg·歩)]。歩幅 [m] × 0.0005",
    "E_kg" to "体重 1 kg あたりのエネルギー換算 [kcal/kg]",
)

// Terms that are easy to mix up, each with what this screen means by it.
private val GLOSSARY = listOf(
    "予測" to "記録タブの数字です。体重の記録だけから計算し、食事の量は使いません",
    "試算" to "計画タブの数字です。記入した摂取エネルギー・歩数・基礎代謝から計算し、体重の記録には当てはめません",
    "収束体重" to "歩数と食事の量がいまのままなら、体重が最後に行き着く値です",
    "収束体重との差が半分になるまで" to "いまの体重と収束体重の差が半分に縮むまでの日数です。τ の約 0.69 倍です",
    "基礎代謝と生活活動の合計" to "歩行を除く 1 日の消費 [kcal/日] です。線を記録に合わせるために動かす値で、健康診断で測る基礎代謝とは別のものです",
    "β と s" to "β は運動以外の消費の水準、s は体重が 1 kg 変わったときの消費の変わり方です。既定値は同じ 23.0 ですが、別の量です",
    "7 日平均" to "その日までの 7 日間にある記録の平均です。水分や食事による日々の上下をならします",
    "記録のばらつき" to "記録が当てはめた曲線から日々どれだけ離れるか [kg] です",
)
