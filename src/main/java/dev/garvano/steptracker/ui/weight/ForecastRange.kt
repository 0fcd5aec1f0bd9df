/*
 * Each forecast range pairs a display label with its length in days, stored as a Double.
 */
package dev.garvano.steptracker.ui.weight

/** 予測グラフの表示切替（1か月 / 3か月 / 半年 / 1年）。 */
enum class ForecastRange(val label: String, val days: Double) {
  /**
   * Months count as 30 days, so three months is 90 and half a year is 180.
   */
  ONE_MONTH("1 か月", 30.0),
  THREE_MONTHS("3 か月", 90.0),
  HALF_YEAR("半年", 180.0),
  ONE_YEAR("1 年", 365.0),
}
