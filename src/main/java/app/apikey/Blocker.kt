/*
 * Title, body, action label and action callback describing one blocker.
 */
package app.apikey

data class Blocker(
    val title: String,
    val body: String,
    val action: String,
    val onAction: () -> Unit
)
