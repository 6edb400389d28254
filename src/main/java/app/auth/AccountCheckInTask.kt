/*
 * Checks in with the account endpoint, reports usage totals, and applies the server's reply to the
 * session. checkIn reads the first usage snapshot when the app is a VoiceApp and builds the query.
 * It sends a GET on the IO dispatcher. A 401 clears the session, and a 200 that carries a user
 * object saves it and publishes it. Errors from reading stats, from the request and from JSON
 * parsing are caught instead of thrown.
 */
package app.auth

import android.util.Log
import androidx.compose.runtime.withFrameNanos
import app.update.AppVersion
import com.pelvora.fluent.VoiceApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URLEncoder

class AccountCheckInTask {

    suspend fun checkIn() {
        val stats = runCatching {
            val app = SessionManager.app as? VoiceApp
            if (app != null) {
                app.usageStats().usage.first()
            } else {
                null
            }
        }.getOrNull()
        val wordsTotal = stats?.words
        val durationTotal = stats?.durationMs
        val version = URLEncoder.encode(AppVersion.name(SessionManager.app), "UTF-8")
        // Totals are sent only when both exist and are non-negative; for example 1499 ms gives
        // secs=1 and 1500 ms gives secs=2.
        val path = if (wordsTotal != null && durationTotal != null && wordsTotal >= 0 && durationTotal >= 0) {
            // Milliseconds rounded to the nearest second.
            val secsTotal = (durationTotal + 500L) / 1_000L
            "/v1/me?platform=android&words=$wordsTotal&secs=$secsTotal&v=$version"
        } else {
            "/v1/me?platform=android&v=$version"
        }
        val checkInResult = runCatching {
            withContext(Dispatchers.IO) { Broker.request(path, "GET", null) }
        }
        checkInResult.exceptionOrNull()?.let { Log.w("Fluent", "account check-in failed: $it") }
        // A failed request has already been logged, so check-in ends here.
        val response = checkInResult.getOrNull() ?: return
        val status = response.first
        val body = response.second
        Log.i("Fluent", "account check-in: $status")
        // Statuses other than 401 and 200 are only logged.
        when (status) {
            401 -> SessionManager.clearSession()
            200 -> {
                val userJson = runCatching { JSONObject(body).getJSONObject("user") }.getOrNull()
                if (userJson != null) {
                    SessionManager.prefs.edit().putString("user", userJson.toString()).apply()
                    SessionManager.currentUser.value = SessionManager.parseUser(userJson)
                }
            }
        }
    }

    /**
     * Suspends once per frame until the scope is cancelled, so the caller's context needs a frame
     * clock.
     */
    suspend fun pollWhileActive(scope: CoroutineScope) {
        while (scope.isActive) {
            withFrameNanos { }
        }
    }
}
