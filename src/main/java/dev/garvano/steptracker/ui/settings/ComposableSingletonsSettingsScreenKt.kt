package dev.garvano.steptracker.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import dev.garvano.steptracker.ui.icons.Remove

/**
 * Cached stateless composable lambdas used by SettingsScreen.kt.
 */
@Suppress("ktlint:standard:backing-property-naming", "UNCHECKED_CAST")
internal object `ComposableSingletons$SettingsScreenKt` {
    /**
     * These icons stand alone in their slot with no Text beside them. That is why
     * contentDescription is set here, unlike the icon in the notification settings row, which
     * relies on its label.
     */
    private val `lambda$2089822839` =
        composableLambdaInstance(
            2089822839,
            false,
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C207@8727L65:SettingsScreen.kt#m3jube")
            // This lambda has no RowScope receiver, so the check masks changed with 0x3. The
            // RowScope entries below use 0x11 for their different parameter layout.
            if (
                composer.shouldExecute(
                    changed and 0x3 != 0x2,
                    changed and 0x1,
                )
            ) {
                if (isTraceInProgress()) {
                    traceEventStart(2089822839, changed, -1, "dev.garvano.steptracker.ui.settings.ComposableSingletons\$SettingsScreenKt.lambda\$2089822839.<anonymous> (SettingsScreen.kt:207)")
                }

                // Icons.Rounded.Remove comes from dev.garvano.steptracker.ui.icons rather than
                // the material icon set. Only Add is taken from the library.
                Icon(
                    imageVector = Icons.Rounded.Remove,
                    contentDescription = "\u76ee\u6a19\u3092 1,000 \u6b69\u6e1b\u3089\u3059"
                )

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                // Skipping must still advance past this group, or following siblings would read
                // the wrong slots.
                composer.skipToGroupEnd()
            }
        } as (Composer, Int) -> Unit

    /**
     * The backing value is private, so this getter is the only route from SettingsScreen to the
     * instance. Its name must match those call sites.
     */
    fun `getLambda$2089822839$app_release`(): (Composer, Int) -> Unit = `lambda$2089822839`

