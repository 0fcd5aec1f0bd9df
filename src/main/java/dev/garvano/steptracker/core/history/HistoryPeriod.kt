package dev.garvano.steptracker.core.history

/**
 * 履歴を集計する期間。
 *
 * 各期間は自分に合った単位で平均を出す。
 */
enum class HistoryPeriod(val averageUnit: AverageUnit) {
    /** 24 時間表示。平均単位は 24 時間平均。 */
    DAY(AverageUnit.HOUR),

    /** 7 日。平均単位は日平均。 */
    WEEK(AverageUnit.DAY),

    /** 1 暦月。平均単位は日平均。 */
    MONTH(AverageUnit.DAY),

    /** 1 年。平均単位は月平均。 */
    YEAR(AverageUnit.MONTH),
    /**
     * Semicolon ends the entry list; members may follow it.
     */
    ;
}
