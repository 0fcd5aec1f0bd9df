/*
 * Defines the three main tabs, each pairing a Japanese label with a rounded Material icon, with
 * ordinals in the order Home, History, Plan.
 */
package dev.garvano.steptracker.ui

import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.vector.ImageVector
import dev.garvano.steptracker.ui.icons.BarChart
import dev.garvano.steptracker.ui.icons.DirectionsWalk
import dev.garvano.steptracker.ui.icons.TrackChanges

/** 3 つの本体タブ。 */
enum class AppTab(val label: String, val icon: ImageVector) {
    Home("ホーム", Icons.Rounded.DirectionsWalk),
    History("記録", Icons.Rounded.BarChart),
    Plan("計画", Icons.Rounded.TrackChanges),
}
