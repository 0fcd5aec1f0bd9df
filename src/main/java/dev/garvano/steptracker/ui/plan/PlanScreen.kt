package dev.garvano.steptracker.ui.plan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

private val showLabel: @Composable RowScope.() -> Unit = {
    Text("表示する", fontWeight = FontWeight.SemiBold)
}

private val recordWeightLabel: @Composable RowScope.() -> Unit = {
    Text("体重を記録する", fontWeight = FontWeight.SemiBold)
}

private val recordWeightActionLabel: @Composable RowScope.() -> Unit = {
    Text("体重を記録する", fontWeight = FontWeight.SemiBold)
}

private val fixLabel: @Composable RowScope.() -> Unit = { Text("修正する") }

private val backToAverageLabel: @Composable RowScope.() -> Unit = { Text("記録の平均に戻す") }

/** 空＝本文に何も足さない。 */
private val emptyContent: @Composable () -> Unit = {}

/**
 * The colour is read from the theme when the label composes, so it follows the active colour
 * scheme.
 */
private val deleteLabel: @Composable RowScope.() -> Unit = {
    Text("消す", color = MaterialTheme.colorScheme.error)
}

private val quitLabel: @Composable RowScope.() -> Unit = { Text("やめる") }

private val deleteConfirmTitle: @Composable () -> Unit = { Text("計画を消しますか") }

/**
 * The message says matched settings and weight records stay, so keep it true to what the delete
 * removes.
 */
private val deleteConfirmMessage: @Composable () -> Unit = { Text("計画の条件を消します。「記録との照合」で合わせた設定と、体重の記録は消えません。") }
