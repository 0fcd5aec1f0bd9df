package dev.garvano.steptracker.core.history

/**
 * 集計する期間を 1 つの指標へ畳み込む単位。
 *
 * 期間ごとに平均の取り方が変わるため、ここでは単位だけを表現する。
 */
enum class AverageUnit {
    /** 24 時間平均。1 時間あたりの平均歩数を出す。 */
    HOUR,

    /** 日平均。1 日あたりの平均歩数を出す。 */
    DAY,

    /** 月平均。1 暦月あたりの平均歩数を出す。 */
    MONTH,
}
