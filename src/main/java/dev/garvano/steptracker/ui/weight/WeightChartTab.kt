/*
 * Lists the two weight chart tabs, each with its Japanese label.
 */
package dev.garvano.steptracker.ui.weight

/** 体重グラフのタブ（実測 / 予測）。 */
enum class WeightChartTab(val label: String) {
    ACTUAL("実測"),
    FORECAST("予測"),
}
