package dev.garvano.steptracker.core.history

/**
 * 履歴タイル 1 枚ぶんの集計。
 *
 * @param total 期間の合計歩数。データが無いとき `null`。
 * @param average 歩数の平均。
 * @param best 最大の 1 単位。データが無いとき `null`。
 * @param achievedCount 達成した単位数。
 * @param unitCount 判定対象の単位数。
 * @param previousTotal 前期間の合計歩数。前期比の分母にする。比較できなければ `null`。
 */
data class HistorySummary(
    val points: List<HistoryPoint>,
    val total: Long?,
    val average: Long?,
    val best: HistoryPoint?,
    val achievedCount: Int,
    val unitCount: Int,
    val previousTotal: Long?,
) {
    /**
     * 前期比（%）。[previousTotal] が無いか 0 以下、または [total] が無いなら `null`。
     * 表示は UI 層で組み立てる（ここはドメインの事実として生の比率を出す）。
     */
    val changeRate: Double?
        get() = previousTotal?.takeIf { it > 0 }?.let { prev ->
            total?.let { cur -> (cur.toDouble() - prev.toDouble()) / prev.toDouble() * 100.0 }
        }
}
