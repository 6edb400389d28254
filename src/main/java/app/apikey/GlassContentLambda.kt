/*
 * Builds the content of four glass surfaces as one composable lambda, with `variant` choosing
 * which to draw: a transcript entry card with Copy and Open buttons, the three settings rows, the
 * auto-learned word sheet with Save and Delete, and the transcript text. Each constructor fills
 * the same four untyped fields with different kinds of values. The matching branch of invoke casts
 * them back, so the types stored must match the variant. Every click or change handler follows the
 * same pattern. The handler is rebuilt only when its inputs compare changed or when the stored
 * value is the empty marker.
 */
package app.apikey

import androidx.compose.foundation.layout.LayoutWeightElement
import com.pelvora.fluent.data.TranscriptEntry
import common.ComposeHelpers
import common.EntryTextLambda
import components.GlassComponents
import state.KeyboardState
import theme.AppColors
import theme.AppTheme
import theme.AppTypography
import v0.l2_2
import v0.m2_2

/**
 * Content of the glass cards and sheets: a transcript entry card, the settings card,
 * the auto-learned word sheet and the transcript text card.
 */
class GlassContentLambda : Function3<Any?, Any?, Any?, Any> {

    /**
     * 0 draws the entry card, 1 the settings rows, 2 the learned-word sheet, and any other value
     * the transcript text.
     */
    @JvmField val variant: Int
    /**
     * Holds a different type for each variant: the open action for 0, the status action for 1, the
     * save action taking the word for 2, and the edited-text state for the rest.
     */
    @JvmField val primaryCallback: Any?
    @JvmField val secondaryState: Any?
    @JvmField val extraValue: Any?
    @JvmField val theme: Any?

    constructor(
        primaryCallback: () -> Unit,
        extraValue: () -> Unit,
        secondaryState: () -> Unit,
        theme: () -> Unit,
        tertiary: () -> Unit,
        secondary: KeyboardState,
    ) {
        // Used for the settings card, with a fixed variant of 1. Invoke later reads
        // primaryCallback, extraValue and theme as the status, keyboard and replay actions, and
        // secondaryState as the KeyboardState.
        this.variant = 1
        this.primaryCallback = primaryCallback
        this.secondaryState = secondary
        this.extraValue = extraValue
        this.theme = tertiary
    }

    constructor(
        primaryCallback: (TranscriptEntry) -> Unit,
        entry: TranscriptEntry,
        theme: AppColors,
        secondaryState: (TranscriptEntry) -> Unit,
    ) {
        // Used for the entry card, with a fixed variant of 0. primaryCallback holds the open
        // action, secondaryState the copy action, and extraValue the entry.
        this.variant = 0
        this.primaryCallback = primaryCallback
        this.extraValue = entry
        this.theme = theme
        this.secondaryState = secondaryState
    }

