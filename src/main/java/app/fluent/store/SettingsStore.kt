/*
 * Declares the process-wide preferences DataStore named fluent_settings, reachable from any
 * Context.
 */
package app.fluent.store

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
    name = "fluent_settings"
)
