/*
 * A single class whose integer kind selects its role: forwarding menu callbacks, sending a
 * restore-credential request over a Binder, delivering activity results to fragments, placing
 * popups from packed coordinates, applying draw-context transforms, or handling a live
 * transcription WebSocket. Most methods cast target to the type their role expects, so calling a
 * method on an instance built for another role throws ClassCastException. The WebSocket handlers
 * share one LiveSession. onOpen sends setup, and onMessage completes setupReady and builds up the
 * transcript. Error, close, failure and turn-complete paths each complete transcriptResult with a
 * snapshot read under the transcript lock. Several constructors create their own target instead of
 * receiving one.
 */
package app.live

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Parcel
import android.os.SystemClock
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.autofill.AutofillManager
import android.widget.Magnifier

import app.layout.c2_2
import app.layout.j0_2

import app.ui.d0_2

import j.n_2
import j.s_2

import java.net.ConnectException
import java.net.UnknownHostException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import k.l0_2

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.putJsonObject

import app.correction.AuthFailure
import app.correction.GenericFailure
import app.correction.NetworkFailure
import app.correction.QuotaFailure
import app.correction.ServerFailure

import o1.q_2

import o4.w_2
import o4.z_2

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.internal.ws.RealWebSocket

import app.speech.LiveSession

import app.animation.p_2
import app.animation.x_2

import s0.s0_2

// Shared implementation; [kind] selects which role an instance plays and [target] holds the object it works on.
class LiveDispatcher : f6.i_2, l0_2, n_2, k.l_2, e.b_2, p_2, q_2, d0_2 {
    /**
     * Role selector read by get and toString; constructors that build their own target fix it (11,
     * 13, 18, 19, 22), and the single-Int constructor picks the target from it.
     */
    val kind: Int
    /**
     * Left null by the (kind, flag) constructor; every cast of it assumes the constructor matched
     * the method's role.
     */
    var target: Any?

    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    /**
     * When the closing menu is an s_2, menu.v.j().c(false) runs first; the close is then forwarded
     * to the presenter's callback j, and skipped if that is null.
     */
    override fun a(menu: j.i_2?, allMenusAreClosing: Boolean) {
        if (menu is s_2) {
            menu.v.j().c(false)
        }
        val callback: n_2? = (target as k.i_2).j
        callback?.a(menu, allMenusAreClosing)
    }

