/*
 * Renders the History tab from a list of transcripts supplied by the caller. The screen holds only
 * two pieces of state of its own, the search text and whether the delete-all confirmation is open,
 * and both survive configuration changes through rememberSaveable. On each composition the entries
 * are filtered by text or app label, then groupByDay sorts them newest first and buckets them
 * under Today, Yesterday or a date, using dayStart for local midnight. Every action goes back to
 * the caller through callbacks, and nothing here changes the list.
 */
package screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelvora.fluent.data.TranscriptEntry
import components.GlassCard
import components.InsetDivider
import components.PrimaryButton
import components.SecondaryButton
import theme.LocalFluentColors
import theme.LocalFluentTypography
import java.util.Calendar

/**
 * The History tab: header with the count (or "Off"), then either the "History is off" card, the
 * empty card, or the search field, the day groups of matching transcripts and "Delete all
 * transcripts" (only while the search is empty).
 */
@Composable
fun HistoryScreen(
    transcripts: List<TranscriptEntry>,
    historyEnabled: Boolean,
    contentPadding: PaddingValues,
    onTurnOnHistory: () -> Unit,
    onOpenTranscript: (Long) -> Unit,
    onCopy: (TranscriptEntry) -> Unit,
    onDeleteAll: () -> Unit,
) {
    val colors = LocalFluentColors.current
    val typography = LocalFluentTypography.current
    // The query is kept raw so the field shows exactly what was typed. Trimming happens only when
    // matching and in the no-results message.
    val query = rememberSaveable { mutableStateOf("") }
    val confirmDeleteAll = rememberSaveable { mutableStateOf(false) }
    // Filtering and grouping rerun on every recomposition, including each keystroke. An empty
    // trimmed query matches every entry because contains("") is true. For example, "  mail "
    // becomes "mail" and matches an app label "Gmail" regardless of case.
    val groups = groupByDay(transcripts.filter {
        it.text.contains(query.value.trim(), ignoreCase = true) ||
            it.appLabel.contains(query.value.trim(), ignoreCase = true)
    })

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = contentPadding,
    ) {
        item {
            Column(Modifier.padding(start = 22.dp, top = 14.dp, end = 18.dp, bottom = 14.dp)) {
                Text("History", color = colors.textPrimary, style = typography.title)
                // Disabled shows "Off" whatever the list holds. Exactly one entry is singular.
                val summary = when {
                    !historyEnabled -> "Off"
                    transcripts.size == 1 -> "1 transcript"
                    else -> "${transcripts.size} transcripts"
                }
                Text(summary, color = colors.textSecondary, style = typography.caption)
            }
        }
        // "Off" takes priority even when transcripts exist. Only when history is on does an empty
        // list get its own card.
        if (!historyEnabled) {
            item {
                InfoCard(
                    "History is off",
                    "Turn it on and every transcript you insert is kept on this phone, so you can copy it again later. Audio is never stored.",
                    Modifier.padding(horizontal = 18.dp),
                ) {
                    PrimaryButton("Turn on history", onTurnOnHistory)
                }
            }
        } else if (transcripts.isEmpty()) {
            item {
                InfoCard(
                    "No transcripts yet",
                    "Everything you dictate is kept here, newest first.",
                    Modifier.padding(horizontal = 18.dp),
                )
            }
        } else {
            // The latest transcript first, with Copy and Open, while nothing is searched.
            val recent = transcripts.maxByOrNull { it.timestampMs }
            // recent is null only for an empty list, which the branch above already rules out.
            // isEmpty tests the raw text, so a query of only spaces hides this card even though it
            // filters nothing.
            if (recent != null && query.value.isEmpty()) {
                item {
                    GlassCard(Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, bottom = 14.dp)) {
                        RecentTranscriptCard(recent, { onOpenTranscript(recent.id) }, { onCopy(recent) })
                    }
                }
            }
            item {
                // The search field stays visible when nothing matches, so the query can be edited.
                SearchField(query.value, { query.value = it }, Modifier.padding(horizontal = 18.dp))
                Spacer(Modifier.height(14.dp))
            }
            // transcripts is non-empty in this branch, so groups is empty only when the query
            // filters out every entry.
            if (groups.isEmpty()) {
                item {
                    InfoCard(
                        "No results",
                        "Nothing matches \u201C${query.value.trim()}\u201D. Try another word, or search by app name.",
                        Modifier.padding(horizontal = 18.dp),
                    )
                }
            }
            // Each day adds two lazy items, a header and a card.
            for ((day, entries) in groups) {
                // Prefixes keep a group's two keys apart.
                item(key = "h-$day") {
                    Text(
                        day,
                        Modifier.padding(start = 22.dp, top = 10.dp, bottom = 8.dp),
                        color = colors.textSecondary,
                        style = typography.label,
                    )
                }
                item(key = "g-$day") {
                    GlassCard(Modifier.fillMaxWidth().padding(horizontal = 18.dp)) {
                        // The whole day is one lazy item, so every row of a long day is composed
                        // together.
                        entries.forEachIndexed { index, entry ->
                            // Only rows after the first get a divider.
                            TranscriptRow(entry, index > 0) { onOpenTranscript(entry.id) }
                        }
                    }
                }
            }
            // Delete-all is offered only while the search is empty.
            if (query.value.isBlank()) {
                // The confirmation swaps the button for an InfoCard in place. Both Delete all and
                // Cancel set the flag back to false.
                item {
                    Spacer(Modifier.height(24.dp))
                    if (confirmDeleteAll.value) {
                        InfoCard(
                            "Delete all transcripts?",
                            "Every transcript on this phone is removed. This can't be undone.",
                            Modifier.padding(horizontal = 18.dp),
                        ) {
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                SecondaryButton(
                                    "Delete all",
                                    {
                                        // The flag is reset before onDeleteAll, so a later
                                        // non-empty list shows the plain button again rather than
                                        // the open confirmation.
                                        confirmDeleteAll.value = false
                                        onDeleteAll()
                                    },
                                    destructive = true,
                                )
                                SecondaryButton("Cancel", { confirmDeleteAll.value = false })
                            }
                        }
                    } else {
                        SecondaryButton(
                            "Delete all transcripts",
                            { confirmDeleteAll.value = true },
                            Modifier.fillMaxWidth().padding(horizontal = 18.dp),
                            destructive = true,
                        )
                    }
                }
            }
        }
    }
}

