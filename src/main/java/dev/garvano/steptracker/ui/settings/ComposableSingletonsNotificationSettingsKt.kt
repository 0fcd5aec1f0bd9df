package dev.garvano.steptracker.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Cached stateless composable lambdas used by NotificationSettings.kt.
 */
@Suppress("ktlint:standard:backing-property-naming", "UNCHECKED_CAST")
internal object `ComposableSingletons$NotificationSettingsKt` {
    /**
     * Each entry captures nothing, so one instance is built once and reused by every composition
     * instead of a new lambda per recomposition. The integer key identifies this group and must
     * stay equal to the id given to traceEventStart below. tracked is false because the body reads
     * no captured values.
     */
    private val `lambda$627642490` =
        composableLambdaInstance(
            627642490,
            false,
        ) { scope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C126@5110L12:NotificationSettings.kt#m3jube")
            // The first argument is true unless the masked bits of changed report that nothing
            // could differ. The low bit (changed and 0x1) forces execution regardless. When
            // shouldExecute returns false, the content emitted last time is kept as is.
            if (
                composer.shouldExecute(
                    changed and 0x11 != 0x10,
                    changed and 0x1,
                )
            ) {
                // The trace call runs only while a trace is recording, so the long name string
                // costs nothing otherwise. Every traceEventStart here is matched by exactly one
                // traceEventEnd on the same path.
                if (isTraceInProgress()) {
                    traceEventStart(627642490, changed, -1, "dev.garvano.steptracker.ui.settings.ComposableSingletons\$NotificationSettingsKt.lambda\$627642490.<anonymous> (NotificationSettings.kt:126)")
                }

                Text("\u8a31\u53ef\u3059\u308b")

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                // A skipped body must still move the composer past this group. Without this call
                // the slot table would fall out of step for the siblings that follow.
                composer.skipToGroupEnd()
            }
        } as (RowScope, Composer, Int) -> Unit

    /**
     * The backing value is private, so this getter is the only way the settings screen reaches the
     * instance. Renaming it breaks those call sites.
     */
    fun `getLambda$627642490$app_release`(): (RowScope, Composer, Int) -> Unit = `lambda$627642490`

