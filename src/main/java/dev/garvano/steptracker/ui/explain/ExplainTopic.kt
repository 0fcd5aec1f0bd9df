package dev.garvano.steptracker.ui.explain

/** explain 画面のトピック。 */
enum class ExplainTopic { STEP_CHANGE, CONTINUATION, PLAN, CALIBRATION }
