package dev.garvano.steptracker.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button label contents used by HomeScreen.
object ComposableSingletonsHomeScreenKt {

    /**
     * Each label is typed as a RowScope lambda so it fits a material3 Button content slot. None
     * captures state, so one instance serves every recomposition.
     */
    internal val healthConnectModeLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Health Connect モード")

    }

    internal val openHealthConnectLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Health Connect を開く")

    }

    internal val switchToFastModeLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("高速モードにする")

    }

    internal val reloadLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("もう一度読み込む")

    }

    internal val checkAgainLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("もう一度確認")

    }

    internal val setUpFastModeLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("高速モードを設定")

    }

    internal val switchToHealthConnectModeLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Health Connect モードにする")

    }

    internal val allowHealthConnectLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Health Connectを許可する")

    }

    /**
     * Shows the same text as openHealthConnectLabel but is a separate value, so editing one leaves
     * the other unchanged.
     */
    internal val openHealthConnectLabel2: @Composable RowScope.() -> Unit = @Composable {
        Text("Health Connect を開く")

    }

    internal val installOrUpdateHealthConnectLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Health Connect を入手・更新する")

    }

    internal val checkAgainLabel2: @Composable RowScope.() -> Unit = @Composable {
        Text("もう一度確認")

    }

    internal val reloadLabel2: @Composable RowScope.() -> Unit = @Composable {
        Text("もう一度読み込む")

    }
}
