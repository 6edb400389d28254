package app.emoji.search

import android.content.ClipDescription
import android.content.ClipboardManager
import com.pelvora.fluent.keyboard.FluentKeyboardService
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Clipboard history: a bounded, on-device list. Watches the system clipboard while the keyboard
 * is alive, dedupes, drops anything the OS flags [sensitive][ClipDescription.EXTRA_IS_SENSITIVE],
 * expires entries after [clipboardTtlMillis], caps the list at [clipboardCap] by evicting the oldest
 * unpinned entries, and persists to a JSON file in app-private storage. */
class ClipboardHistory(service: FluentKeyboardService) {
    val items = arrayListOf<Clip>()
    val file = File(service.filesDir, "keyboard_clipboard.json")
    val clipboardManager: ClipboardManager? = service.getSystemService(ClipboardManager::class.java)
    val listener = ClipboardManager.OnPrimaryClipChangedListener { captureCurrentClip() }
    init {
        // A missing file returns from the whole block, so prune is skipped. A parse error keeps
        // the entries read before it and still prunes.
        run load@{
            runCatching {
                if (!file.exists()) return@load
                val arr = JSONArray(file.readText())
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // An entry without "pinned" loads as unpinned.
                    items.add(Clip(o.getLong("id"), o.getString("text"), o.getLong("at"), o.optBoolean("pinned")))
                }
            }
            prune()
        }
        clipboardManager?.addPrimaryClipChangedListener(listener)
    }

    /** Add the current system clipboard text, moving an identical entry to the end and keeping its pin. */
    fun captureCurrentClip() {
        val clip = runCatching { clipboardManager?.primaryClip }.getOrNull() ?: return
        val extras = clip.description?.extras
        // A clip is dropped unrecorded if either key is true.
        if (extras != null && (extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE, false)
                    || extras.getBoolean("android.content.extra.IS_SENSITIVE", false))
        ) { return }
        if (clip.itemCount == 0) return
        val text = clip.getItemAt(0).text?.toString()?.takeUnless { it.isBlank() } ?: return
        // Clips over 100,000 chars are ignored, not truncated.
        if (text.length > 100_000) return
        val existing = items.indexOfFirst { it.text == text }
        val pinned = existing >= 0 && items[existing].pinned
        if (existing >= 0) items.removeAt(existing)
        // The id comes from nanoTime, while at is wall-clock time and drives expiry and eviction
        // order.
        items.add(Clip(System.nanoTime(), text, System.currentTimeMillis(), pinned))
        prune()
        save()
    }

    /** Catches a clip copied while the keyboard was not watching, then drops expired entries. */
    fun refresh() {
        captureCurrentClip()
        prune()
    }

    /**
     * Pinned entries are never removed, so more than 30 pinned entries leaves the list above the
     * cap.
     */
    fun prune() {
        val cutoff = System.currentTimeMillis() - clipboardTtlMillis
        val before = items.size
        items.removeAll { !it.pinned && it.at < cutoff }
        while (items.size > clipboardCap) {
            val oldestUnpinned = items.filter { !it.pinned }.minByOrNull { it.at } ?: break
            items.remove(oldestUnpinned)
        }
        // Saves only when something was removed; callers that add an entry save on their own.
        if (items.size != before) save()
    }

    fun save() {
        // A failed write is swallowed and the list stays in memory only.
        runCatching {
            val arr = JSONArray()
            items.forEach {
                arr.put(JSONObject().put("id", it.id).put("text", it.text).put("at", it.at).put("pinned", it.pinned))
            }
            file.writeText(arr.toString())
        }
    }

    companion object {
        const val clipboardCap = 30
        /**
         * This is 3,600,000 ms.
         */
        const val clipboardTtlMillis = 60L * 60 * 1000 // 1 hour
    }
}
