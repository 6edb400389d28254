package com.pelvora.fluent

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.auth.SessionManager
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.AccountServer
import stubs.UpdateServer

/**
 * The start command (./start [keyboard]): starts the app in Robolectric as Android starts it, saves a PNG
 * of the window under target/ and prints the texts on the screen. Surefire leaves it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRun {
    @Test
    fun start() {
        stubs.KeystoreProvider.install()
        when (System.getProperty("fluent.start", "app")) {
            "keyboard" -> StartKeyboard.run(this)
            "tour" -> StartTour.run(MainActivity::class.java)
            else -> startApp()
        }
    }

    private fun startApp() {
        println("started VoiceApp")
        startAccountAndUpdateServers(RuntimeEnvironment.getApplication())
        val activityClass = try {
            Class.forName("com.pelvora.fluent.MainActivity").asSubclass(Activity::class.java)
        } catch (e: ClassNotFoundException) {
            println("MainActivity does not compile yet: nothing more to start")
            return
        }
        val activity = Robolectric.buildActivity(activityClass).setup().get()
        println("started MainActivity")
        // The splash, part way through, then the screen it hands over to (the terms on a first start).
        settle(300)
        show(activity.window.decorView, "start-splash")
        settle(3000)
        show(activity.window.decorView, "start-app")
    }

    companion object {
        /** The account server and the update site stand-ins; the app's settings point at them. */
        fun startAccountAndUpdateServers(app: Context) {
            val account = AccountServer()
            SessionManager.prefs.edit().putString("server_url", account.url).commit()
            val updates = UpdateServer()
            updates.publish("4.3.2", 36, UpdateServer.buildApk(File("target/update-apk"), app.packageName, "4.3.2", 36))
            app.getSharedPreferences("updates", Context.MODE_PRIVATE).edit()
                .putString("manifest_url", updates.manifestUrl).commit()
            println("account server ${account.url}, update site ${updates.manifestUrl} (build 4.3.2, 36)")
        }

        /** Runs the main looper, and the clock, forward so that animations and posted work finish. */
        fun settle(ms: Long) {
            var left = ms
            while (left > 0) {
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
                // Coroutine delays (kotlinx's own timer thread) wait in real time.
                Thread.sleep(100)
                left -= 100
            }
        }

        /** Saves target/<name>.png of the view and prints the texts that it shows. */
        fun show(view: View, name: String) {
            if (view.width == 0) {
                view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.AT_MOST))
                view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            }
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/$name.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved ${file.path}")
            println("texts on the screen:")
            texts(view).forEach { println("  $it") }
        }

        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is ViewRootForTest -> semanticsTexts(view.semanticsOwner.unmergedRootSemanticsNode)
            view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        private fun semanticsTexts(node: SemanticsNode): List<String> {
            val own = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
            return own + node.children.flatMap { semanticsTexts(it) }
        }
    }
}