    private val `_lambda$_1398996178` =
        composableLambdaInstance(
            -1398996178,
            false,
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C213@9032L62:SettingsScreen.kt#m3jube")
            if (
                composer.shouldExecute(
                    changed and 0x3 != 0x2,
                    changed and 0x1,
                )
            ) {
                if (isTraceInProgress()) {
                    traceEventStart(-1398996178, changed, -1, "dev.garvano.steptracker.ui.settings.ComposableSingletons\$SettingsScreenKt.lambda\$-1398996178.<anonymous> (SettingsScreen.kt:213)")
                }

                // The description is the only accessible label for this control. It should change
                // together with the paired Remove icon above, so the two buttons stay symmetric.
                Icon(
                    imageVector = Icons.Rounded.Add,
                    contentDescription = "\u76ee\u6a19\u3092 1,000 \u6b69\u5897\u3084\u3059"
                )

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (Composer, Int) -> Unit

    fun `getLambda$_1398996178$app_release`(): (Composer, Int) -> Unit = `_lambda$_1398996178`

    private val `_lambda$_699761093` =
        composableLambdaInstance(
            -699761093,
            false,
        ) { scope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C280@11433L13:SettingsScreen.kt#m3jube")
            // RowScope receiver present, so the mask is 0x11. The low bit still forces the body to
            // run.
            if (
                composer.shouldExecute(
                    changed and 0x11 != 0x10,
                    changed and 0x1,
                )
            ) {
                if (isTraceInProgress()) {
                    traceEventStart(-699761093, changed, -1, "dev.garvano.steptracker.ui.settings.ComposableSingletons\$SettingsScreenKt.lambda\$-699761093.<anonymous> (SettingsScreen.kt:280)")
                }

                // The same text exists as a singleton in the notification settings file. Keys are
                // per call site, so each screen gets its own cached instance.
                Text("\u8a2d\u5b9a\u3092\u958b\u304f")

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (RowScope, Composer, Int) -> Unit

    fun `getLambda$_699761093$app_release`(): (RowScope, Composer, Int) -> Unit = `_lambda$_699761093`

    private val `lambda$720759523` =
        composableLambdaInstance(
            720759523,
            false,
        ) { scope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C550@21286L33:SettingsScreen.kt#m3jube")
            if (
                composer.shouldExecute(
                    changed and 0x11 != 0x10,
                    changed and 0x1,
                )
            ) {
                if (isTraceInProgress()) {
                    traceEventStart(720759523, changed, -1, "dev.garvano.steptracker.ui.settings.ComposableSingletons\$SettingsScreenKt.lambda\$720759523.<anonymous> (SettingsScreen.kt:550)")
                }

                Text("\u8ddd\u96e2\u30fb\u6d88\u8cbb\u30ab\u30ed\u30ea\u30fc\u30fb\u4e0a\u3063\u305f\u968e\u6570\u306e\u8aad\u307f\u53d6\u308a\u3092\u8a31\u53ef\u3059\u308b")

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (RowScope, Composer, Int) -> Unit

    fun `getLambda$720759523$app_release`(): (RowScope, Composer, Int) -> Unit = `lambda$720759523`

    private val `_lambda$_1319915582` =
        composableLambdaInstance(
            -1319915582,
            false,
        ) { scope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C560@21726L29:SettingsScreen.kt#m3jube")
            if (
                composer.shouldExecute(
                    changed and 0x11 != 0x10,
                    changed and 0x1,
                )
            ) {
                if (isTraceInProgress()) {
                    traceEventStart(-1319915582, changed, -1, "dev.garvano.steptracker.ui.settings.ComposableSingletons\$SettingsScreenKt.lambda\$-1319915582.<anonymous> (SettingsScreen.kt:560)")
                }

                Text("\u30a2\u30d7\u30ea\u3092\u9589\u3058\u3066\u3044\u308b\u3068\u304d\u306e\u8aad\u307f\u53d6\u308a\u3092\u8a31\u53ef\u3059\u308b")

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (RowScope, Composer, Int) -> Unit

    fun `getLambda$_1319915582$app_release`(): (RowScope, Composer, Int) -> Unit = `_lambda$_1319915582`

    private val `lambda$815437557` =
        composableLambdaInstance(
            815437557,
            false,
        ) { scope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C564@21863L28:SettingsScreen.kt#m3jube")
            if (
                composer.shouldExecute(
                    changed and 0x11 != 0x10,
                    changed and 0x1,
                )
            ) {
                if (isTraceInProgress()) {
                    traceEventStart(815437557, changed, -1, "dev.garvano.steptracker.ui.settings.ComposableSingletons\$SettingsScreenKt.lambda\$815437557.<anonymous> (SettingsScreen.kt:564)")
                }

                // Health Connect is written directly inside the label string, so renaming the
                // service in the UI means editing this literal.
                Text("Health Connect \u3067\u78ba\u8a8d\u3059\u308b")

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (RowScope, Composer, Int) -> Unit

    fun `getLambda$815437557$app_release`(): (RowScope, Composer, Int) -> Unit = `lambda$815437557`

    /**
     * The object's order does not follow position in SettingsScreen.kt. This entry's
     * sourceInformation points earlier than the ones above, and lookup goes by key, not by place.
     */
    private val `lambda$1631677372` =
        composableLambdaInstance(
            1631677372,
            false,
        ) { scope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C455@17330L16:SettingsScreen.kt#m3jube")
            if (
                composer.shouldExecute(
                    changed and 0x11 != 0x10,
                    changed and 0x1,
                )
            ) {
                if (isTraceInProgress()) {
                    traceEventStart(1631677372, changed, -1, "dev.garvano.steptracker.ui.settings.ComposableSingletons\$SettingsScreenKt.lambda\$1631677372.<anonymous> (SettingsScreen.kt:455)")
                }

                Text("\u76ee\u6a19\u4f53\u91cd\u3092\u3084\u3081\u308b")

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (RowScope, Composer, Int) -> Unit

    fun `getLambda$1631677372$app_release`(): (RowScope, Composer, Int) -> Unit = `lambda$1631677372`
}
