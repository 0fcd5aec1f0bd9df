package dev.garvano.steptracker.ui.explain

/** 詳細画面の種別。 */
enum class DetailEntry { FORECAST, PLAN, HOW_TO }
