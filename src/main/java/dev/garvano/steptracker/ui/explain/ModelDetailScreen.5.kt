package dev.garvano.steptracker.ui.explain

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import dev.garvano.steptracker.core.weight.WeightForecast
import java.time.format.DateTimeFormatter

// Fit-diagnostics section of the model detail screen: the gap to the trend, the fitted and
// observed pace, the scatter of the records and the worst outlier, followed by an explanation.
@Composable
private fun FitDiagnostics(
    kit: TextKit,
    result: WeightForecast.Result,
) {
    val d = result.diagnostics
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        kit.Subheading("当てはまりについて")
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            kit.ValueRow("これまでの傾向とのずれ", f("%.2f kg(上限 %.2f kg)", result.fitGapKg, result.fitLimitKg))
            // The "+" flag prints a sign on gains too, so a rise reads differently from a fall,
            // e.g. "+0.35" versus "-0.35".
            kit.ValueRow("いまのペース(当てはめ)", f("%+.2f kg/週", result.pace.kgPerWeek))
            val obsRate = d.observedKgPerWeek
            val span = d.observedSpanDays
            // The observed row needs both the rate and its span; if either is null, the row is
            // left out rather than shown half empty.
            if (obsRate != null && span != null) {
                kit.ValueRow("実測の動き($span 日の差)", f("%+.2f kg/週", obsRate))
            }
            kit.ValueRow("記録のばらつき", f("%.2f kg", result.fit.residualSD))
            // No row appears when there is no worst outlier.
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
