package dev.garvano.steptracker.data

import android.content.Context
import android.os.Build

/**
 * Detects whether GarvaNo was installed from Google Play.
 */
object InstallSource {
    private const val GOOGLE_PLAY = "com.android.vending"

    fun isGooglePlay(context: Context): Boolean = try {
        val packageManager = context.packageManager
        // From API 30 the installer comes from getInstallSourceInfo; older releases only offer the
        // deprecated getInstallerPackageName.
        val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            packageManager.getInstallerPackageName(context.packageName)
        }
        // A null installer, as with adb or sideloaded installs, compares unequal and yields false.
        installer == GOOGLE_PLAY
    } catch (_: Throwable) {
        // Installer could not be determined: treat as not from Google Play.
        false
    }
}
