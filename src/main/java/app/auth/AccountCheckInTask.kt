package app.auth

import android.util.Log
import app.data.MappedUsageFlow
import app.net.HttpRequestBlock
import app.ui.FrameCallbacks
import com.pelvora.fluent.VoiceApp
import org.json.JSONObject
import u8.v_2
import u8.x_2
import x8.i0_2
import java.net.URLEncoder
import kotlin.coroutines.coroutineContext

class AccountCheckInTask {

    suspend fun checkIn() {
        // Failures reading usage totals are swallowed; check-in continues without stats.
        val stats = runCatching {
            val app = SessionManager.app as? VoiceApp
            if (app != null) {
                val repository = app.repository()
                val usage = repository.database.usageDao.observeUsage()
                i0_2.i(MappedUsageFlow(usage, repository, 0))?.totals
            } else {
                null
            }
        }.getOrNull()
        val wordsTotal = stats?.words
        val durationTotal = stats?.durationMs
        val v = URLEncoder.encode("4.3.1", "UTF-8")
        // Stats are sent only when both totals exist and are non-negative.
        val path = if (wordsTotal != null && durationTotal != null && wordsTotal >= 0 && durationTotal >= 0) {
            // Milliseconds rounded to the nearest second.
            val secsTotal = (durationTotal + 500L) / 1_000L
            "/v1/me?platform=android&words=$wordsTotal&secs=$secsTotal&v=$v"
        } else {
            "/v1/me?platform=android&v=$v"
        }
        val checkInResult = runCatching {
            x_2.F(b9.d_2.h, HttpRequestBlock(path, "GET", null, null, 1))
        }
        checkInResult.exceptionOrNull()?.let { Log.w("Fluent", "account check-in failed: $it") }
        // A failed request or a null result ends check-in here.
        val checkInRes = checkInResult.getOrNull() as v7.i_2<*, *>? ?: return
        val status = (checkInRes.f as Number).toInt()
        val body = checkInRes.g as String?
        Log.i("Fluent", "account check-in: $status")
        when (status) {
            // A 401 clears the stored session; other non-200 statuses change nothing.
            401 -> SessionManager.clearSession()
            200 -> {
                val userJson = runCatching { JSONObject(body).getJSONObject("user") }.getOrNull()
                // A malformed body or one without "user" leaves the saved user untouched.
                if (userJson != null) {
                    SessionManager.prefs.edit().putString("user", userJson.toString()).apply()
                    SessionManager.currentUser.value = SessionManager.parseUser(userJson)
                }
            }
        }
    }

    suspend fun pollWhileActive(scope: v_2) {
        while (x_2.v(scope.l())) {
            v0.b_2.p(coroutineContext).s(FrameCallbacks(14))
        }
    }
}
