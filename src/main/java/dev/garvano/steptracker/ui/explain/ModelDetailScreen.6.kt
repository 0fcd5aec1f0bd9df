package dev.garvano.steptracker.ui.explain

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import dev.garvano.steptracker.core.weight.WeightForecast
import kotlin.math.roundToInt

// Hindsight section: compares past predictions with the measured weight, one block per entry.
@Composable
private fun Hindsight(
    kit: TextKit,
    result: WeightForecast.Result,
    list: List<WeightForecast.Hindsight>,
) {
    // With no entries the whole section, heading included, is omitted.
    if (list.isEmpty()) return

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        kit.Subheading("答え合わせ")
        kit.Body(
            "その時点の記録だけで計算し直した予測と、いまの実測(7 日平均 " +
                "${f("%.1f kg", result.startKg)})を比べています。",
        )
        list.forEach { h ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                kit.ValueRow("${h.daysAgo} 日前の記録での予測", f("%.1f kg", h.predictedKg))
                // A gap of exactly zero takes the non-negative branch, so it is labelled as
                // heavier than predicted.
                kit.ValueRow(
                    "いまの実測との差",
                    f(
                        "%+.1f kg(予測より%s)",
                        h.gapKg,
                        if (h.gapKg >= 0) "重い" else "軽い",
                    ),
                )
                if (!h.wasDrawable) {
                    // drawableDays is rounded to the nearest whole day for display, e.g. 13.6
                    // shows as 14.
                    kit.Note("当時は ${h.drawableDays.roundToInt()} 日先までしか描いていません。それより先まで伸ばして比べています")
                }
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
