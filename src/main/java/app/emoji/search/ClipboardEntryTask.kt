/*
 * Acts on one clip of the panel's history, matched by id. Variant 0 toggles its pin and stamps it
 * with the current time. Any other variant removes it. Both branches refresh the panel afterwards.
 */
package app.emoji.search

class ClipboardEntryTask(
    private val panel: ClipboardPanel,
    private val item: ClipItem,
    private val variant: Int
) : () -> Unit {
    override fun invoke() {
        when (variant) {
            0 -> panel.run {
                val id = item.id
                val items = history.items
                // If no clip has this id, the replace and save are skipped, but the panel still
                // refreshes.
                items.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.let { i ->
                    val cur = items[i]
                    val pin = !items[i].pinned
                    val now = System.currentTimeMillis()
                    items[i] = ClipItem(
                        id = cur.id,
                        text = cur.text,
                        at = now,
                        pinned = pin
                    )

                    history.save()

                }
                refresh()
            }

            else -> {
                panel.run {
                    val id = item.id
                    history.items.removeAll { it.id == id }
                    history.save()
                    refresh()
                }
            }
        }
    }

}
