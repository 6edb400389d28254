/*
 * Pairs a launchable app's package name with its display label.
 */
package app.voice.state

data class InstalledApp(val packageName: String, val label: String)
