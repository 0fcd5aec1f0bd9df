package dev.garvano.steptracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Composable lambdas shared by the MainichiWalkApp screens.
internal val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "戻る")
}

/**
 * The RowScope receiver lets this be passed directly as a button's content slot.
 */
internal val closeText: @Composable RowScope.() -> Unit = {
    Text(text = "閉じる")
}

/**
 * Unlike backIcon, this arrow is not auto-mirrored, so it still points left in right-to-left
 * layouts.
 */
internal val roundedBackIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.ArrowBack, contentDescription = "戻る")
}

/**
 * Same content as closeText, kept as a separate lambda.
 */
internal val closeTextSecondary: @Composable RowScope.() -> Unit = {
    Text(text = "閉じる")
}

internal val settingsIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.Settings, contentDescription = "設定")
}
