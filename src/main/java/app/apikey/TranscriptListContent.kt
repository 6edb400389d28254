/*
 * Adds the transcript history items to scope through z.g_2.a. A history header always comes first.
 * After it comes an add item, an empty-list item, or a search field followed by per-group headers
 * and entries, chosen by historyEnabled and entries. When the query test passes, a delete-all item
 * is added last.
 */
package app.apikey

import app.theme.AppColors
import app.core.util.o2_2

public class TranscriptListContent(
    val historyEnabled: Boolean,
    val entries: List<*>,
    val groups: List<*>,
    val colors: AppColors,
    val onAdd: j8.c_2,
    val queryState: v0.w0_2,
    val onRemove: j8.c_2,
    val resultState: v0.w0_2,
) : j8.c_2 {
    override fun invoke(p1: Any?): Any? {
        val scope = p1 as z.g_2
        z.g_2.a(scope, null, d1.e_2(198189551, HistoryRowContent(colors, historyEnabled, entries), true), 3)
        // The history header is always first. When historyEnabled is false, only the add item
        // follows it.
        if (!historyEnabled) {
            val addItem = o2_2(4, onAdd)
            z.g_2.a(scope, null, d1.e_2(-303150105, addItem, true), 3)
        } else if (entries.isEmpty()) {
            z.g_2.a(scope, null, emptyListItem, 3)
        } else {
            z.g_2.a(scope, null, d1.e_2(849718192, SearchResultsItem(queryState, 1), true), 3)
            // When entries exist but groups is empty, the "No results" item (kind 2) follows the
            // search field.
            if (groups.isEmpty()) {
                z.g_2.a(scope, null, d1.e_2(-1294007925, SearchResultsItem(queryState, 2), true), 3)
            }
            for (item in groups) {
                val group = item as v7.i_2
                val groupKey = group.f as String
                val groupEntries = group.g as List<*>
                // Item keys are prefixed "h-" for a group's header and "g-" for its entries, so a
                // group keyed today yields "h-today" and "g-today".
                val headerKey = "h-" + groupKey
                z.g_2.a(scope, headerKey, d1.e_2(1890994535, GroupContent(colors, groupKey, groupEntries, 2), true), 2)
                val entriesKey = "g-" + groupKey
                z.g_2.a(scope, entriesKey, d1.e_2(-1780412144, EntryListContent(groupEntries, onRemove, 0), true), 2)
            }
            // The delete-all item (kind 0) is added only when r8.o_2.k0 returns true for the query
            // text, and it is given resultState rather than queryState.
            if (r8.o_2.k0(queryState.value as String)) {
                z.g_2.a(scope, null, d1.e_2(1798999170, SearchResultsItem(resultState, 0), true), 3)
            }
        }
        return v7.y_2.a
    }
}
