/*
 * Checks the diagnostics log. It keeps a bounded list, newest first, and turns tabs and newlines
 * into spaces. Its report holds the latest entries, oldest first, with weight values masked.
 * logIfChanged skips a message equal to the last one for the same key, and long messages are cut.
 */
package dev.garvano.steptracker.data.diagnostics

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagnosticsStoreTest {
    private val store = DiagnosticsStore.get(ApplicationProvider.getApplicationContext<Context>())

    @Test
    fun keepsTheNewestAndReportsOldestFirstWithWeightsRedacted() {
        // 510 entries against a limit of 500 drop the ten oldest.
        repeat(510) { store.log(DiagnosticKind.Repository, "n=$it kg=72.5\tsaved\nok") }
        val entries = store.entries.value
        assertEquals(500, entries.size)
        assertEquals(listOf("n=509 kg=72.5 saved ok", "n=10 kg=72.5 saved ok"), listOf(entries.first().message, entries.last().message))

        val lines = store.reportLines()
        // The report holds the newest 300 entries, 210 through 509; each line is the time, the
        // kind name and the message, separated by tabs.
        assertEquals(300, lines.size)
        assertTrue(lines.first().endsWith("\trepository\tn=210 kg=(省略) saved ok"))
        assertTrue(lines.last().matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d\trepository\tn=509 kg=\(省略\) saved ok""")))

        // Only a repeat of a key's last message is skipped; long messages are cut to 600 characters.
        listOf("a", "a", "b", "a").forEach { store.logIfChanged(DiagnosticKind.Mode, "key", it) }
        store.log(DiagnosticKind.Warning, "x".repeat(700))
        // The 700-character message is the newest entry, followed by the three logIfChanged
        // entries.
        assertEquals(listOf(600, 1, 1, 1), store.entries.value.take(4).map { it.message.length })
        assertEquals(listOf("a", "b", "a"), store.entries.value.drop(1).take(3).map { it.message })
    }
}