    constructor(
        theme: AppColors,
        primaryCallback: Any?,
        secondaryState: v0.w0_2,
        extraValue: Any?,
        variant: Int,
    ) {
        // General constructor for variant 2 and above. The caller picks the variant and must store
        // the types that branch casts to: for variant 2, a save action, the word state and a
        // delete action. For the text card, it must store the edited-text state, the editing flag
        // and the entry.
        this.variant = variant
        this.theme = theme
        this.primaryCallback = primaryCallback
        this.secondaryState = secondaryState
        this.extraValue = extraValue
    }

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any {
        // All three arguments are cast the same way before the variant is checked. modifier is the
        // base every layout modifier below starts from, and empty is the marker that each cached
        // handler is compared against.
        val composer = p2 as v0.r_2
        val scope = p1 as x.r_2
        val changed = p3 as Int
        val modifier = h1.o_2.a
        val empty = v0.n_2.a
        when (variant) {
            // Transcript entry card with copy and open actions
            0 -> {
                // Unpacks the entry-card fields. secondaryState is the copy action and
                // primaryCallback is the open action.
                val colors = theme as AppColors
                val copyCallback = secondaryState as (TranscriptEntry) -> Unit
                val entry = extraValue as TranscriptEntry
                val openCallback = primaryCallback as (TranscriptEntry) -> Unit
                if (composer.N(changed and 1, (changed and 17) != 16)) {
                    val cardChanged = composer.f(openCallback) or composer.f(entry)
                    var onCardClick = composer.K()
                    // The card's click handler is an ActionCallbackLambda with variant 2, built
                    // from the open callback. It is replaced only when the callback or the entry
                    // changes, or when composer.K() returns the empty marker.
                    if (cardChanged || onCardClick === empty) {
                        onCardClick = ActionCallbackLambda(openCallback, entry, 2)
                        composer.f0(onCardClick)
                    }
                    val cardModifier = androidx.compose.foundation.layout.b_2.e(
                        androidx.compose.foundation.a_2.d(modifier, false, null, null, onCardClick as () -> Unit, 15),
                        18f,
                    )
                    val columnPolicy = x.o_2.a(x.h_2.c, h1.c_2.r, composer, 0)
                    val columnHash = composer.T.hashCode()
                    val columnLocals = composer.l()
                    val columnModifier = h1.a_2.c(cardModifier, composer)
                    val constructor = f2.j_2.b
                    // The column is opened by this call sequence: composer.Y, then composer.k or
                    // composer.i0 depending on composer.S, then the measure policy, locals, key
                    // hash and modifier. The header row and the button row repeat the same
                    // sequence. Each opening is matched by a composer.p(true) below. The first,
                    // after the time label, ends the header row. The two at the end close the
                    // button row and then the column.
                    composer.Y()
                    if (composer.S) {
                        composer.k(constructor)
                    } else {
                        composer.i0()
                    }
                    val setMeasurePolicy = f2.j_2.f
                    v0.b_2.v(setMeasurePolicy, columnPolicy, composer)
                    val setLocals = f2.j_2.e
                    v0.b_2.v(setLocals, columnLocals, composer)
                    val setHash = f2.j_2.g
                    // Stores the node's composite key hash when it is new or changed
                    if (composer.S || composer.K() != columnHash) {
                        ComposeHelpers.updateCompositeKeyHash(columnHash, composer, columnHash, setHash)
                    }
                    val setModifier = f2.j_2.d
                    v0.b_2.v(setModifier, columnModifier, composer)
                    val centerVertically = h1.c_2.p
                    val headerPolicy = x.w0_2.a(x.h_2.a, centerVertically, composer, 48)
                    val headerHash = composer.T.hashCode()
                    val headerLocals = composer.l()
                    val headerModifier = h1.a_2.c(modifier, composer)
                    composer.Y()
                    if (composer.S) {
                        composer.k(constructor)
                    } else {
                        composer.i0()
                    }
                    v0.b_2.v(setMeasurePolicy, headerPolicy, composer)
                    v0.b_2.v(setLocals, headerLocals, composer)
                    if (composer.S || composer.K() != headerHash) {
                        ComposeHelpers.updateCompositeKeyHash(headerHash, composer, headerHash, setHash)
                    }
                    v0.b_2.v(setModifier, headerModifier, composer)
                    // The header row holds an icon of size 28 drawn for the title, then the title,
                    // which takes the leftover width through a weight of 1, then the relative
                    // time.
                    GlassComponents.EntryIcon(entry.title, 28f, composer, 48, 0)
                    val spacing = 10f
                    x.b_2.c(androidx.compose.foundation.layout.c_2.l(modifier, spacing), composer)
                    val title = entry.title
                    val typographyLocal: m2_2 = AppTheme.LocalTypography
                    val titleStyle = (composer.j(typographyLocal) as AppTypography).title
                    val titleColor = colors.textPrimary
                    if (!(1.0f > 0.0)) {
                        y.a_2.a("invalid weight; must be greater than zero")
                    }
                    s0.c1_2.b(
                        title, LayoutWeightElement(1.0f, false), titleColor, 0L, 0L, null, 0L, 2, false, 1, 0,
                        titleStyle, composer, 0, 3120, 55288,
                    )
                    val gap = 8f
                    x.b_2.c(androidx.compose.foundation.layout.c_2.l(modifier, gap), composer)
                    val timestamp = entry.timestamp
                    // The elapsed milliseconds choose the label. Under 60000 gives Just now. Under
                    // 3600000 gives whole minutes by integer division, so 150000 gives 2 min ago.
                    // Anything older goes to TranscriptHistory.formatTimestamp. A timestamp in the
                    // future makes elapsed negative, so it also shows Just now.
                    val elapsed = System.currentTimeMillis() - timestamp
                    val timeLabel = if (elapsed < 60000L) {
                        "Just now"
                    } else if (elapsed < 3600000L) {
                        "${elapsed / 60000} min ago"
                    } else {
                        TranscriptHistory.formatTimestamp(timestamp)
                    }
                    val captionStyle = (composer.j(typographyLocal) as AppTypography).caption
                    s0.c1_2.b(
                        timeLabel, null, colors.textTertiary, 0L, 0L, null, 0L, 0, false, 0, 0, captionStyle,
                        composer, 0, 0, 65530,
                    )
                    composer.p(true)
                    x.b_2.c(androidx.compose.foundation.layout.c_2.d(modifier, spacing), composer)
                    // The entry text is drawn below the header row in the body style, using
                    // textPrimary through o1.p_2.b with 0.88.
                    val text = entry.text
                    val bodyStyle = (composer.j(typographyLocal) as AppTypography).body
                    s0.c1_2.b(
                        text, null, o1.p_2.b(0.88f, colors.textPrimary), 0L, 0L, null, 0L, 2, false, 3, 0,
                        bodyStyle, composer, 0, 3120, 55290,
                    )
                    x.b_2.c(androidx.compose.foundation.layout.c_2.d(modifier, 14f), composer)
                    val buttonsPolicy = x.w0_2.a(x.h_2.g(gap), h1.c_2.o, composer, 6)
                    val buttonsHash = composer.T.hashCode()
                    val buttonsLocals = composer.l()
                    val buttonsModifier = h1.a_2.c(modifier, composer)
                    composer.Y()
                    if (composer.S) {
                        composer.k(constructor)
                    } else {
                        composer.i0()
                    }
                    v0.b_2.v(setMeasurePolicy, buttonsPolicy, composer)
                    v0.b_2.v(setLocals, buttonsLocals, composer)
                    if (composer.S || composer.K() != buttonsHash) {
                        ComposeHelpers.updateCompositeKeyHash(buttonsHash, composer, buttonsHash, setHash)
                    }
                    v0.b_2.v(setModifier, buttonsModifier, composer)
                    // Copy uses ActionCallbackLambda variant 0 with the copy callback. Open uses
                    // variant 1 with the open callback. Together with the card click, two of the
                    // three handlers are built from openCallback, and each is cached separately.
                    val copyChanged = composer.f(copyCallback) or composer.f(entry)
                    var onCopy = composer.K()
                    if (copyChanged || onCopy === empty) {
                        onCopy = ActionCallbackLambda(copyCallback, entry, 0)
                        composer.f0(onCopy)
                    }
                    GlassComponents.PrimaryButton("Copy", onCopy as () -> Unit, null, false, x1.c_2.X(), composer, 6, 12)
                    val openChanged = composer.f(openCallback) or composer.f(entry)
                    var onOpen = composer.K()
                    if (openChanged || onOpen === empty) {
                        onOpen = ActionCallbackLambda(openCallback, entry, 1)
                        composer.f0(onOpen)
                    }
                    GlassComponents.SecondaryButton(
                        "Open",
                        onOpen as () -> Unit,
                        null,
                        false,
                        false,
                        null,
                        false,
                        composer,
                        6,
                        124,
                    )
                    composer.p(true)
                    composer.p(true)
                } else {
                    composer.Q()
                }
                return Unit
            }
            // Settings card rows
            1 -> {
                // Unpacks the settings-card fields. extraValue holds the keyboard action and theme
                // holds the replay action.
                val statusCallback = primaryCallback as () -> Unit
                val keyboardState = secondaryState as KeyboardState
                val keyboardCallback = extraValue as () -> Unit
                val replayCallback = theme as () -> Unit
                if (composer.N(changed and 1, (changed and 17) != 16)) {
                    // The rows come in a fixed order: status, keyboard, then replay. They are
                    // separated by two InsetDivider calls with an indent of 58.
                    GlassComponents.SettingsRow(
                        "Status and diagnostics",
                        null,
                        "Live device and service state",
                        x1.c_2.a0(),
                        statusCallback,
                        false,
                        null,
                        null,
                        composer,
                        390,
                        226,
                    )
                    composer.V(1153435172)
                    val dividerIndent = 58f
                    GlassComponents.InsetDivider(dividerIndent, composer, 6, 0)
                    GlassComponents.SettingsRow(
                        "Keyboard settings",
                        null,
                        if (keyboardState.keyboardEnabled) "Fluent keyboard is on" else "Fluent keyboard is off",
                        x1.c_2.a0(),
                        keyboardCallback,
                        false,
                        null,
                        null,
                        composer,
                        6,
                        226,
                    )
                    composer.p(false)
                    GlassComponents.InsetDivider(dividerIndent, composer, 6, 0)
                    var replayIcon = x1.c_2.m
                    // Builds and caches the replay icon on first use
                    if (replayIcon == null) {
                        val builder = t1.e_2("Rounded.Replay", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0, false, 96)
                        val defaultFillType = t1.g0_2.a
                        val fill = o1.j0_2(o1.p_2.b)
                        val path = l9.l_2(1)
                        path.i(12.0f, 5.0f)
                        path.m(2.21f)
                        path.d(0.0f, -0.45f, -0.54f, -0.67f, -0.85f, -0.35f)
                        path.h(-3.8f, 3.79f)
                        path.d(-0.2f, 0.2f, -0.2f, 0.51f, 0.0f, 0.71f)
                        path.h(3.79f, 3.79f)
                        path.d(0.32f, 0.31f, 0.86f, 0.09f, 0.86f, -0.36f)
                        path.m(7.0f)
                        path.d(3.73f, 0.0f, 6.68f, 3.42f, 5.86f, 7.29f)
                        path.d(-0.47f, 2.27f, -2.31f, 4.1f, -4.57f, 4.57f)
                        path.d(-3.57f, 0.75f, -6.75f, -1.7f, -7.23f, -5.01f)
                        path.d(-0.07f, -0.48f, -0.49f, -0.85f, -0.98f, -0.85f)
                        path.d(-0.6f, 0.0f, -1.08f, 0.53f, -1.0f, 1.13f)
                        path.d(0.62f, 4.39f, 4.8f, 7.64f, 9.53f, 6.72f)
                        path.d(3.12f, -0.61f, 5.63f, -3.12f, 6.24f, -6.24f)
                        path.c(20.84f, 9.48f, 16.94f, 5.0f, 12.0f, 5.0f)
                        path.b()
                        t1.e_2.a(builder, path.a, fill)
                        replayIcon = builder.b()
                        x1.c_2.m = replayIcon
                    }
                    // The replay row uses the cached icon, which is either built above or read
                    // from x1.c_2.m on later passes.
                    GlassComponents.SettingsRow(
                        "Replay setup",
                        null,
                        "Walk through the setup steps again",
                        replayIcon,
                        replayCallback,
                        false,
                        null,
                        null,
                        composer,
                        390,
                        226,
                    )
                } else {
                    composer.Q()
                }
                return Unit
            }
            // Auto-learned word sheet with an editable word, save and delete
            2 -> {
                // Unpacks variant 2. primaryCallback receives the word to save, secondaryState
                // holds the current word, and extraValue is the delete action.
                val colors = theme as AppColors
                val saveCallback = primaryCallback as (String) -> Unit
                val wordState = secondaryState as v0.w0_2
                val deleteCallback = extraValue as () -> Unit
                if (composer.N(changed and 1, (changed and 17) != 16)) {
                    val typographyLocal: m2_2 = AppTheme.LocalTypography
                    val headlineStyle = (composer.j(typographyLocal) as AppTypography).headline
                    s0.c1_2.b(
                        "Auto-learned word", null, colors.textPrimary, 0L, 0L, null, 0L, 0, false, 0, 0,
                        headlineStyle, composer, 6, 0, 65530,
                    )
                    val captionStyle = (composer.j(typographyLocal) as AppTypography).caption
                    s0.c1_2.b(
                        "Fluent added this from a correction you made.", null, colors.textSecondary, 0L, 0L, null,
                        0L, 0, false, 0, 0, captionStyle, composer, 6, 0, 65530,
                    )
                    val sectionGap = 16f
                    x.b_2.c(androidx.compose.foundation.layout.c_2.d(modifier, sectionGap), composer)
                    // The word field is full width and 48 high. The corner radius of 14 goes to
                    // both shape calls, and also serves as the first padding value.
                    val fieldSize = androidx.compose.foundation.layout.c_2.d(
                        androidx.compose.foundation.layout.c_2.c(modifier, 1.0f),
                        48f,
                    )
                    val cornerRadius = 14f
                    val fieldBackground = androidx.compose.foundation.a_2.b(
                        l8.a_2.k(fieldSize, c0.e_2.a(cornerRadius)),
                        colors.fieldBackground(),
                        o1.m_2.a,
                    )
                    val fieldModifier = androidx.compose.foundation.layout.b_2.g(
                        a.a_2.g(1f, colors.border, fieldBackground, c0.e_2.a(cornerRadius)),
                        cornerRadius,
                        0.0f,
                        2,
                    )
                    // The field sits in a box node. The box is opened with the same call sequence
                    // as the entry card and closed by the composer.p(true) after the text field.
                    val boxPolicy: d2.p0 = x.k_2.d(h1.c_2.i, false)
                    val boxHash = composer.T.hashCode()
                    val boxLocals = composer.l()
                    val boxModifier = h1.a_2.c(fieldModifier, composer)
                    val constructor = f2.j_2.b
                    composer.Y()
                    if (composer.S) {
                        composer.k(constructor)
                    } else {
                        composer.i0()
                    }
                    v0.b_2.v(f2.j_2.f, boxPolicy, composer)
                    v0.b_2.v(f2.j_2.e, boxLocals, composer)
                    val setHash = f2.j_2.g
                    if (composer.S || composer.K() != boxHash) {
                        ComposeHelpers.updateCompositeKeyHash(boxHash, composer, boxHash, setHash)
                    }
                    v0.b_2.v(f2.j_2.d, boxModifier, composer)
                    // The field shows wordState's current value. Its change handler, d0.q_2, is
                    // built from wordState and is rebuilt only when wordState itself compares
                    // changed.
                    val word = wordState.getValue() as String
                    val fieldStyle = q2.m0_2.a(
                        (composer.j(typographyLocal) as AppTypography).body, colors.textPrimary, 0L, null, null,
                        0L, 0L, null, 16777214,
                    )
                    val cursorBrush = o1.j0_2(colors.accent)
                    val fieldWidth = androidx.compose.foundation.layout.c_2.c(modifier, 1.0f)
                    val wordChanged = composer.f(wordState)
                    var onWordChange = composer.K()
                    if (wordChanged || onWordChange === empty) {
                        onWordChange = d0.q_2(wordState, 16)
                        composer.f0(onWordChange)
                    }
                    d0.o_2.a(
                        word, onWordChange as (String) -> Unit, fieldWidth, false, fieldStyle, null, null, true, 0,
                        0, null, null, cursorBrush, null, composer, 100663680, 48856,
                    )
                    composer.p(true)
                    x.b_2.c(androidx.compose.foundation.layout.c_2.d(modifier, sectionGap), composer)
                    // The save handler is a StateActionLambda with variant 4 holding saveCallback
                    // and wordState. It is rebuilt when either of them changes.
                    val saveChanged = composer.f(saveCallback) or composer.f(wordState)
                    var onSave = composer.K()
                    if (saveChanged || onSave === empty) {
                        onSave = StateActionLambda(saveCallback, wordState, 4)
                        composer.f0(onSave)
                    }
                    // The fourth argument is true only while the word is not blank. A word that is
                    // empty or only spaces passes false.
                    GlassComponents.PrimaryButton(
                        "Save",
                        onSave as () -> Unit,
                        androidx.compose.foundation.layout.c_2.c(modifier, 1.0f),
                        !(wordState.getValue() as String).isBlank(),
                        null,
                        composer,
                        390,
                        16,
                    )
                    x.b_2.c(androidx.compose.foundation.layout.c_2.d(modifier, 8f), composer)
                    // Delete passes deleteCallback directly, with no cached wrapper, because no
                    // entry or state has to be captured.
                    GlassComponents.SecondaryButton(
                        "Delete word",
                        deleteCallback,
                        androidx.compose.foundation.layout.c_2.c(modifier, 1.0f),
                        false,
                        true,
                        null,
                        false,
                        composer,
                        24966,
                        104,
                    )
                } else {
                    composer.Q()
                }
                return Unit
            }
            // Transcript text: an editable field while editing, selectable text otherwise
            else -> {
                // Unpacks the text-card fields. primaryCallback is the edited-text state,
                // secondaryState is the Boolean editing flag, and extraValue is the entry.
                val colors = theme as AppColors
                val editTextState = primaryCallback as v0.w0_2
                val editingState: l2_2 = secondaryState as v0.w0_2
                val entry = extraValue as TranscriptEntry
                if (composer.N(changed and 1, (changed and 17) != 16)) {
                    // When the flag is true, the field shows editTextState and writes back through
                    // a d0.q_2 handler built from that same state. When it is false, the entry is
                    // passed with the colors to EntryTextLambda variant 10.
                    if (editingState.getValue() as Boolean) {
                        composer.V(-1799749976)
                        val editedText = editTextState.getValue() as String
                        val editStyle = q2.m0_2.a(
                            (composer.j(AppTheme.LocalTypography) as AppTypography).bodyLarge, colors.textPrimary,
                            0L, null, null, 0L, 0L, null, 16777214,
                        )
                        val cursorBrush = o1.j0_2(colors.accent)
                        val fieldModifier = androidx.compose.foundation.layout.b_2.e(
                            androidx.compose.foundation.layout.c_2.c(modifier, 1.0f),
                            22f,
                        )
                        // The change handler is rebuilt only when editTextState compares changed
                        // or when the stored value is the empty marker.
                        val textChanged = composer.f(editTextState)
                        var onTextChange = composer.K()
                        if (textChanged || onTextChange === empty) {
                            onTextChange = d0.q_2(editTextState, 19)
                            composer.f0(onTextChange)
                        }
                        d0.o_2.a(
                            editedText, onTextChange as (String) -> Unit, fieldModifier, false, editStyle, null,
                            null, false, 0, 0, null, null, cursorBrush, null, composer, 384, 49112,
                        )
                        composer.p(false)
                    } else {
                        composer.V(-1799385974)
                        o0.b1_2.b(
                            null,
                            d1.j_2.d(-1146728918, EntryTextLambda(10, entry, colors), composer),
                            composer,
                            48,
                        )
                        composer.p(false)
                    }
                } else {
                    composer.Q()
                }
                return Unit
            }
        }
    }
}