    /**
     * Builds the Parcel in AIDL order: interface token, a 1 marking a non-null parcelable, the
     * request, then the callback binder. transact runs synchronously with flags 0, and
     * readException rethrows any exception the remote side reported. The finally block recycles
     * both parcels even when transact throws.
     */
    override fun accept(client: Any?, source: Any?) {
        val request = target as b6.c_2
        val taskSource = source as e7.f_2
        val callback = c6.e_2(taskSource)
        val service = (client as c6.g_2).o() as c6.a_2
        val data = Parcel.obtain()
        data.writeInterfaceToken("com.google.android.gms.auth.blockstore.restorecredential.internal.IRestoreCredentialService")
        data.writeInt(1)
        request.writeToParcel(data, 0)
        data.writeStrongBinder(callback)
        val reply = Parcel.obtain()
        try {
            service.c.transact(2, data, reply, 0)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Pending launches are matched in order: pollFirst takes the oldest record from C. If the
     * queue is empty, the result is logged and dropped. If no fragment matches the stored who, the
     * result is also dropped, without calling r.
     */
    override fun b(result: Any?) {
        val activityResult = result as e.a_2
        val fragmentManager = target as z_2
        val launched = fragmentManager.C.pollFirst() as w_2?
        if (launched == null) {
            Log.w("FragmentManager", "No Activities were started for result for $this")
            return
        }
        val who = launched.f
        val requestCode = launched.g
        val fragment = fragmentManager.c.i(who)
        if (fragment == null) {
            Log.w("FragmentManager", "Activity result delivered for unknown Fragment $who")
            return
        }
        fragment.r(requestCode, activityResult.f, activityResult.g)
    }

    /**
     * Cancels only the messages posted with this menu as token, such as the delayed runnable that
     * f schedules.
     */
    override fun c(menu: j.i_2?, item: MenuItem?) {
        (target as j.f_2).k.removeCallbacksAndMessages(menu)
    }

    override fun d(): Long {
        return (target as s0_2).b
    }

    /**
     * Returns false for the presenter's own root menu h without asking the callback; any other
     * menu defers to callback j, or yields false when there is none.
     */
    override fun e(menu: j.i_2?): Boolean {
        val presenter = target as k.i_2
        if (menu === presenter.h) {
            return false
        }
        val callback: n_2? = presenter.j
        if (callback != null) {
            return callback.e(menu)
        }
        return false
    }

    /**
     * Clears every pending message on the handler, then finds the menu's entry in m by identity
     * and returns if it is absent. Otherwise it posts a j.d_2 holding the following entry, 200 ms
     * later on the uptime clock, with the menu as token so c can cancel it. Example: with three
     * entries and a match at index 1, next is infos[2]; a match at index 2 gives null.
     */
    override fun f(menu: j.i_2?, item: j.j_2?) {
        val popup = target as j.f_2
        val handler: Handler = popup.k
        handler.removeCallbacksAndMessages(null)
        val infos = popup.m
        val size = infos.size
        var index = 0
        while (true) {
            if (index >= size) {
                index = -1
                break
            }
            if (menu === (infos[index] as j.e_2).b) {
                break
            }
            index++
        }
        if (index == -1) {
            return
        }
        index++
        val next = if (index < infos.size) infos[index] as j.e_2 else null
        handler.postAtTime(j.d_2(this, next, item, menu), menu, SystemClock.uptimeMillis() + 200L)
    }

    /**
     * Each Long packs two Ints, x in the high 32 bits and y in the low 32. The target function's
     * offset is added to the anchor corner. Example: anchor (100, 50) and offset (10, 20) feed 110
     * and 70 into t5.f_2.i. Only x passes the layout direction; y always passes true.
     */
    override fun g(anchorBounds: c3.k_2, windowSize: Long, layoutDirection: c3.m_2, popupContentSize: Long): Long {
        val offset = ((target as Function0<*>).invoke() as c3.j_2).a
        val x = t5.f_2.i(
            anchorBounds.a + (offset shr 32).toInt(),
            (popupContentSize shr 32).toInt(),
            (windowSize shr 32).toInt(),
            layoutDirection == c3.m_2.Ltr
        )
        val y = t5.f_2.i(
            anchorBounds.b + (offset and 0xffffffffL).toInt(),
            (popupContentSize and 0xffffffffL).toInt(),
            (windowSize and 0xffffffffL).toInt(),
            true
        )
        // Masking y stops a negative y from sign-extending over the high half that holds x.
        return (y.toLong() and 0xffffffffL) or (x.toLong() shl 32)
    }

    /**
     * Only kind 22 uses index, reading the array from the spring constructor; every other kind
     * returns target itself whatever the index.
     */
    override fun get(index: Int): q.w_2 {
        return when (kind) {
            22 -> (target as Array<x_2>)[index]
            else -> target as q.w_2
        }
    }

    /**
     * The attachment check on node.I() runs before the insert into the c2_2 that the single-Int
     * constructor creates for its default kinds.
     */
    fun add(node: j0_2) {
        if (!node.I()) {
            c2.a_2.b("DepthSortedSet.add called on an unattached node")
        }
        (target as c2_2).add(node)
    }

    /**
     * Packs width into the high 32 bits and height into the low 32; height is masked so a sign bit
     * cannot spill into width.
     */
    fun magnifierSize(): Long {
        val magnifier = target as Magnifier
        return (magnifier.width.toLong() shl 32) or (magnifier.height.toLong() and 0xffffffffL)
    }

    /**
     * Text that is not a JSON object is ignored, because runCatching turns the parse failure into
     * null. setupComplete is handled first; error and serverContent are then exclusive, and an
     * error wins when both are present.
     */
    fun onMessage(text: String) {
        val session = target as LiveSession
        val message = runCatching {
            val json = session.json
            json.parseToJsonElement(text).jsonObject
        }.getOrNull()
        if (message != null) {
            if (message["setupComplete"] != null) {
                if (!session.setupReady.isCompleted) {
                    session.setupReady.complete(Unit)
                }
            }
            val error = message["error"]
            var code = 0
            if (error != null) {
                val details = runCatching { error.jsonObject }.getOrNull()
                if (details != null) {
                    // code stays 0 when the error has no code or it is not numeric.
                    val parsedCode = details["code"]?.let { it.jsonPrimitive.content.toIntOrNull() }
                    if (parsedCode != null) {
                        code = parsedCode
                    }
                }
                var errorMessage: String? = null
                if (details != null) {
                    errorMessage = details["message"]?.let { it.jsonPrimitive.content }
                }
                val reason = errorMessage ?: ""
                // Quota is tested before the status: 429, or any message containing "quota" in any
                // case, gives QuotaFailure. Example: code 500 with "Quota exceeded" is a
                // QuotaFailure. 400, 401 and 403 give AuthFailure, and everything else gives
                // ServerFailure with the reason and code.
                session.failure = if (code != 429 && !reason.contains("quota", ignoreCase = true)) {
                    if (code != 400 && code != 401 && code != 403) ServerFailure(reason, code) else AuthFailure
                } else {
                    QuotaFailure
                }
                // An error before setup fails setupReady with the server's message; the transcript
                // gathered so far still completes the result.
                if (!session.setupReady.isCompleted) {
                    session.setupReady.completeExceptionally(IllegalStateException(reason))
                }
                if (!session.transcriptResult.isCompleted) {
                    val result = session.transcriptResult
                    val snapshot = synchronized(session.transcript) {
                        session.transcript.toString()
                    }
                    result.complete(snapshot)
                }
            } else {
                val serverContent = runCatching { message["serverContent"]?.jsonObject }.getOrNull()
                if (serverContent != null) {
                    // Interim text goes to onPartialTranscript only when non-empty and is never
                    // appended to the transcript.
                    val interim = serverContent["interimInputTranscription"]
                    if (interim != null) {
                        val partial = runCatching {
                            interim.jsonObject["text"]?.let { it.jsonPrimitive.content }
                        }.getOrNull()
                        if (partial != null) {
                            val nonEmpty = partial.takeIf { it.isNotEmpty() }
                            if (nonEmpty != null) {
                                session.onPartialTranscript(nonEmpty)
                            }
                        }
                    }
                    val input = serverContent["inputTranscription"]
                    if (input != null) {
                        val finalText = runCatching {
                            input.jsonObject["text"]?.let { it.jsonPrimitive.content }
                        }.getOrNull()
                        if (finalText != null) {
                            val chunk = finalText.takeIf { it.isNotEmpty() }
                            if (chunk != null) {
                                // Appends under the transcript lock, the same lock the snapshot
                                // paths take. The space test looks at the stored text, and the
                                // chunk is trimmed afterwards. Example: "hello" plus " world "
                                // gives "hello world".
                                synchronized(session.transcript) {
                                    // Separate consecutive chunks with a single space
                                    if (session.transcript.length > 0 && !session.transcript.endsWith(" ")) {
                                        session.transcript.append(' ')
                                    }
                                    session.transcript.append(chunk.trim())
                                }
                            }
                        }
                    }
                    // generationComplete counts at either level. turnCompleted is set only here,
                    // so results completed by error, close or failure leave it unset.
                    val generationComplete =
                        message.containsKey("generationComplete") || serverContent["generationComplete"] != null
                    val turnComplete = serverContent["turnComplete"] != null
                    if ((generationComplete || turnComplete) && !session.transcriptResult.isCompleted) {
                        session.turnCompleted = true
                        val result = session.transcriptResult
                        val snapshot = synchronized(session.transcript) {
                            session.transcript.toString()
                        }
                        result.complete(snapshot)
                    }
                }
            }
        }
    }

    /**
     * Reads the packed float size from k(), then shrinks width by left plus right and height by
     * top plus bottom. Example: 100×80 with insets 10, 5, 10, 5 becomes 80×70. The non-negative
     * check runs before w stores the size; translating by (left, top) then moves the origin to the
     * inset corner.
     */
    fun inset(left: Float, top: Float, right: Float, bottom: Float) {
        val drawContext = target as t5.m_2
        val canvas = drawContext.f()
        val width = Float.fromBits((drawContext.k() shr 32).toInt()) - (right + left)
        val height = Float.fromBits((drawContext.k() and 0xffffffffL).toInt()) - (bottom + top)
        val packedSize = (width.toRawBits().toLong() shl 32) or (height.toRawBits().toLong() and 0xffffffffL)
        if (!(Float.fromBits((packedSize shr 32).toInt()) >= 0.0f &&
                Float.fromBits((packedSize and 0xffffffffL).toInt()) >= 0.0f)
        ) {
            o1.w_2.a("Width and height must be greater than or equal to zero")
        }
        drawContext.w(packedSize)
        canvas.i(left, top)
    }

    fun refreshFragments() {
        (target as o4.o_2).q.M()
    }

    fun notifyViewVisibilityChanged(view: View, virtualId: Int, isVisible: Boolean) {
        (target as AutofillManager).notifyViewVisibilityChanged(view, virtualId, isVisible)
    }

    /**
     * A close before setup keeps any failure onMessage already recorded, otherwise sets
     * GenericFailure, and fails setupReady with the close code. A close after setup leaves failure
     * unchanged.
     */
    fun onClosed(webSocket: RealWebSocket, code: Int, reason: String) {
        val session = target as LiveSession
        if (!session.setupReady.isCompleted) {
            val failure = session.failure
            session.failure = failure ?: GenericFailure
            session.setupReady.completeExceptionally(IllegalStateException("closed before setup: $code"))
        }
        if (!session.transcriptResult.isCompleted) {
            val result = session.transcriptResult
            val snapshot = synchronized(session.transcript) {
                session.transcript.toString()
            }
            result.complete(snapshot)
        }
    }

    /**
     * Overwrites any earlier failure. A handshake status is checked first; the exception type
     * matters only when the status matches none of the cases. Example: 503 gives ServerFailure, no
     * response with UnknownHostException gives NetworkFailure, and 404 with any other exception
     * gives GenericFailure.
     */
    fun onFailure(webSocket: RealWebSocket, error: Exception, response: Response?) {
        val code: Int? = response?.code
        val session = target as LiveSession
        session.failure = if (code == 400 || code == 401 || code == 403) {
            AuthFailure
        } else if (code == 429) {
            QuotaFailure
        } else if (code != null && code >= 500) {
            ServerFailure(error.message ?: "", code)
        } else if (error is UnknownHostException || error is ConnectException) {
            NetworkFailure
        } else {
            GenericFailure
        }
        Log.w("Fluent", "Live socket failure code=$code", error)
        if (!session.setupReady.isCompleted) {
            session.setupReady.completeExceptionally(error)
        }
        if (!session.transcriptResult.isCompleted) {
            val result = session.transcriptResult
            val snapshot = synchronized(session.transcript) {
                session.transcript.toString()
            }
            result.complete(snapshot)
        }
    }

    /**
     * Sends {"setup": {...}} filled by writeSetup. runCatching swallows encoding or send errors,
     * so setupReady then resolves only through a server reply, a close or a failure.
     */
    fun onOpen(webSocket: WebSocket, response: Response) {
        val session = target as LiveSession
        runCatching {
            val json = session.json
            val payload = json.encodeToString(
                JsonObject.serializer(),
                buildJsonObject {
                    putJsonObject("setup") { session.writeSetup(this) }
                }
            )
            webSocket.send(payload)
        }
    }

    /**
     * The same attachment check runs as in add; the result is whatever the c2_2 remove reports.
     */
    fun remove(node: j0_2): Boolean {
        if (!node.I()) {
            c2.a_2.b("DepthSortedSet.remove called on an unattached node")
        }
        return (target as c2_2).remove(node)
    }

    /**
     * The pivot is packed float bits, x high and y low. canvas.d runs between a move to the pivot
     * and the inverse move, using the same call as translate, so its effect is centred on the
     * pivot instead of the origin.
     */
    fun scale(scaleX: Float, scaleY: Float, pivot: Long) {
        val canvas = (target as t5.m_2).f()
        val pivotXBits = (pivot shr 32).toInt()
        val pivotX = Float.fromBits(pivotXBits)
        val pivotYBits = (pivot and 0xffffffffL).toInt()
        canvas.i(pivotX, Float.fromBits(pivotYBits))
        canvas.d(scaleX, scaleY)
        canvas.i(-Float.fromBits(pivotXBits), -Float.fromBits(pivotYBits))
    }

    fun translate(left: Float, top: Float) {
        (target as t5.m_2).f().i(left, top)
    }

    /**
     * Kind 4 shows the contents of its c2_2; other kinds use the default Object string.
     */
    override fun toString(): String {
        return when (kind) {
            4 -> (target as c2_2).toString()
            else -> super.toString()
        }
    }

    /**
     * The flag is ignored and target stays null.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
        this.target = null
    }

    constructor(initial: Boolean) {
        kind = 11
        target = AtomicBoolean(initial)
    }

    /**
     * Kind 5 gets a counter starting at 0 and kind 21 an insertion-ordered set. Any other kind
     * gets the c2_2 that add, remove and kind-4 toString cast to.
     */
    constructor(kind: Int) {
        this.kind = kind
        target = when (kind) {
            5 -> AtomicInteger(0)
            21 -> LinkedHashSet<Any?>()
            else -> c2_2(f2.g_2.a)
        }
    }

    /**
     * Builds l9.g_2 from the five ints, two flags and linked on the shared task runner o9.d_2.l,
     * then wraps it in p9.s_2 with the same runner, TimeUnit.MINUTES and p9.e_2.a.
     */
    constructor(
        firstValue: Int,
        secondValue: Int,
        thirdValue: Int,
        fourthValue: Int,
        fifthValue: Int,
        firstFlag: Boolean,
        secondFlag: Boolean,
        linked: LiveDispatcher
    ) {
        kind = 13
        val unit = TimeUnit.MINUTES
        val taskRunner = o9.d_2.l
        val settings = l9.g_2(
            taskRunner,
            firstValue,
            secondValue,
            thirdValue,
            fourthValue,
            fifthValue,
            firstFlag,
            secondFlag,
            linked
        )
        val strategy = p9.e_2.a
        target = p9.s_2(taskRunner, unit, strategy, settings)
    }

    /**
     * Creates eight controllers in a fixed order: four share trackers.d, and the last wraps the
     * ConnectivityManager from the context's "connectivity" service.
     */
    constructor(trackers: r5.k_2) {
        kind = 19
        val firstController = q5.c_2(trackers.b, 0)
        val secondController = q5.c_2(trackers.c)
        val thirdController = q5.c_2(trackers.e, 4)
        val sharedTracker = trackers.d
        val fourthController = q5.c_2(sharedTracker, 2)
        val fifthController = q5.c_2(sharedTracker, 3)
        val sharedTrackerController = q5.f_2(sharedTracker)
        val otherSharedTrackerController = q5.e_2(sharedTracker)
        val context: Context = trackers.a
        val connectivity = context.getSystemService("connectivity") as ConnectivityManager
        target = arrayListOf<q5.d_2>(
            firstController,
            secondController,
            thirdController,
            fourthController,
            fifthController,
            sharedTrackerController,
            otherSharedTrackerController,
            p5.e_2(connectivity)
        )
    }

    /**
     * Keeps no core threads and has no thread cap. SynchronousQueue holds no tasks, so a submit
     * with no idle thread starts a new one; idle threads end after 60 seconds.
     */
    constructor(threadFactory: m9.d_2) {
        kind = 18
        target = ThreadPoolExecutor(
            0,
            Int.MAX_VALUE,
            60L,
            TimeUnit.SECONDS,
            SynchronousQueue<Runnable>(),
            threadFactory
        )
    }

    /**
     * Creates one x_2 per threshold index, up to thresholds.b(), with the same damping ratio and
     * stiffness in each; get reads this array for kind 22.
     */
    constructor(dampingRatio: Float, stiffness: Float, thresholds: q.o_2) {
        kind = 22
        val count = thresholds.b()
        target = Array(count) { index -> x_2(dampingRatio, stiffness, thresholds.a(index)) }
    }
}
