/*
 * Stand-in for the system's Health Connect service (a host): before every Robolectric test's
 * application is created, an empty HealthConnectService is registered as the `healthconnect` binder
 * service, so getSystemService("healthconnect") returns the real HealthConnectManager on top of it
 * and connect-client answers SDK_AVAILABLE. It also presents a current Health Connect: SDK extension
 * level 13 for UPSIDE_DOWN_CAKE (the system property that SdkExtensions reads), so connect-client
 * reports the background-read and history-read features as available. Robolectric finds this plugin
 * through META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
package dev.garvano.steptracker.host

import android.health.connect.aidl.IHealthConnectService
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSystemProperties

class HealthConnectHost : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        ShadowSystemProperties.override("build.version.extensions.u", "13")
        service = HealthConnectService()
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, service)
    }

    companion object {
        /** The service of the current run, for a run that puts other apps' records in it. */
        lateinit var service: HealthConnectService
            private set
    }
}