    private val `_lambda$_1117294497` =
        composableLambdaInstance(
            -1117294497,
            false,
        ) { scope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C128@5205L16:NotificationSettings.kt#m3jube")
            // Same check as the entry above. The mask stays 0x11 because this lambda also takes
            // the RowScope receiver.
            if (
                composer.shouldExecute(
                    changed and 0x11 != 0x10,
                    changed and 0x1,
                )
            ) {
                if (isTraceInProgress()) {
                    traceEventStart(-1117294497, changed, -1, "dev.garvano.steptracker.ui.settings.ComposableSingletons\$NotificationSettingsKt.lambda\$-1117294497.<anonymous> (NotificationSettings.kt:128)")
                }

                Text("\u7aef\u672b\u306e\u8a2d\u5b9a\u3092\u958b\u304f")

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (RowScope, Composer, Int) -> Unit

    fun `getLambda$_1117294497$app_release`(): (RowScope, Composer, Int) -> Unit = `_lambda$_1117294497`

    private val `_lambda$_1248378090` =
        composableLambdaInstance(
            -1248378090,
            false,
        ) { scope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C147@5850L13:NotificationSettings.kt#m3jube")
            if (
                composer.shouldExecute(
                    changed and 0x11 != 0x10,
                    changed and 0x1,
                )
            ) {
                if (isTraceInProgress()) {
                    traceEventStart(-1248378090, changed, -1, "dev.garvano.steptracker.ui.settings.ComposableSingletons\$NotificationSettingsKt.lambda\$-1248378090.<anonymous> (NotificationSettings.kt:147)")
                }

                // The same text also appears in the SettingsScreen singletons. Each call site
                // keeps its own key and group, so the two instances are never shared.
                Text("\u8a2d\u5b9a\u3092\u958b\u304f")

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (RowScope, Composer, Int) -> Unit

    fun `getLambda$_1248378090$app_release`(): (RowScope, Composer, Int) -> Unit = `_lambda$_1248378090`

    /**
     * Icon, spacer and label are emitted in this order into the caller's row. The 6.dp spacer
     * keeps the label from touching the icon.
     */
    private val `_lambda$_49108103` =
        composableLambdaInstance(
            -49108103,
            false,
        ) { scope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C205@8016L50,206@8083L28,207@8128L16:NotificationSettings.kt#m3jube")
            if (
                composer.shouldExecute(
                    changed and 0x11 != 0x10,
                    changed and 0x1,
                )
            ) {
                if (isTraceInProgress()) {
                    traceEventStart(-49108103, changed, -1, "dev.garvano.steptracker.ui.settings.ComposableSingletons\$NotificationSettingsKt.lambda\$-49108103.<anonymous> (NotificationSettings.kt:205)")
                }

                // contentDescription is null because the Text emitted next already labels this
                // content. The icon adds nothing for accessibility and is left out of it.
                Icon(
                    imageVector = Icons.Rounded.Add,
                    contentDescription = null,
                )
                Spacer(Modifier.width(6.dp))
                Text("\u30ea\u30de\u30a4\u30f3\u30c9\u3092\u8ffd\u52a0")

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (RowScope, Composer, Int) -> Unit

    fun `getLambda$_49108103$app_release`(): (RowScope, Composer, Int) -> Unit = `_lambda$_49108103`

    private val `_lambda$_1241138652` =
        composableLambdaInstance(
            -1241138652,
            false,
        ) { scope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C356@14343L44:NotificationSettings.kt#m3jube")
            if (
                composer.shouldExecute(
                    changed and 0x11 != 0x10,
                    changed and 0x1,
                )
            ) {
                if (isTraceInProgress()) {
                    traceEventStart(-1241138652, changed, -1, "dev.garvano.steptracker.ui.settings.ComposableSingletons\$NotificationSettingsKt.lambda\$-1241138652.<anonymous> (NotificationSettings.kt:356)")
                }

                // SemiBold is the only difference from the label with the same text at
                // lambda$512121176, which uses the default weight. Each keeps its own key.
                Text("\u4fdd\u5b58", fontWeight = FontWeight.SemiBold)

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (RowScope, Composer, Int) -> Unit

    fun `getLambda$_1241138652$app_release`(): (RowScope, Composer, Int) -> Unit = `_lambda$_1241138652`

    private val `_lambda$_1249137626` =
        composableLambdaInstance(
            -1249137626,
            false,
        ) { scope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C358@14461L13:NotificationSettings.kt#m3jube")
            if (
                composer.shouldExecute(
                    changed and 0x11 != 0x10,
                    changed and 0x1,
                )
            ) {
                if (isTraceInProgress()) {
                    traceEventStart(-1249137626, changed, -1, "dev.garvano.steptracker.ui.settings.ComposableSingletons\$NotificationSettingsKt.lambda\$-1249137626.<anonymous> (NotificationSettings.kt:358)")
                }

                // The text matches lambda$247473686, but the key differs. Two call sites need two
                // separate groups even when the content is identical.
                Text("\u30ad\u30e3\u30f3\u30bb\u30eb")

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (RowScope, Composer, Int) -> Unit

    fun `getLambda$_1249137626$app_release`(): (RowScope, Composer, Int) -> Unit = `_lambda$_1249137626`

    private val `_lambda$_1556449877` =
        composableLambdaInstance(
            -1556449877,
            false,
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C287@10875L13:NotificationSettings.kt#m3jube")
            // This lambda has no RowScope receiver, so the check uses 0x3 instead of 0x11. The bit
            // layout of changed shifts with the number of parameters, and the mask must match the
            // signature.
            if (
                composer.shouldExecute(
                    changed and 0x3 != 0x2,
                    changed and 0x1,
                )
            ) {
                if (isTraceInProgress()) {
                    traceEventStart(-1556449877, changed, -1, "dev.garvano.steptracker.ui.settings.ComposableSingletons\$NotificationSettingsKt.lambda\$-1556449877.<anonymous> (NotificationSettings.kt:287)")
                }

                Text("\u30ea\u30de\u30a4\u30f3\u30c9")

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                // Skipping still has to close this group, or the composer would misread the slots
                // that follow.
                composer.skipToGroupEnd()
            }
        } as (Composer, Int) -> Unit

    /**
     * The result type has no receiver, so it can only go into a slot that takes plain composable
     * content, not a row's content slot.
     */
    fun `getLambda$_1556449877$app_release`(): (Composer, Int) -> Unit = `_lambda$_1556449877`

    private val `lambda$1891607919` =
        composableLambdaInstance(
            1891607919,
            false,
        ) { scope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C317@12505L10:NotificationSettings.kt#m3jube")
            if (
                composer.shouldExecute(
                    changed and 0x11 != 0x10,
                    changed and 0x1,
                )
            ) {
                if (isTraceInProgress()) {
                    traceEventStart(1891607919, changed, -1, "dev.garvano.steptracker.ui.settings.ComposableSingletons\$NotificationSettingsKt.lambda\$1891607919.<anonymous> (NotificationSettings.kt:317)")
                }

                Text("\u6bce\u65e5")

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (RowScope, Composer, Int) -> Unit

    fun `getLambda$1891607919$app_release`(): (RowScope, Composer, Int) -> Unit = `lambda$1891607919`

    private val `lambda$471629670` =
        composableLambdaInstance(
            471629670,
            false,
        ) { scope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C318@12603L10:NotificationSettings.kt#m3jube")
            if (
                composer.shouldExecute(
                    changed and 0x11 != 0x10,
                    changed and 0x1,
                )
            ) {
                if (isTraceInProgress()) {
                    traceEventStart(471629670, changed, -1, "dev.garvano.steptracker.ui.settings.ComposableSingletons\$NotificationSettingsKt.lambda\$471629670.<anonymous> (NotificationSettings.kt:318)")
                }

                Text("\u5e73\u65e5")

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (RowScope, Composer, Int) -> Unit

    fun `getLambda$471629670$app_release`(): (RowScope, Composer, Int) -> Unit = `lambda$471629670`

    private val `lambda$386820199` =
        composableLambdaInstance(
            386820199,
            false,
        ) { scope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C319@12700L10:NotificationSettings.kt#m3jube")
            if (
                composer.shouldExecute(
                    changed and 0x11 != 0x10,
                    changed and 0x1,
                )
            ) {
                if (isTraceInProgress()) {
                    traceEventStart(386820199, changed, -1, "dev.garvano.steptracker.ui.settings.ComposableSingletons\$NotificationSettingsKt.lambda\$386820199.<anonymous> (NotificationSettings.kt:319)")
                }

                Text("\u571f\u65e5")

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (RowScope, Composer, Int) -> Unit

    fun `getLambda$386820199$app_release`(): (RowScope, Composer, Int) -> Unit = `lambda$386820199`

    private val `_lambda$_1034758543` =
        composableLambdaInstance(
            -1034758543,
            false,
        ) { scope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C348@14056L11,348@14015L59:NotificationSettings.kt#m3jube")
            if (
                composer.shouldExecute(
                    changed and 0x11 != 0x10,
                    changed and 0x1,
                )
            ) {
                if (isTraceInProgress()) {
                    traceEventStart(-1034758543, changed, -1, "dev.garvano.steptracker.ui.settings.ComposableSingletons\$NotificationSettingsKt.lambda\$-1034758543.<anonymous> (NotificationSettings.kt:348)")
                }

                // The error color is read from MaterialTheme at each composition rather than
                // captured. The lambda stays stateless and still follows theme changes.
                Text(
                    "\u3053\u306e\u30ea\u30de\u30a4\u30f3\u30c9\u3092\u524a\u9664",
                    color = MaterialTheme.colorScheme.error,
                )

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (RowScope, Composer, Int) -> Unit

    fun `getLambda$_1034758543$app_release`(): (RowScope, Composer, Int) -> Unit = `_lambda$_1034758543`

    /**
     * Same text as the entry behind lambda$_1241138652, minus the SemiBold weight. The two call
     * sites render them differently, so they cannot share one instance.
     */
    private val `lambda$512121176` =
        composableLambdaInstance(
            512121176,
            false,
        ) { scope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C418@16791L10:NotificationSettings.kt#m3jube")
            if (
                composer.shouldExecute(
                    changed and 0x11 != 0x10,
                    changed and 0x1,
                )
            ) {
                if (isTraceInProgress()) {
                    traceEventStart(512121176, changed, -1, "dev.garvano.steptracker.ui.settings.ComposableSingletons\$NotificationSettingsKt.lambda\$512121176.<anonymous> (NotificationSettings.kt:418)")
                }

                Text("\u4fdd\u5b58")

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (RowScope, Composer, Int) -> Unit

    fun `getLambda$512121176$app_release`(): (RowScope, Composer, Int) -> Unit = `lambda$512121176`

    private val `lambda$247473686` =
        composableLambdaInstance(
            247473686,
            false,
        ) { scope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C419@16867L13:NotificationSettings.kt#m3jube")
            if (
                composer.shouldExecute(
                    changed and 0x11 != 0x10,
                    changed and 0x1,
                )
            ) {
                if (isTraceInProgress()) {
                    traceEventStart(247473686, changed, -1, "dev.garvano.steptracker.ui.settings.ComposableSingletons\$NotificationSettingsKt.lambda\$247473686.<anonymous> (NotificationSettings.kt:419)")
                }

                Text("\u30ad\u30e3\u30f3\u30bb\u30eb")

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (RowScope, Composer, Int) -> Unit

    fun `getLambda$247473686$app_release`(): (RowScope, Composer, Int) -> Unit = `lambda$247473686`

    private val `_lambda$_1539511951` =
        composableLambdaInstance(
            -1539511951,
            false,
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C416@16636L16:NotificationSettings.kt#m3jube")
            // Like the other receiver-less entry, the mask is 0x3 because only the Composer and
            // changed parameters exist.
            if (
                composer.shouldExecute(
                    changed and 0x3 != 0x2,
                    changed and 0x1,
                )
            ) {
                if (isTraceInProgress()) {
                    traceEventStart(-1539511951, changed, -1, "dev.garvano.steptracker.ui.settings.ComposableSingletons\$NotificationSettingsKt.lambda\$-1539511951.<anonymous> (NotificationSettings.kt:416)")
                }

                Text("\u30ea\u30de\u30a4\u30f3\u30c9\u306e\u6642\u523b")

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as (Composer, Int) -> Unit

    fun `getLambda$_1539511951$app_release`(): (Composer, Int) -> Unit = `_lambda$_1539511951`
}
