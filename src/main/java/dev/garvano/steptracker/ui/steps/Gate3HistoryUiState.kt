/*
 * Immutable screen state for a step-history view: selected period and anchor date, loaded points
 * and summary, loading and forward-navigation flags, an optional notice, and history-permission
 * status.
 */
package dev.garvano.steptracker.ui.steps

import dev.garvano.steptracker.core.history.HistoryPeriod
import dev.garvano.steptracker.core.history.HistoryPoint
import dev.garvano.steptracker.core.history.HistorySummary
import java.time.LocalDate

/**
 * Defaults give an empty week view with no summary and both permission flags false;
 * LocalDate.now() is evaluated for each instance created without an explicit anchor.
 */
data class Gate3HistoryUiState(
    val period: HistoryPeriod = HistoryPeriod.WEEK,
    val anchor: LocalDate = LocalDate.now(),
    val title: String = "",
    val points: List<HistoryPoint> = emptyList(),
    val summary: HistorySummary? = null,
    val isLoading: Boolean = false,
    val canGoForward: Boolean = false,
    val notice: String? = null,
    val historyPermissionAvailable: Boolean = false,
    val historyPermissionGranted: Boolean = false
)
