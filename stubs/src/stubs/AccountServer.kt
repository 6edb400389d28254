/*
 * Stand-in for Fluent's account server (Broker.BASE_URL, https://api.voicenotes.example), on localhost.
 * POST /v1/auth/google takes {"id_token", "platform"}, reads the Google ID token's claims and answers
 * {"session", "user": {"email", "name"}}, remembering the user under the new session; GET /v1/me with
 * "Authorization: Bearer <session>" answers that user and the usage totals the query reported (words,
 * secs, v); an unknown or revoked session gets 401. revoke(email) ends all of a user's sessions.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class AccountServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val sessions = ConcurrentHashMap<String, JSONObject>()

    /** Each user's last check-in query (words, secs, v), by email. */
    val checkIns = ConcurrentHashMap<String, Map<String, String>>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/auth/google") { ex -> ex.answer(signIn(ex)) }
        server.createContext("/v1/me") { ex -> ex.answer(me(ex)) }
        server.start()
    }

    fun revoke(email: String) {
        sessions.values.removeIf { it.getString("email") == email }
    }

    override fun close() = server.stop(0)

    private fun signIn(ex: HttpExchange): Pair<Int, JSONObject> {
        if (ex.requestMethod != "POST") return 405 to JSONObject().put("error", "POST only")
        val claims = runCatching {
            val token = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)).getString("id_token")
            JSONObject(String(Base64.getUrlDecoder().decode(token.split(".")[1])))
        }.getOrNull()
        val email = claims?.optString("email").orEmpty()
        if (claims == null || email.isEmpty()) return 401 to JSONObject().put("error", "invalid id token")
        val user = JSONObject().put("email", email).put("name", claims.optString("name"))
        val session = UUID.randomUUID().toString()
        sessions[session] = user
        return 200 to JSONObject().put("session", session).put("user", user)
    }

    private fun me(ex: HttpExchange): Pair<Int, JSONObject> {
        val session = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val user = session?.let { sessions[it] } ?: return 401 to JSONObject().put("error", "not signed in")
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        checkIns[user.getString("email")] = query
        val usage = JSONObject().put("words", query["words"]?.toLong() ?: 0).put("secs", query["secs"]?.toLong() ?: 0)
        return 200 to JSONObject().put("user", user).put("usage", usage)
    }

    private fun HttpExchange.answer(result: Pair<Int, JSONObject>) {
        val body = result.second.toString().toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(result.first, body.size.toLong())
        responseBody.use { it.write(body) }
    }
}
