package app.emoji.search

import android.graphics.RectF

/** A key together with the bounds it was placed at. */
data class Placed(val key: EmojiKey, val rect: RectF)
