/*
 * Lists the mark shapes PlanLegend can draw beside a label.
 */
package dev.garvano.steptracker.ui.plan

enum class PlanLegendMark {
    DOT,
    LINE,
    DASH,
    BAND,
}
