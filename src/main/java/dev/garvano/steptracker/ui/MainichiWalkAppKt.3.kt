package dev.garvano.steptracker.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.garvano.steptracker.R
import dev.garvano.steptracker.ui.history.HistoryScreen
import dev.garvano.steptracker.ui.home.HomeScreen
import dev.garvano.steptracker.ui.plan.PlanScreen
import dev.garvano.steptracker.ui.plan.WeightPlanUiState
import dev.garvano.steptracker.ui.steps.Gate3StepUiState
import dev.garvano.steptracker.ui.weight.WeightUiState

/**
 * TopAppBar is an experimental Material 3 API, so this opt-in is needed for the bar to compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("LongParameterList", "CyclomaticComplexMethod", "LongMethod", "FunctionNaming")
@Composable
private fun MainichiTopBar(tab: AppTab, theme: MainichiTheme, search: MutableState<String>, showExport: MutableState<Boolean>) {
    // Home shows the app mark and app name, and other tabs show their label. The export action
    // clears the search text before it opens export, so export starts with an empty search.
    TopAppBar(
        title = {
            if (tab == AppTab.Home) {
                // Logo and title are read as one accessibility node.
                Row(Modifier.semantics(true) { }, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // The mark has no description because it is decorative. The merged row takes
                    // its spoken label from the title text.
                    Image(
                        painter = painterResource(R.drawable.app_mark),
                        contentDescription = null,
                        modifier = Modifier.size(22.dp).clip(RoundedCornerShape(5.dp)),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text("まいにちウォーク", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            } else {
                // Non-home tabs use tab.label as their title.
                Text(tab.label)
            }
        },
        actions = {
            IconButton(onClick = { clearSearchText(search, ""); setBoolState(showExport, true) }) {
                Icon(Icons.Default.Download, contentDescription = "export")
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent,
            titleContentColor = theme.textPrimary,
            navigationIconContentColor = theme.textPrimary,
            actionIconContentColor = theme.textPrimary,
        ),
    )
}

/**
 * Sends the selected tab to its screen. Every screen gets the same paddingValues as a padding
 * modifier, so all tabs keep the same insets.
 */
@Suppress("LongParameterList", "CyclomaticComplexMethod", "LongMethod", "FunctionNaming")
@Composable
private fun TabContent(
    tab: AppTab,
    theme: MainichiTheme,
    step: Gate3StepUiState,
    recentTrend: Int,
    weight: WeightUiState,
    hasStepPermission: Boolean,
    onRequestPermission: () -> Unit,
    onRefreshSteps: () -> Unit,
    bodyDate: MutableState<String>,
    onSaveWeight: () -> Unit,
    onSaveHeight: () -> Unit,
    onSaveManualWeight: () -> Unit,
    onMeasuredWeightChange: (String) -> Unit,
    onHeightChange: (String) -> Unit,
    onChooseDisplayWeightSource: () -> Unit,
    onEditWeightRecord: (String, String, String) -> Unit,
    onManualWeightChange: (String) -> Unit,
    onClearWeight: () -> Unit,
    onCompleteWeightEdit: () -> Unit,
    onOpenWeightTimeline: () -> Unit,
    onCloseWeightTimeline: () -> Unit,
    showExport: MutableState<Boolean>,
    onSavePlanStart: (Boolean) -> Unit,
    currentInfo: MutableState<String>,
    inAppNotice: MutableList<String>,
    onHistoryRangeChange: (String, String) -> Unit,
    weightPlan: WeightPlanUiState,
    onPlanBodyChange: (String, String) -> Unit,
    onPlanTargetWeightChange: (String) -> Unit,
    onPlanStartDateChange: (String) -> Unit,
    onPlanEndDateChange: (String) -> Unit,
    onPlanTargetPaceChange: (String) -> Unit,
    onSavePlan: () -> Unit,
    onPlanFoodDirectionChange: (String) -> Unit,
    onPlanExerciseUnitChange: (String) -> Unit,
    onPlanFoodGoalChange: (String) -> Unit,
    onClearPlan: () -> Unit,
    tabName: MutableState<String>,
    paddingValues: PaddingValues,
) {
    when (tab) {
        AppTab.Home -> {
            val heightCm = weight.heightCm
            // Home gets the effective weight, not a particular recorded source. bodyMetricsEntered
            // tells it whether height and weight are set.
            val weightKg = weight.effectiveWeightKg
            val bodyMetricsEntered = weight.bodyMetricsEntered
            // The date callback stores the value's toString() in bodyDate. History shares this
            // callback, so both screens write the same date text.
            HomeScreen(
                theme,
                step,
                recentTrend,
                heightCm,
                weightKg,
                bodyMetricsEntered,
                hasStepPermission,
                onRequestPermission,
                onRefreshSteps,
                { setDateText(bodyDate, it.toString()) },
                onSaveWeight,
                onSaveHeight,
                onSaveManualWeight,
                Modifier.padding(paddingValues),
            )
        }
        AppTab.History -> {
            val historyMod = Modifier.padding(paddingValues)
            // Both the save-plan-start action here and the one in Plan call onSavePlanStart(true).
            // Explanation requests are pushed as "explain:" plus the item's name, so any key
            // reader must match that prefix.
            HistoryScreen(
                theme,
                step,
                onMeasuredWeightChange,
                onHeightChange,
                onChooseDisplayWeightSource,
                weight,
                onEditWeightRecord,
                onManualWeightChange,
                onClearWeight,
                onCompleteWeightEdit,
                onOpenWeightTimeline,
                onCloseWeightTimeline,
                { setBoolState(showExport, true) },
                recentTrend,
                { onSavePlanStart(true) },
                { pushInfo(inAppNotice, currentInfo, "explain:${it.name}") },
                { setDateText(bodyDate, it.toString()) },
                onHistoryRangeChange,
                historyMod,
            )
        }
        // Plan reads weight as well as weightPlan. Its history link changes tabs by the string
        // "History", so that text must match how tabName is read.
        AppTab.Plan -> PlanScreen(
            theme,
            weightPlan,
            weight,
            onPlanBodyChange,
            onPlanTargetWeightChange,
            onPlanStartDateChange,
            onPlanEndDateChange,
            onPlanTargetPaceChange,
            onSavePlan,
            onPlanFoodDirectionChange,
            onPlanExerciseUnitChange,
            onPlanFoodGoalChange,
            onClearPlan,
            { onSavePlanStart(true) },
            { setTabName(tabName, "History") },
            { pushInfo(inAppNotice, currentInfo, "explain:${it.name}") },
            Modifier.padding(paddingValues),
        )
    }
}
