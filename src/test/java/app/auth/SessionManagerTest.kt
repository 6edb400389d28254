package app.auth

import android.app.Activity
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pelvora.fluent.VoiceApp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AccountServer
import stubs.GoogleSignInStandIn
import stubs.KeystoreProvider

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {
    private val app = ApplicationProvider.getApplicationContext<VoiceApp>()
    private val server = AccountServer()
    private val email = GoogleSignInStandIn.email

    @Before
    fun setUp() {
        KeystoreProvider.install()
        GoogleSignInStandIn.cancel = false
        restart()
        SessionManager.prefs.edit().putString("server_url", server.url).commit()
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun signsInThroughGoogleAndTheAccountServer() {
        runBlocking { app.usageStats().recordUsage("one two three", 2_400, System.currentTimeMillis()) }
        signIn()
        assertTrue(SessionManager.loggedInFlow.value)
        assertEquals(User(email, "Test User"), SessionManager.currentUserFlow.value)
        assertEquals(SessionManager.sessionToken, SessionManager.secure.loadSessionToken())
        assertFalse(SessionManager.signingInFlow.value)
        // The check-in right after sign-in reports the usage totals.
        awaitMain { server.checkIns[email] != null }
        assertEquals(mapOf("platform" to "android", "words" to "3", "secs" to "2", "v" to "4.3.1"), server.checkIns[email])
    }

    @Test
    fun restoresTheSessionAfterARestartAndRefreshesAtMostEverySixHours() {
        signIn()
        val token = SessionManager.sessionToken
        awaitMain { server.checkIns[email] != null }
        restart()
        assertTrue(SessionManager.signedIn.value)
        assertEquals(token, SessionManager.sessionToken)
        assertEquals(User(email, "Test User"), SessionManager.currentUserFlow.value)
        // The first refresh after start checks in and saves the user it answers; the next one waits.
        server.checkIns.clear()
        SessionManager.currentUser.value = null
        SessionManager.refreshSessionIfStale()
        awaitMain { SessionManager.currentUserFlow.value != null }
        assertEquals(User(email, "Test User"), SessionManager.currentUserFlow.value)
        server.checkIns.clear()
        SessionManager.refresh()
        awaitMain(1_000) { server.checkIns.isNotEmpty() }
        assertTrue(server.checkIns.isEmpty())
    }

    @Test
    fun aRevokedSessionSignsOutAtTheNextCheckIn() {
        signIn()
        awaitMain { server.checkIns[email] != null }
        server.revoke(email)
        restart()
        SessionManager.refreshSessionIfStale()
        awaitMain { !SessionManager.loggedInFlow.value }
        assertFalse(SessionManager.loggedInFlow.value)
        assertNull(SessionManager.secure.loadSessionToken())
        assertNull(SessionManager.prefs.getString("user", null))
    }

    @Test
    fun signOutClearsTokenUserAndFlows() {
        signIn()
        SessionManager.signOut()
        assertFalse(SessionManager.loggedInFlow.value)
        assertNull(SessionManager.currentUserFlow.value)
        assertNull(SessionManager.secure.loadSessionToken())
        restart()
        assertFalse(SessionManager.loggedInFlow.value)
    }

    @Test
    fun failedSignInsGiveTheirMessagesAndStaySignedOut() {
        GoogleSignInStandIn.cancel = true
        assertNull(signIn())
        GoogleSignInStandIn.cancel = false
        GoogleSignInStandIn.email = null
        try {
            assertEquals("Add a Google account to this phone, then try again.", signIn())
        } finally {
            GoogleSignInStandIn.email = email
        }
        SessionManager.prefs.edit().putString("server_url", server.url + "/gone").commit()
        assertEquals("Fluent couldn't verify that Google account. Try again.", signIn())
        server.close()
        SessionManager.prefs.edit().putString("server_url", server.url).commit()
        assertEquals("Couldn't reach Fluent. Check your internet connection and try again.", signIn())
        assertFalse(SessionManager.loggedInFlow.value)
    }

    /** Signs in through the sign-in button's path; returns the error message shown. */
    private fun signIn(): String? {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        runBlocking { SessionManager.signInWithGoogle(activity) }
        return SessionManager.errorMessageFlow.value
    }

    /** A new process: SessionManager as VoiceApp.onCreate starts it. */
    private fun restart() {
        for (name in listOf("secure", "sessionToken")) {
            SessionManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        SessionManager::class.java.getDeclaredField("lastRefresh").apply { isAccessible = true }.setLong(null, 0L)
        SessionManager._loggedIn.value = false
        SessionManager.currentUser.value = null
        SessionManager.initialize(app)
    }

    private fun awaitMain(ms: Long = 5_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
