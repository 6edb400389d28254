/*
 * Checks that the main view model stores accepting the terms and finishing onboarding through the
 * settings repository. It starts from cleared preferences and polls the loadedSettings flow until
 * the writes show up.
 */
package app.voice.state

import androidx.test.core.app.ApplicationProvider
import com.pelvora.fluent.VoiceApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<VoiceApp>()

    @Test
    fun acceptingTermsAndFinishingOnboardingAreStored() {
        // Clearing the stored preferences first keeps values left by earlier tests from satisfying
        // the assertions.
        runBlocking { app.settingsRepository().editPrefs { it.clear() } }
        val model = MainViewModel(app)
        model.acceptTerms()
        // Polls for up to 200 rounds of 10 ms, idling the main looper each round so the view model
        // can deliver what the store wrote on its own thread.
        model.completeOnboarding()
        // The view model's coroutines run on the main looper; the store writes on its own thread.
        repeat(200) {
            ShadowLooper.idleMainLooper()
            if (model.loadedSettings.value?.onboardingComplete == true) return@repeat
            Thread.sleep(10)
        }
        val settings = model.loadedSettings.value!!
        // Accepting the terms records the current terms version string.
        assertEquals("2026-09-24", settings.acceptedTermsVersion)
        assertTrue(settings.onboardingComplete)
    }
}
