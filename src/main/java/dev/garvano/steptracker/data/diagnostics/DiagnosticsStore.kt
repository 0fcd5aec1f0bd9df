/*
 * Keeps a bounded, newest-first log of diagnostic messages in memory and in a JSON file in app
 * storage, shared through one process-wide instance. The file is read once when the instance is
 * built and published as a StateFlow. Each log call prepends an entry and rewrites the whole file
 * under one lock, and reportLines renders a tab-separated report with weight values masked.
 */
package dev.garvano.steptracker.data.diagnostics

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class DiagnosticsStore private constructor(private val appContext: Context) {
    private val lock = Any()
    private val file = File(appContext.filesDir, FILE_NAME)
    private val _entries = MutableStateFlow(loadEntries())
    /**
     * The last message per key lives only in memory, so after a process restart the first message
     * for each key is logged again.
     */
    private val lastStateByKey = HashMap<String, String>()

    val entries: StateFlow<List<DiagnosticEntry>> = _entries.asStateFlow()

    fun logIfChanged(kind: DiagnosticKind, key: String, message: String) {
        synchronized(lock) {
            // A message identical to the key's last one is dropped, so A, A, B, A for one key logs
            // A, B, A.
            if (lastStateByKey[key] == message) return
            lastStateByKey[key] = message
            log(kind, message)
        }
    }

    fun log(kind: DiagnosticKind, message: String) {
        // Tabs and newlines become spaces so each entry stays one field on one report line.
        val cleaned = message.replace('\n', ' ').replace('\t', ' ').take(MAX_MESSAGE_LENGTH)
        synchronized(lock) {
            // The new entry goes first and the list is cut to MAX_ENTRIES, so once 500 entries
            // exist the oldest is dropped.
            val next = (
                listOf(
                    DiagnosticEntry(
                        id = UUID.randomUUID().toString(),
                        atEpochMillis = System.currentTimeMillis(),
                        kind = kind,
                        message = cleaned,
                    ),
                ) + _entries.value
                ).take(MAX_ENTRIES)
            _entries.value = next
            persist(next)
        }
    }

    fun reportLines(): List<String> {
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("Asia/Tokyo")
        }
        // Takes the newest 300 entries and reverses them so the report reads oldest to newest.
        return _entries.value
            .take(REPORT_ENTRIES)
            .asReversed()
            .map { entry ->
                listOf(
                    formatter.format(Date(entry.atEpochMillis)),
                    entry.kind.name.lowercase(Locale.US),
                    redactWeight(entry.message),
                ).joinToString("\t")
            }
    }

    private fun loadEntries(): List<DiagnosticEntry> {
        if (!file.exists()) return emptyList()
        return runCatching {
            val array = JSONArray(file.readText())
            buildList(array.length()) {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    // Unknown or missing kind names load as Warning instead of failing the whole
                    // file.
                    val kind = DiagnosticKind.entries.firstOrNull { it.name == item.optString("kind") }
                        ?: DiagnosticKind.Warning
                    add(
                        DiagnosticEntry(
                            id = item.optString("id").ifBlank { UUID.randomUUID().toString() },
                            atEpochMillis = item.optLong("at"),
                            kind = kind,
                            message = item.optString("message"),
                        ),
                    )
                }
            }.take(MAX_ENTRIES)
        }.getOrDefault(emptyList())
    }

    private fun persist(entries: List<DiagnosticEntry>) {
        runCatching {
            val array = JSONArray()
            entries.forEach { entry ->
                array.put(
                    JSONObject()
                        .put("id", entry.id)
                        .put("at", entry.atEpochMillis)
                        .put("kind", entry.kind.name)
                        .put("message", entry.message),
                )
            }
            file.writeText(array.toString())
        }
    }

    companion object {
        private const val FILE_NAME = "diagnostics-v1.json"
        private const val MAX_ENTRIES = 500
        private const val REPORT_ENTRIES = 300
        private const val MAX_MESSAGE_LENGTH = 600
        private val WEIGHT_VALUE = Regex("""\bkg=[-0-9.eE]+""")

        /**
         * Masks the number after a whole-word kg=, so "w kg=72.5 ok" keeps "w " and " ok"; "xkg=5"
         * is untouched because \b needs a boundary before k.
         */
        fun redactWeight(message: String): String = WEIGHT_VALUE.replace(message, "kg=(省略)")

        @Volatile
        private var instance: DiagnosticsStore? = null

        /**
         * Double-checked creation on the volatile field; only the first caller's context is used,
         * as its application context.
         */
        fun get(context: Context): DiagnosticsStore =
            instance ?: synchronized(this) {
                instance ?: DiagnosticsStore(context.applicationContext).also { instance = it }
            }
    }
}
