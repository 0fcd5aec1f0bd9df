package dev.garvano.steptracker.ui.explain

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import dev.garvano.steptracker.core.weight.WeightForecast
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * 記録タブの予測に使った値と、そこから読めるエネルギー収支・係数を並べる。
 */
@Composable
private fun YourValues(kit: TextKit, result: WeightForecast.Result) {
    val coefficients = result.coefficients
    val weight = result.startKg
    val kcalPerKg = coefficients.energyPerKg

    // 消費エネルギーを 2 つの項に分ける:
    //   運動以外の項   β × 体重
    //   歩行の項       γ × 歩数 × 体重
    val nonExercise = (coefficients.beta * weight).roundToLong().toDouble()
    // Each term is rounded to whole kcal before summing, so the two rows shown above the total add
    // up exactly to the total.
    val exercise = (coefficients.gamma * result.steps * weight).roundToLong().toDouble()
    val consumption = nonExercise + exercise
    // 記録から当てはめた a を kcal に戻し、β と s の差の分を体重で補う。
    val calibrated = (result.fit.a * kcalPerKg +
        (coefficients.beta - coefficients.slope) * weight).roundToLong().toDouble()
    // 記録から読み取った摂取と、いまの体重から置いた摂取の差。
    // 体重に換算し、7 倍して週あたりにする。
    val gap = calibrated - consumption
    // For example, a gap of −350 kcal with kcalPerKg at 7000 gives −0.35 kg per week. A negative
    // gap means the weight is going down.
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
            // The stride is fixed at 0.7, in line with the note below that a standard stride is
            // used.
            kit.ValueRow("歩幅", strideText(0.7))
            kit.ValueRow(
                label = "平均歩数",
                value = int_(result.steps) + " 歩/日"
            )
            kit.ValueRow(
                label = "直近 90 日の記録",
                value = "${result.fit.n} 日分"
            )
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
            kit.ValueRow("差引(記録から当てはめた値 − 消費エネルギーの合計)", signedKcal(gap))
        }

        val reading = buildString {
            append("体重 1 kg = " + int_(kcalPerKg) + " kcal として換算すると、")
            // Anything under 0.005 would print as 0.00 with %.2f. Below that, the text says the
            // weight barely moves instead of showing a zero change.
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
            // b and c are scaled by 10³ and 10⁸ so that %.2f still shows significant digits. The
            // labels carry the matching powers of ten.
            kit.ValueRow("B = s ÷ E_kg", f("%.2f × 10⁻³ /日", coefficients.b * 1e3))
            kit.ValueRow(
                "C = γ ÷ E_kg",
                f("%.2f × 10⁻⁸ /(日·歩)", coefficients.c * 1e8)
            )
            // Only the wording of the formula changes here. When β and s are within 0.05, the (β −
            // s) × weight term is left out of the text, but the values below are computed the same
            // way in both cases.
            kit.Body(
                if (abs(coefficients.beta - coefficients.slope) < 0.05) {
                    "A(摂取エネルギーに対応する項)= 摂取エネルギー ÷ E_kg"
                } else {
                    "A(摂取エネルギーに対応する項)=(摂取エネルギー −(β − s)× 体重)÷ E_kg"
                }
            )
            kit.ValueRow("記録から当てはめた値", f("%.4f kg/日", result.fit.a))
            kit.ValueRow("いまの体重から置いた値", f("%.4f kg/日", coefficients.d(result.steps) * weight))
            kit.ValueRow("τ = 1 ÷ (B + C × 歩数)", f("%.0f 日", coefficients.tau(result.steps)))
        }

        kit.Body("A の 2 つが離れているときは、いま体重が動いている途中です。下のほうが大きければ、記録から見て体重は減る向きに動いています。\n\nβ と s は別のものです。β は「いまの体の状態」を表す水準で、記録タブの予測には影響しません。s は「体重が 1 kg 変わると、消費エネルギーが 1 日何 kcal 変わるか」で、研究で分かっている 22〜24 の範囲の値を使っています。B を作るのは s のほうです。\n\nγ は歩幅から求めています。歩幅が取得できないため、目安の歩幅を使っています。A・B・C の求め方と検証の詳細は、公開しているリポジトリと論文にまとめています。")
    }
}
