package app.fluent.store

import com.pelvora.fluent.data.TranscriptEntry
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The transcript history, kept as one JSON file under the app's files and listed newest first.
 * Nothing is stored while the history setting is off.
 */
class TranscriptStore(private val file: File, private val settings: SettingsRepository) {
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(TranscriptEntry.serializer())
    private val lock = Mutex()

    private val _entries = MutableStateFlow(read())
    val entries: StateFlow<List<TranscriptEntry>> = _entries.asStateFlow()

    suspend fun insert(entry: TranscriptEntry) {
        if (!settings.settings.first().historyEnabled) return
        change { list -> (listOf(entry) + list.filter { it.id != entry.id }).sortedByDescending { it.timestampMs } }
    }

    suspend fun save(entry: TranscriptEntry) = insert(entry)

    /** Replaces the text of entry [id] and marks it edited. */
    suspend fun edit(id: Long, text: String) {
        change { list -> list.map { if (it.id == id) it.withEditedText(text) else it } }
    }

    suspend fun delete(id: Long) {
        change { list -> list.filter { it.id != id } }
    }

    suspend fun clear() {
        change { emptyList() }
    }

    private suspend fun change(transform: (List<TranscriptEntry>) -> List<TranscriptEntry>) = lock.withLock {
        val next = transform(_entries.value)
        file.parentFile?.mkdirs()
        // Written beside the file and renamed over it, so a crash never leaves half a file.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString(serializer, next))
        tmp.renameTo(file)
        _entries.value = next
    }

    // A missing or unreadable file reads as an empty history.
    private fun read(): List<TranscriptEntry> =
        runCatching { json.decodeFromString(serializer, file.readText()) }.getOrDefault(emptyList())
}
