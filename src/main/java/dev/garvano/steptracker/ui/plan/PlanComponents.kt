package dev.garvano.steptracker.ui.plan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Top-level values, so every use passes one shared lambda instance.
 */
private val okLabel: @Composable RowScope.() -> Unit = { Text("OK") }

private val rowLabel: @Composable RowScope.() -> Unit = { Text("キャンセル") }
