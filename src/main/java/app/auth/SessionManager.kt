package app.auth

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import app.fluent.store.SecureKeyStore
import app.signin.GoogleSignInOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

/**
 * The whole sign-in concern in one place: the Google sign-in, the session token,
 * the saved user.
 *
 * One process-wide instance (this is an `object`) so the UI observes exactly
 * what the session knows.
 */
object SessionManager {

    lateinit var app: Context
        private set

    lateinit var prefs: SharedPreferences
        private set

    /**
     * The account token's encrypted store, kept apart from the plain prefs
     * (as an IV and a ciphertext).
     */
    lateinit var secure: SecureKeyStore
        private set

    /** In-memory copy of the session token; null while signed out. */
    var sessionToken: String? = null
        private set

    private var lastRefresh = 0L

    val _loggedIn = MutableStateFlow(false)
    val loggedInFlow: StateFlow<Boolean> = _loggedIn.asStateFlow()

    private val _currentUser = MutableStateFlow<User?>(null)
    val currentUserFlow: StateFlow<User?> = _currentUser.asStateFlow()

    private val _signingIn = MutableStateFlow(false)
    val signingInFlow: StateFlow<Boolean> = _signingIn.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessageFlow: StateFlow<String?> = _errorMessage.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // The names MainActivity, the keyboard and the check-in call these members by.
    val signedIn: StateFlow<Boolean> get() = loggedInFlow
    val currentUser: MutableStateFlow<User?> get() = _currentUser
    fun load(wrapper: ContextWrapper) = initialize(wrapper)
    fun refreshSessionIfStale() = refreshIfStale()
    fun refresh() = refreshIfStale()
    fun clearSession() = signOut()
    fun signIn(activity: Activity) = scope.launch { signInWithGoogle(activity) }
    fun parseUser(json: JSONObject) = json.toUser()

    /** The check-in: reports usage, signs out on 401, refreshes the saved user on 200. */
    private suspend fun refreshSession() = AccountCheckInTask().checkIn()

    @Synchronized
    fun initialize(wrapper: ContextWrapper) {
        // Repeated calls return early once the secure store exists. @Synchronized keeps two
        // threads from both building the stores.
        if (::secure.isInitialized) return

        val appContext = wrapper.applicationContext
        app = appContext
        secure = SecureKeyStore(appContext)
        prefs = app.getSharedPreferences("account", Context.MODE_PRIVATE)

        sessionToken = secure.loadSessionToken()
        // Signed-in state comes only from the token. A saved user that fails to parse leaves the
        // user null while still signed in.
        _loggedIn.value = sessionToken != null
        if (sessionToken != null) {
            _currentUser.value = prefs.getString("user", null)?.let { saved ->
                runCatching { JSONObject(saved).toUser() }.getOrNull()
            }
        }
    }

    fun signOut() {
        sessionToken = null
        // This removes the token's IV and ciphertext entries directly. commit() writes
        // synchronously, so the disk is cleared before the flows report signed out.
        secure.prefs.edit().remove("session_iv").remove("session_ct").commit()
        prefs.edit().remove("user").commit()
        _currentUser.value = null
        _errorMessage.value = null
        _loggedIn.value = false
    }

    /** Refreshes the session in the background when the last refresh is over six hours old. */
    fun refreshIfStale() {
        // 21_600_000 ms is 6 × 60 × 60 × 1000, six hours. Because lastRefresh starts at 0, the
        // first call after start-up refreshes whenever a token is present.
        if (sessionToken != null && System.currentTimeMillis() - lastRefresh > 21_600_000L && sessionToken != null) {
            // The timestamp is set before launching, so further calls within the window launch
            // nothing while the refresh runs.
            lastRefresh = System.currentTimeMillis()
            scope.launch { refreshSession() }
        }
    }

    /** Drive Credential Manager → POST the id token to Fluent → save the token. */
    suspend fun signInWithGoogle(activity: Activity) {
        // A second call while one is running returns at once and leaves the current error message
        // in place.
        if (_signingIn.value) return
        _signingIn.value = true
        _errorMessage.value = null
        try {
            val option = GoogleSignInOption()
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .build()

            val credential = CredentialManager.create(activity)
                .getCredential(activity, request)
                .credential
            // Only a Google ID token credential is accepted. Any other type shows an error, and
            // the finally block still clears the signing-in flag.
            if (credential !is CustomCredential
                || credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                _errorMessage.value = "Google didn't sign you in. Try again."
                return
            }
            val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken

            val body = JSONObject()
                .put("id_token", idToken)
                .put("platform", "android")
            val result = withContext(Dispatchers.IO) {
                Broker.request("/v1/auth/google", "POST", body)
            }
            // sign in failed
            if (result.first != 200) {
                Log.w("Fluent", "sign-in refused: ${result.first}")
                _errorMessage.value = "Fluent couldn't verify that Google account. Try again."
                return
            }
            // If "session" or "user" is missing, a JSONException is thrown and the general catch
            // reports it.
            val json = JSONObject(result.second)
            val token = json.getString("session")
            // Encrypted storage, not the plain prefs.
            secure.saveSessionToken(token)
            sessionToken = token
            prefs.edit().putString("user", json.getJSONObject("user").toString()).commit()
            _currentUser.value = json.getJSONObject("user").toUser()
            _loggedIn.value = true

            if (sessionToken != null) {
                // Marking the refresh time now stops refreshIfStale from firing again for six
                // hours.
                lastRefresh = System.currentTimeMillis()
                scope.launch { refreshSession() }
            }
        } catch (_: GetCredentialCancellationException) {
            // Cancelled by the user; nothing to report.
        } catch (_: NoCredentialException) {
            _errorMessage.value = "Add a Google account to this phone, then try again."
        } catch (_: IOException) {
            _errorMessage.value = "Couldn't reach Fluent. Check your internet connection and try again."
        } catch (e: CancellationException) {
            // A cancelled caller stops here; the finally block still clears the signing-in flag.
            throw e
        } catch (e: Exception) {
            Log.w("Fluent", "sign-in failed", e)
            val msg = e.message.orEmpty()
            // A network fault is guessed from the exception class name containing "Interrupted" or
            // a message mentioning "network".
            val offline = e::class.java.simpleName.contains("Interrupted")
                    || msg.contains("network", ignoreCase = true)
            _errorMessage.value = if (offline)
                "Couldn't reach Google. Check your internet connection and try again."
            else "Sign-in didn't finish. Try again."
        } finally {
            // This runs on every exit, including the early returns and cancellation.
            _signingIn.value = false
        }
    }

    /** Reads the user object the server sends; an empty name counts as none. */
    private fun JSONObject.toUser() = User(
        email = getString("email"),
        name = optString("name").ifEmpty { null }
    )
}
