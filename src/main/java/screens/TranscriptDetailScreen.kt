/*
 * Shows one stored transcript with a back header, the meta chips, its text in a glass card and an
 * action area below it, and formats durations and timestamps for it. TranscriptDetailScreen looks
 * the entry up again by id in the transcripts list. It keeps the editing flag, the draft text and
 * the delete confirmation as saveable state keyed on that id, and passes those state holders to
 * TranscriptActionContent, which can change them. Saving goes to MainViewModel.editTranscript and
 * then shows a message. Confirming a delete goes to deleteTranscript and then calls onBack.
 * TranscriptMeta builds the chip row from the entry's fields with WordCounter and formatDuration.
 */
package screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import app.apikey.TranscriptActionContent
import app.correction.WordCounter
import app.fluent.store.AppSettings
import app.voice.state.MainViewModel
import com.pelvora.fluent.data.TranscriptEntry
import components.GlassCard
import components.PrimaryButton
import components.SecondaryButton
import kotlinx.coroutines.launch
import surfaces.ScreenBackground
import theme.LocalFluentColors
import theme.LocalFluentTypography
import java.util.Locale

/**
 * One transcript: its text (selectable, or editable after Edit), the meta chips, and the
 * Copy / Edit / Delete row. Edits and deletes go through the view model to the transcript store;
 * the list the detail was opened from updates from the store, which closes this screen after a
 * delete.
 */
@Composable
fun TranscriptDetailScreen(
    entry: TranscriptEntry,
    transcripts: List<TranscriptEntry>,
    topInset: Dp,
    settings: AppSettings,
    onBack: () -> Unit,
    onShowMessage: (String) -> Unit,
) {
    // The list is the store's latest, so an edit shows at once.
    val entry = transcripts.firstOrNull { it.id == entry.id } ?: entry
    val colors = LocalFluentColors.current
    val typography = LocalFluentTypography.current
    val context = LocalContext.current
    // viewModel() returns the MainViewModel of the nearest ViewModelStoreOwner, so this screen
    // shares one instance with other composables under that owner rather than creating its own.
    val viewModel: MainViewModel = viewModel()
    // Keyed on the id so that opening another transcript starts from its own text.
    val editing = rememberSaveable(entry.id) { mutableStateOf(false) }
    // The draft is seeded from entry.text only when this id is first remembered. It survives
    // recomposition and configuration changes. A later change to entry.text for the same id does
    // not reset it.
    val text = rememberSaveable(entry.id) { mutableStateOf(entry.text) }
    // True while the inline confirmation takes the place of the action content.
    val pendingDelete = rememberSaveable(entry.id) { mutableStateOf(false) }

    ScreenBackground()
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(top = topInset)
            .padding(horizontal = 18.dp, vertical = 12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The 40 dp circle is clipped before clickable, so the press ripple stays inside the
            // round shape.
            Box(
                Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .clickable(onClickLabel = "Back", role = Role.Button, onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back", tint = colors.textPrimary)
            }
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the title column whatever width the 40 dp button and 8 dp spacer
            // leave. maxLines = 1 keeps a long app label to a single line.
            Column(Modifier.weight(1f)) {
                Text(entry.appLabel, color = colors.textPrimary, style = typography.title, maxLines = 1)
                // The stored millisecond timestamp is shown through formatTimestamp, as a medium
                // date with a short time.
                Text(formatTimestamp(entry.timestampMs), color = colors.textSecondary, style = typography.caption)
            }
        }
        Spacer(Modifier.height(14.dp))
        TranscriptMeta(entry)
        Spacer(Modifier.height(14.dp))
        GlassCard(Modifier.fillMaxWidth()) {
            // While editing the field edits the draft, not entry.text; otherwise the stored text
            // is shown selectable.
            if (editing.value) {
                // The field is bound to the draft state only. The stored entry changes only when
                // onSave reaches the view model.
                BasicTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    modifier = Modifier.fillMaxWidth().padding(22.dp),
                    textStyle = typography.sheetBody.copy(color = colors.textPrimary),
                    cursorBrush = SolidColor(colors.accent),
                )
            } else {
                // SelectionContainer lets the user select and copy part of the stored text without
                // entering edit mode.
                SelectionContainer {
                    Text(
                        entry.text,
                        Modifier.fillMaxWidth().padding(22.dp),
                        color = colors.textPrimary,
                        style = typography.sheetBody,
                    )
                }
            }
            // The confirmation and the action content never show together. Raising pendingDelete
            // hides Copy, Edit and Delete until the user confirms or cancels.
            if (pendingDelete.value) {
                Column(Modifier.padding(horizontal = 10.dp)) {
                    Text(
                        "Delete this transcript?",
                        Modifier.padding(horizontal = 12.dp),
                        color = colors.textPrimary,
                        style = typography.body,
                    )
                    Row(Modifier.padding(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        PrimaryButton(
                            "Delete",
                            {
                                // Order matters here. The flag is cleared, the delete is handed to
                                // the view model, and only then does onBack leave, so the screen
                                // does not stay on an id the store is dropping.
                                pendingDelete.value = false
                                viewModel.deleteTranscript(entry.id)
                                onBack()
                            },
                            Modifier.weight(1f),
                        )
                        // Cancel only lowers the flag. The entry, the draft and the editing state
                        // are left as they were.
                        SecondaryButton("Cancel", { pendingDelete.value = false })
                    }
                }
            } else {
                // The state holders go in as objects, not values, so the action content can switch
                // editing on, read or reset the draft and raise pendingDelete. The value it
                // returns is called with the card's scope as this.
                TranscriptActionContent(
                    onSave = { edited ->
                        viewModel.editTranscript(entry, edited)
                        onShowMessage("Saved")
                    },
                    text = text,
                    editing = editing,
                    entry = entry,
                    copy = {
                        copyText(context, it.text)
                        onShowMessage("Copied")
                    },
                    pendingDelete = pendingDelete,
                )(this)
            }
        }
    }
}

