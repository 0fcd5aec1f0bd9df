/*
 * Stand-in for the Play services app (a host) in Robolectric runs, registered through
 * robolectric.properties `shadows=`. The real check also verifies Google's signatures, which a run
 * cannot fake; this one answers from the installed com.google.android.gms package (as a run installs
 * it with ShadowPackageManager) and its version.
 */
package dev.garvano.steptracker.host

import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoogleApiAvailability::class)
class ShadowGoogleApiAvailability {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context, minApkVersion: Int): Int {
        val installed = try {
            context.packageManager.getPackageInfo("com.google.android.gms", 0)
        } catch (_: PackageManager.NameNotFoundException) {
            return ConnectionResult.SERVICE_MISSING
        }
        return if (installed.longVersionCode < minApkVersion) {
            ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
        } else {
            ConnectionResult.SUCCESS
        }
    }
}
