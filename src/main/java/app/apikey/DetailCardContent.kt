/*
 * Renders a details card as a composable lambda body. The kind-0 instance runs in a visibility
 * scope and, when details exist, wraps a GlassCard around a kind-1 instance built from the same
 * details and colors. The kind-1 instance emits one column layout node and fills it with a title
 * label, a body label and a PrimaryButton, with spacers in between. Every kind casts its three
 * arguments to a receiver, the composer and the changed bit mask. Kind 1 dereferences details with
 * !!, so it must only be created with non-null details.
 */
package app.apikey

import androidx.compose.foundation.layout.b_2
import androidx.compose.foundation.layout.c_2
import composition.rememberContent
import functions.Content3
import helpers.applyKeyHash
import material.Label
import runtime.ComposerHandle
import runtime.updateNode
import theme.AppColors
import theme.AppTheme
import theme.AppTypography
import ui.animation.VisibilityReceiver
import ui.components.GlassCard
import ui.components.PrimaryButton
import ui.core.Alignments
import ui.core.BaseModifier
import ui.core.materializeModifier
import ui.layout.Arrangements
import ui.layout.ColumnReceiver
import ui.layout.columnMeasurePolicy
import ui.layout.spacer
import ui.node.NodeSetters

/** Kind 0 shows the card only when there are details; any other kind is the card's column content. */
class DetailCardContent(val details: Blocker?, val colors: AppColors, val kind: Int) :
    Content3 {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = when (kind) {
        0 -> {
            p1 as VisibilityReceiver
            p2 as ComposerHandle
            p3 as Int
            if (details != null) {
                // The two branches open replace groups with different keys, so the composer treats
                // the card and no-card shapes as different content and replaces one with the
                // other.
                p2.startReplaceGroup(1762969480)
                GlassCard(
                    b_2.i(c_2.c(BaseModifier.Empty, 1f), 0f, 0f, 0f, 14f, 7), null, false,
                    rememberContent(1236739931, DetailCardContent(details, colors, 1), p2), p2, 3078, 6
                )
            } else {
                p2.startReplaceGroup(1753893982)
            }
            // This closes whichever replace group was opened above, so every path through kind 0
            // stays balanced.
            p2.end(false)
        }
        else -> {
            p1 as ColumnReceiver
            val composer = p2 as ComposerHandle
            val changed = p3 as Int
            // When the composer allows a skip, the column emitted earlier is kept as it is.
            if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                val base = BaseModifier.Empty
                val paddedModifier = b_2.e(base, 20f)
                val columnPolicy = columnMeasurePolicy(Arrangements.top, Alignments.start, composer, 0)
                val keyHash = composer.compositeKeyHash.hashCode()
                val locals = composer.currentCompositionLocalMap()
                val materialized = materializeModifier(paddedModifier, composer)
                val nodeFactory = NodeSetters.nodeFactory
                // Emit the column's layout node and set its properties.
                composer.startReusableNode()
                // A node is created only during first insertion. On recomposition the existing
                // node is reused and only its properties are updated below.
                if (composer.inserting) {
                    composer.createNode(nodeFactory)
                } else {
                    composer.useNode()
                }
                updateNode(NodeSetters.setMeasurePolicy, columnPolicy, composer)
                updateNode(NodeSetters.setLocals, locals, composer)
                val keyHashSetter = NodeSetters.setKeyHash
                // The key hash is written only on insertion or when it differs from the remembered
                // value, which avoids redundant node updates.
                if (composer.inserting || composer.rememberedValue() != keyHash) {
                    applyKeyHash(keyHash, composer, keyHash, keyHashSetter)
                }
                updateNode(NodeSetters.setModifier, materialized, composer)
                // This throws if details is null, so kind 1 depends on kind 0's null check.
                val title = details!!.title
                val typographyLocal = AppTheme.localTypography
                // The text styles are read from the theme's typography composition local, so the
                // labels follow the current theme.
                val titleStyle = (composer.consume(typographyLocal) as AppTypography).titleStyle
                Label(title, null, colors.textPrimary, 0L, 0L, null, 0L, 0, false, 0, 0, titleStyle, composer, 0, 0, 0x0000fffa)
                spacer(c_2.d(base, 6f), composer)
                val body = details.body
                val bodyStyle = (composer.consume(typographyLocal) as AppTypography).bodyStyle
                Label(body, null, colors.textSecondary, 0L, 0L, null, 0L, 0, false, 0, 0, bodyStyle, composer, 0, 0, 0x0000fffa)
                spacer(c_2.d(base, 16f), composer)
                // The button shows details.action as its text and runs details.onAction when
                // clicked.
                PrimaryButton(details.action, details.onAction, c_2.c(base, 1f), false, null, composer, 0x00000180, 0x00000018)
                // This closes the reusable node started before the properties were set.
                composer.end(true)
            } else {
                composer.skipToGroupEnd()
            }
        }
    }
}
