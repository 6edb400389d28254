/*
 * Renders the button row under one transcript entry and switches between edit and normal modes
 * through the caller-owned editing flag. All three MutableState values are shared with the caller:
 * Edit sets editing, Save hands text to onSave and clears editing, Cancel restores text from entry
 * and clears editing, and Delete only sets pendingDelete.
 */
package app.apikey

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvora.fluent.data.TranscriptEntry
import components.PrimaryButton
import components.SecondaryButton

/** Action row of a transcript card: Save/Cancel while editing, otherwise Copy/Edit/Delete. */
class TranscriptActionContent(
    private val onSave: (String) -> Unit,
    private val text: MutableState<String>,
    private val editing: MutableState<Boolean>,
    private val entry: TranscriptEntry,
    private val copy: (TranscriptEntry) -> Unit,
    private val pendingDelete: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Buttons given Modifier.weight(1f) take the row's leftover width, so the primary action
        // stretches while the secondary buttons keep their natural size.
        Row(Modifier.padding(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (editing.value) {
                // Save is disabled for empty or whitespace-only text such as "  ", so this button
                // does not pass blank text to onSave.
                PrimaryButton(
                    "Save",
                    {
                        onSave(text.value)
                        editing.value = false
                    },
                    Modifier.weight(1f),
                    enabled = text.value.isNotBlank(),
                )
                SecondaryButton("Cancel", {
                    // Resets the draft to the stored entry text so that discarded edits do not
                    // reappear on the next Edit.
                    text.value = entry.text
                    editing.value = false
                })
            } else {
                PrimaryButton("Copy", { copy(entry) }, Modifier.weight(1f), icon = Icons.Rounded.ContentCopy)
                SecondaryButton("Edit", { editing.value = true }, icon = Icons.Rounded.Edit)
                SecondaryButton(
                    "Delete",
                    { pendingDelete.value = true },
                    destructive = true,
                    icon = Icons.Rounded.DeleteOutline,
                )
            }
        }
    }
}