/** One transcript inside a day card: app icon, app and time, then two lines of the text. */
@Composable
fun TranscriptRow(entry: TranscriptEntry, showDivider: Boolean, onClick: () -> Unit) {
    val colors = LocalFluentColors.current
    val typography = LocalFluentTypography.current
    // The divider is emitted above this row in the card's column, separating it from the row
    // before. 58 dp matches InsetDivider's default.
    if (showDivider) InsetDivider(58.dp)
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            EntryIcon(entry.appLabel, 28.dp)
            Spacer(Modifier.width(14.dp))
            Text(
                entry.appLabel,
                Modifier.weight(1f),
                color = colors.textPrimary,
                style = typography.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(timeLabel(entry.timestampMs), color = colors.textTertiary, style = typography.caption)
        }
        // The 42 dp start equals the 28 dp icon plus the 14 dp gap, so the text lines up under the
        // app name.
        Text(
            entry.text,
            Modifier.padding(start = 42.dp, top = 4.dp),
            color = colors.textSecondary,
            style = typography.body,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** "Just now" under a minute, "N min ago" under an hour, else the date and time. */
fun timeLabel(timestampMs: Long): String {
    // timeLabel reads no Compose state, so its text changes only when the calling row recomposes.
    val elapsed = System.currentTimeMillis() - timestampMs
    return when {
        elapsed < 60_000L -> "Just now"
        // Integer division floors: 125,000 ms gives "2 min ago", and 3,599,999 ms gives "59 min
        // ago". A future timestamp gives a negative elapsed and falls into "Just now".
        elapsed < 3_600_000L -> "${elapsed / 60_000} min ago"
        else -> formatTimestamp(timestampMs)
    }
}

/** Newest first, in groups "Today", "Yesterday" and then one per date. */
fun groupByDay(entries: List<TranscriptEntry>): List<Pair<String, List<TranscriptEntry>>> {
    // Calendar.getInstance uses the default time zone, so "today" is local midnight, not UTC.
    val today = dayStart(System.currentTimeMillis())
    // The day before today's midnight, so a 23- or 25-hour day is still "Yesterday".
    val yesterday = dayStart(today - 1)
    // groupBy keeps the order in which keys are first seen, so sorting first makes both the groups
    // and the entries inside them come out newest first.
    return entries.sortedByDescending { it.timestampMs }
        .groupBy {
            // An entry from two days ago matches neither midnight and is labelled with the medium
            // date of its own timestamp.
            when (dayStart(it.timestampMs)) {
                today -> "Today"
                yesterday -> "Yesterday"
                else -> java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(it.timestampMs)
            }
        }
        .toList()
}

/**
 * Clears hour, minute, second and millisecond on a local calendar. For example, 14:32:10.500 on
 * some day returns that day's 00:00:00.000 as epoch milliseconds.
 */
private fun dayStart(ms: Long): Long = Calendar.getInstance().run {
    timeInMillis = ms
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
    timeInMillis
}
