/*
 * Builds report text from the theme name, step goal and three UI states, then pairs it with a file
 * URI made from that same text.
 */
package dev.garvano.steptracker.ui

import android.content.Context
import dev.garvano.steptracker.ui.bugreport.BugReport
import dev.garvano.steptracker.ui.bugreport.PreparedReport
import dev.garvano.steptracker.ui.plan.WeightPlanUiState
import dev.garvano.steptracker.ui.steps.Gate3StepUiState
import dev.garvano.steptracker.ui.weight.WeightUiState

/** レポート本文を組み立て、そのファイル URI とともに返す。 */
suspend fun prepareReport(
    context: Context,
    theme: MainichiTheme,
    goalSteps: Int,
    stepState: Gate3StepUiState,
    weightState: WeightUiState,
    weightPlanState: WeightPlanUiState,
): PreparedReport {
    // Only theme.name reaches the report builder, not the theme object.
    val text = BugReport.text(
        context, theme.name, goalSteps, stepState, weightState, weightPlanState,
    )
    // The single built text is reused for both the report body and the URI call.
    return PreparedReport(text, BugReport.fileUri(context, text))
}
