package dev.garvano.steptracker.ui.explain

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import dev.garvano.steptracker.core.weight.WeightPlan
import kotlin.math.roundToInt
import kotlin.math.roundToLong

// Draws the "plan values" section: the user's inputs, the daily energy balance breakdown, and the
// coefficients that go into the formula.
@Composable
private fun PlanValues(kit: TextKit, result: WeightPlan.Result) {
    val c = result.projection.coefficients
    val w = result.startKg
    val s = result.projection.steps
    // Share of intake spent on diet-induced thermogenesis, as a percentage (fixed at 10 %).
    val d = (0.1 * 100).roundToInt()
    // Each term is rounded to whole kcal before it is combined, so the shown rows add up exactly,
    // e.g. intake 2000, heat 200, withhold 1800.
    val intake = result.projection.intakeKcalPerDay.roundToLong().toDouble()
    val heat = (result.projection.intakeKcalPerDay * 0.1).roundToLong().toDouble()
    val withhold = intake - heat
    // Per-kg daily spend excluding walking, e.g. 25 × (1 + 0.2) = 30; times 60 kg gives basal
    // 1800.
    val bmr = c.basalPerKg * (1 + c.activityRatio)
    val basal = (bmr * w).roundToLong().toDouble()
    // Walking scales with both steps and weight, e.g. 0.0005 × 8000 × 60 = 240.
    val walk = (c.gamma * s * w).roundToLong().toDouble()
    val spend = basal + walk
    // Negative when spending exceeds the retained intake.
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
            // Shown as computed by the projection, not recomputed from the rounded values above.
            kit.ValueRow("τ = E_kg ÷ ( bm×(1+a) + γ×歩数 )", f("%.0f 日", result.projection.tau))
        }
        kit.Body(
            "食べたものを消化・吸収するのにもエネルギーを使います。摂取のおよそ ${d}% がこれに当たるため、" +
                "体重に反映されるのは残りの ${100 - d}% として計算しています。この割合は文献の代表値で、個人差があります。\n\n" +
                "bm×(1+a) は「『基礎代謝と生活活動の合計』÷ 起点の体重」で作り、体重が変わっても固定しています。",
        )
    }
}
