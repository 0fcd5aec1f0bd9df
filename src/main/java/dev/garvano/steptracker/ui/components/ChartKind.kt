package dev.garvano.steptracker.ui.components

/** 描画種別。 */
enum class ChartKind { Bars, Line }
