/*
 * Checks that the application Robolectric builds from the manifest is a VoiceApp, and that after
 * its startup the notification manager holds both dictation channels, each looked up by its id.
 */
package com.pelvora.fluent

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoiceAppTest {
    @Test
    fun startsAsTheManifestsApplicationWithItsChannels() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        assertTrue(app is VoiceApp)
        val manager = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(manager.getNotificationChannel("dictation_service"))
        assertNotNull(manager.getNotificationChannel("dictation_alerts"))
    }
}
