/*
 * Opens Health Connect screens through a chain of fallbacks: the settings intent first, then the
 * Play Store listing, then the web listing. Every intent adds FLAG_ACTIVITY_NEW_TASK so a
 * non-Activity context can start it. Each missing handler shows up as ActivityNotFoundException,
 * which passes control to the next step.
 */
package dev.garvano.steptracker.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.health.connect.client.HealthConnectClient

/**
 * Health Connect の設定画面を開く。開けなければストアの Health Connect のページを開く。
 */
private const val HEALTH_CONNECT_PACKAGE = "com.google.android.apps.healthdata"

fun openHealthConnectSettings(context: Context) {
    val healthSettings = Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(healthSettings)
    } catch (e: ActivityNotFoundException) {
        openHealthConnectInStore(context)
    }
}

/**
 * Play ストアで Health Connect の詳細（onboarding）を開く。
 * Play ストアで開けなければ、ブラウザで play.google.com のページを開く。
 */
fun openHealthConnectInStore(context: Context) {
    val storeMarket = Uri.parse(
        "market://details?id=$HEALTH_CONNECT_PACKAGE&url=healthconnect%3A%2F%2Fonboarding",
    )
    val webFallback = Uri.parse("https://play.google.com/store/apps/details?id=$HEALTH_CONNECT_PACKAGE")
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, storeMarket)
                .setPackage("com.android.vending")
                .putExtra("overlay", true)
                .putExtra("callerId", context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (e: ActivityNotFoundException) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, webFallback).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            // 開ける画面が無い場合は何もしない。
        }
    }
}
