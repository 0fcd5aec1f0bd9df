package dev.garvano.steptracker.ui.explain

/** 使いかた画面の項目（見出しと本文の行）。 */
private data class HowToTopic(val title: String, val lines: List<String>)
