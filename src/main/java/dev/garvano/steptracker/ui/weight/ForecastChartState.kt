package dev.garvano.steptracker.ui.weight

import java.time.LocalDate

/** 予測グラフの表示状態。 */
private sealed interface ForecastChartState {
  /** 予測を出せる状態にない。 */
  data class NotReady(val asOf: LocalDate?) : ForecastChartState

  /** 予測の ON/OFF スイッチが OFF。 */
  data object TurnedOff : ForecastChartState

  /** 予測グラフを表示する。 */
  data class Drawing(val fits: Boolean, val asOf: LocalDate?) : ForecastChartState
}
