package app.emoji.search

import android.content.Context

/** Converts a size in dp to pixels for this context's display. */
fun dpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density

fun Context.dp(value: Float): Float = dpToPx(this, value)
