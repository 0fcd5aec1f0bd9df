/*
 * Holds fixed sample values for the UI. These cover step counts, hourly and seven-day step series,
 * activity totals, and weight series, with every list ordered oldest to newest.
 */
package dev.garvano.steptracker.ui

/**
 * ゲート2 の UI 用の固定データ。
 */
object Gate2Fixtures {
    /**
     * todaySteps matches the last entry of weekSteps and historySteps (6420), which is about 80%
     * of the 8000 goal.
     */
    const val todaySteps = 6420
    const val goalSteps = 8000
    const val allTimeSteps = 1_284_930

    /** 当日 0〜23 時の歩数。 */
    val hourlySteps = listOf(
        0, 0, 0, 0, 0, 95, 310, 745, 960, 420, 330, 510,
        680, 390, 320, 470, 620, 870, 0, 0, 0, 0, 0, 0,
    )

    /** 直近 7 日（古 → 新）。 */
    val weekSteps = listOf(7240, 5830, 8910, 6120, 9340, 4870, 6420)

    /** 日付一覧の直近 7 日。 */
    val historySteps = listOf(4200, 7100, 5900, 8600, 6300, 9100, 6420)

    const val distanceKm = "4.82"
    const val walkingMinutes = 58
    const val activeEnergyKcal = 212
    const val flightsClimbed = 7

    const val currentWeightKg = "62.4"

    /** 直近 7 点の体重（古 → 新）。 */
    val weightKg = listOf(63.5f, 63.1f, 63.2f, 62.8f, 62.7f, 62.5f, 62.4f)

    /** 同じ 7 日に対応する計画体重。 */
    val planKg = listOf(62.4f, 62.0f, 61.6f, 61.3f, 61.0f, 60.8f, 60.6f)
}
