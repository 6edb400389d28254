/*
 * Dispatches on label to one of several jobs for the target passed in, returning that job's result
 * or Unit. The jobs show a dialog, refresh a view model, build and cache a shared SpellCorrector
 * from a bundled word list, open a text classification session, run a deferred load, and probe an
 * API key with an HTTP request whose outcome becomes OkText or Err. Any other label invokes the
 * target as a function.
 */
package app.ui

import android.view.textclassifier.TextClassificationContext
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextClassifier

import androidx.lifecycle.c1_2

import com.pelvora.fluent.MainActivity
import com.pelvora.fluent.keyboard.FluentKeyboardService

import java.net.UnknownHostException

import kotlin.math.min

import app.correction.UnknownException
import app.emoji.search.SpellCorrector
import app.errors.InvalidAuthErrorState
import app.errors.NetworkUnavailable
import app.http.call.HttpCall
import app.http.connect.HeadersBuilder
import app.http.connect.HttpClient
import app.http.request.HttpRequest
import app.http.util.HeaderChecks
import app.speech.Err
import app.speech.OkText
import app.tasks.DeferredLoader
import app.text.TextClassifierSource
import app.transcription.TextKeySource

class BackgroundTask(private val target:Any?, private val label:Int): Function0<Any?> {
    override fun invoke(): Any? {
        when(label){
            0 -> run {
                (target as DialogHost).show()
            }
            1 -> run {
                (target as MainActivity).viewModel.refresh()
            }
            2 -> run {
                val appCtx = (target as FluentKeyboardService).applicationContext
                // The instance is checked once without the lock and again inside it, so concurrent
                // first callers build the corrector only once and later callers skip the lock.
                SpellCorrector.instance?.let { return it }
                synchronized(SpellCorrector.Companion) {
                    SpellCorrector.instance?.let { return it }
                    val freq = HashMap<String, Int>(120000)
                    appCtx.assets.open("keyboard/en_words.txt")
                        .bufferedReader(Charsets.UTF_8)
                        .useLines { seq ->
                            for (line in seq) {
                                // Each line is a word, a space and a frequency. Lines starting
                                // with '#' are skipped, as are lines with no space or a leading
                                // space. An unparseable frequency becomes 1, and a repeated word
                                // keeps its last value; for example, 'hello 87' stores 87 and
                                // 'hello x' stores 1.
                                if (line.startsWith("#")) continue
                                val sp = line.indexOf(' ')
                                if (sp <= 0) continue
                                val word = line.substring(0, sp)
                                val f = line.substring(sp + 1).trim().toIntOrNull() ?: 1
                                freq[word] = f
                            }
                        }
                    // Boost the core words' frequencies, capped at 255.
                    for (w in SpellCorrector.coreWords) {
                        // A core word missing from the list starts at 120 and ends at 165, while
                        // one already at 230 is held to 255.
                        val cur = freq[w] ?: 120
                        freq[w] = min(255, cur + 45)
                    }
                    val vocab = freq.keys.toTypedArray()
                    // The vocabulary array is sorted into natural String order before it is handed
                    // to the corrector.
                    if (vocab.size > 1) vocab.sort()
                    val built = SpellCorrector(freq, vocab)
                    SpellCorrector.instance = built
                    return built
                }
            }
            3 -> run {
                val source = target as TextClassifierSource
                val context = source.context
                val widgetKind = source.widgetKind
                val textClassificationManager = context.getSystemService(TextClassificationManager::class.java)
                // Ordinal 0 selects the edit-text widget type and 1 the text-view type; any other
                // ordinal throws before a session is created.
                val widgetType = when (widgetKind.ordinal) {
                    0 -> TextClassifier.WIDGET_TYPE_EDITTEXT
                    1 -> TextClassifier.WIDGET_TYPE_TEXTVIEW
                    else -> throw UnknownException()
                }
                val session = textClassificationManager.createTextClassificationSession(
                    TextClassificationContext.Builder(context.packageName, widgetType).build(),
                )
                // The new session is kept on the source as well as returned.
                source.session = session
                return session
            }
            4 -> run {
                return (target as DeferredLoader).load()
            }
            5 -> run {
                val key = target as TextKeySource
                val apiKey = key.apiKey as String
                val apiUrl = "https://generativelanguage.googleapis.com/v1beta/models/gemini-3.5-transcribe"
                val request = c1_2(1)
                request.o(apiUrl)
                val headers = request.h as HeadersBuilder
                // The header name and the key are checked before the header is added.
                HeaderChecks.checkName("x-goog-api-key")
                HeaderChecks.checkValue(apiKey, "x-goog-api-key")
                HeaderChecks.addHeader(headers, "x-goog-api-key", apiKey)
                request.l("GET", null)
                val httpRequest = HttpRequest(request)
                try {
                    val outerJob = key.client as HttpClient
                    val httpResponse = HttpCall(outerJob, httpRequest, false).execute()
                    httpResponse.use { response ->
                        val body = response.body?.string() ?: ""
                        return if (response.isSuccessful) {
                            OkText("gemini-3.5-transcribe")
                        } else {
                            Err(TextKeySource.errorFor(key, response.code, body))
                        }
                    }
                } catch (e: UnknownHostException) {
                    // An unresolved host maps to NetworkUnavailable. Any other throwable,
                    // including one from the client cast or from errorFor, becomes
                    // InvalidAuthErrorState with its message or a fixed fallback text.
                    return Err(NetworkUnavailable)
                } catch (e: Throwable) {
                    return Err(InvalidAuthErrorState(e.message ?: "test failed"))
                }
            }
            else -> run {
                (target as Function0<*>).invoke()
            }
        }
        // Labels 0 and 1 and the default branch reach here, so their results, including whatever
        // the target function returns, are dropped in favour of Unit.
        return Unit
    }
}
