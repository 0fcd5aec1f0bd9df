/*
 * Widget display data, either Steps with flags derived from the goal, or Unavailable.
 */
package dev.garvano.steptracker.core.steps

/** ウィジェットに渡す表示内容。 */
sealed interface WidgetContent {

    data class Steps(
        val steps: Int,
        val goal: Int,
        /** 取得時刻のラベル。当日取得は「8:42 更新」、前日以前の取得は「7/17 更新」。 */
        val updatedLabel: String,
        /** 直近の日ごとの歩数。取得の無い日は null。 */
        val week: List<Int?>,
        /** それぞれの週データの曜日ラベル（「月」「火」…）。 */
        val weekLabels: List<String>,
    ) : WidgetContent {
        /**
         * With a goal of zero or less the goal is never achieved and progress is 0. Example: steps
         * 6000 and goal 8000 give remaining 2000 and progress 0.75.
         */
        val isAchieved: Boolean get() = goal > 0 && steps >= goal
        val remaining: Int get() = (goal - steps).coerceAtLeast(0)
        val progress: Float get() = if (goal > 0) (steps.toFloat() / goal).coerceIn(0f, 1f) else 0f
    }

    /** スナップショットが無い、または「きょう」のものでない（古すぎる）。 */
    data object Unavailable : WidgetContent
}
