package dev.garvano.steptracker.ui.weight

/**
 * Shape drawn beside a legend label, paired with a colour in LegendItem.
 */
private enum class LegendMark { DOT, LINE, DASH, BAND }