/** Mode, word count, duration, then the optional fallback, on-device and edited chips. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TranscriptMeta(entry: TranscriptEntry) {
    val colors = LocalFluentColors.current
    // FlowRow wraps the chips onto further lines when they don't fit the width, with 6 dp between
    // them in both directions.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Matched with Locale.ROOT, so "verbatim" and "VERBATIM" both show "Verbatim"; every
        // other mode shows "Smart".
        val modeName = if (entry.mode.uppercase(Locale.ROOT) == "VERBATIM") "Verbatim" else "Smart"
        MetaChip(modeName, color = colors.accent)
        // The count is taken from the stored text, so it follows an edit once the store has it.
        MetaChip("${WordCounter.countWords(entry.text)} words")
        // For example, 75 000 ms shows as 1m 15s.
        MetaChip(formatDuration(entry.durationMs))
        // Shown in the warning colour only when the entry records that the fallback model
        // answered.
        if (entry.viaFallback) MetaChip("Fallback model", color = colors.warning)
        if (entry.offline) {
            // Engine values not listed here still get the plain "On device" label.
            val label = when (entry.engine) {
                "whisper" -> "On device · Whisper"
                "phone" -> "On device · phone recognizer"
                "phonon" -> "On device · Phonon"
                else -> "On device"
            }
            // All on-device labels share the onDevice colour, whichever engine produced them.
            MetaChip(label, color = colors.onDevice)
        }
        // Set by the store when a transcript is edited; it has no colour of its own.
        if (entry.edited) MetaChip("Edited")
    }
}

/** Seconds under a minute, then minutes and seconds. */
fun formatDuration(ms: Long): String {
    // Integer division drops the leftover milliseconds. 59 999 ms gives 59 and shows 59s. 60 000
    // ms gives 60 and shows 1m 0s.
    val seconds = ms / 1000
    return if (seconds < 60) "${seconds}s" else "${seconds / 60}m ${seconds % 60}s"
}

/** Date and time of a transcript, in the device's locale. */
fun formatTimestamp(ms: Long): String =
    java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT).format(ms)

/**
 * Puts the text on the system clipboard as a plain-text clip labelled Transcript.
 */
fun copyText(context: Context, text: String) {
    // getSystemService(Class) can return null. The ?. call then does nothing, and the text is not
    // copied.
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    clipboard?.setPrimaryClip(ClipData.newPlainText("Transcript", text))
}
