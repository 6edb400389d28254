/*
 * Holds five coroutine bodies in one class, chosen by the integer tag: handing two s0_2 blocks to
 * u8.x_2.x, sending one HTTP request and returning its status and body, sending a text request for
 * the keyboard service, loading labels and icons for a list of package names, and downloading then
 * installing an update. invoke asks h for a fresh copy with the same tag and captured values, then
 * runs that copy's j with Unit. Each tag casts first, second and scope to different types, so the
 * constructor call must pass what the matching branch of j expects.
 */
package app.core.util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import auth.AuthSession
import com.pelvora.fluent.keyboard.FluentKeyboardService
import com.pelvora.fluent.update.Release
import com.pelvora.fluent.update.UpdateStatusReceiver
import common.AppListState
import common.AppPreferences
import common.RequestParts
import common.TextRequests
import app.core.util.s0_2
import app.core.util.w1_2
import kotlinx.coroutines.CoroutineStart
import org.json.JSONObject
import update.UpdateFailed
import update.UpdateInstalling
import update.Updater
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Coroutine bodies picked by [tag]; [scope] holds the coroutine scope or the first captured value. */
class CoroutineTask : c8.i_2, j8.e_2 {
    /**
     * Chooses the branch in h and j. Any value other than 0 to 3 takes the update-install branch.
     */
    val tag: Int
    /**
     * Cast per tag in j: z1.v_2 for 0, the HTTP method for 1, the keyboard service for 2, the
     * Context for 3 and the Release for 4.
     */
    val first: Any?
    val second: Any?
    var scope: Any? = null

    /**
     * Used for tags 0, 3 and 4, whose scope is filled in afterwards by h from the value passed to
     * it.
     */
    constructor(first: Any?, second: Any?, completion: a8.c_2?, tag: Int) : super(2, completion) {
        this.tag = tag
        this.first = first
        this.second = second
    }

    /**
     * Used for tags 1 and 2, whose scope is the request path or the RequestParts from the start.
     */
    constructor(scope: Any?, first: Any?, second: Any?, completion: a8.c_2?, tag: Int) : super(2, completion) {
        this.tag = tag
        this.scope = scope
        this.first = first
        this.second = second
    }

    /**
     * Makes a new task with the same tag and captured values. For tags 0, 3 and 4 the value
     * becomes the copy's scope. Tags 1 and 2 keep their own scope and ignore the value.
     */
    override fun h(completion: a8.c_2, value: Any?): a8.c_2 =
        when (tag) {
            0 -> CoroutineTask(first as z1.v_2, second as w1_2, completion, 0).also { it.scope = value }
            1 -> CoroutineTask(scope as String, first as String, second as JSONObject?, completion, 1)
            2 -> CoroutineTask(scope as RequestParts, first as FluentKeyboardService, second as ArrayList<*>, completion, 2)
            3 -> CoroutineTask(first as Context, second as AppListState, completion, 3).also { it.scope = value }
            else -> CoroutineTask(first as Release, second as Context, completion, 4).also { it.scope = value }
        }

    override fun invoke(
        p1: Any?,
        p2: Any?,
    ): Any? {
        // Always runs on a fresh copy from h, never on this instance. p1 reaches the copy as scope
        // only for tags 0, 3 and 4, and p2 must be the completion.
        val task = h(p2 as a8.c_2, p1) as CoroutineTask
        return when (tag) {
            // Tags 0 to 3 return j's result, such as the status and body Pair from tag 1. The last
            // branch runs j for its effects and returns Unit.
            0, 1, 2, 3 -> task.j(Unit)
            else -> {
                task.j(Unit)
                Unit
            }
        }
    }

    override fun j(result: Any?): Any? =
        when (tag) {
            0 -> {
                val v = first as z1.v_2
                val k = scope as u8.v_2
                val w = second as w1_2
                // Both calls pass the same v and w with CoroutineStart.UNDISPATCHED. Only the s0_2
                // variant differs, 1 then 2.
                u8.x_2.x(k, null, CoroutineStart.UNDISPATCHED, s0_2(v, w, null, 1), 1)
                u8.x_2.x(k, null, CoroutineStart.UNDISPATCHED, s0_2(v, w, null, 2), 1)
            }
            // Makes a blocking request. scope is appended to the fixed base URL as the path, first
            // is the method and second is an optional JSON body.
            1 -> {
                val method = first as String
                val payload = second as JSONObject?
                val url = URL("https://api.voicenotes.example" + (scope as String))
                val conn = url.openConnection() as HttpURLConnection
                try {
                    conn.requestMethod = method
                    // Waits up to 15 seconds to connect and 20 seconds to read. A timeout throws
                    // out of j, after the finally block has disconnected.
                    conn.connectTimeout = 15_000
                    conn.readTimeout = 20_000
                    conn.setRequestProperty("User-Agent", "Fluent-Android/4.3.1")
                    val jwt = AuthSession.token
                    // With no token the request goes out without an Authorization header.
                    if (jwt != null) {
                        conn.setRequestProperty("Authorization", "Bearer " + jwt)
                    }
                    // Only a non-null payload turns on output and writes the JSON as UTF-8, so a
                    // null payload sends no body.
                    if (payload != null) {
                        conn.doOutput = true
                        conn.setRequestProperty("Content-Type", "application/json")
                        conn.outputStream.use { out ->
                            out.write(payload.toString().toByteArray(Charsets.UTF_8))
                        }
                    }
                    val code = conn.responseCode
                    val stream =
                        if (code < 400) {
                            conn.inputStream
                        } else {
                            conn.errorStream
                        }
                    // A null error stream becomes an empty string rather than an exception.
                    val text =
                        stream
                            ?.bufferedReader()
                            ?.use { it.readText() }
                            .orEmpty()
                    Pair(code, text)
                } finally {
                    // Runs on both success and exception, so the connection is released either
                    // way.
                    conn.disconnect()
                }
            }
            // Reads the stored preference with the service's application context. It passes that
            // value, both RequestParts fields, the list in second and true to TextRequests.send,
            // and returns the result unchanged.
            2 -> {
                val service = first
                val ctx = (service as FluentKeyboardService).applicationContext
                val key = AppPreferences.get(ctx)
                val info = scope as RequestParts
                val result =
                    TextRequests.send(
                        info.primary,
                        info.secondary,
                        key,
                        second as ArrayList<*>,
                        true,
                    )
                result
            }
            3 -> {
                val context = first as Context
                val slot = second as AppListState
                val pm = context.packageManager
                val items = ArrayList<Pair<String, o1.e_2>>()
                // A package that is missing, or whose label or icon lookup throws, is dropped by
                // runCatching. The loop keeps going, so items can be shorter than packageNames and
                // stays in their order.
                for (pkg in slot.packageNames) {
                    val entry =
                        runCatching {
                            val info = pm.getApplicationInfo(pkg, 0)
                            val name = pm.getApplicationLabel(info).toString()
                            val icon = a.a_2.G(pm.getApplicationIcon(info))
                            Pair(name, o1.e_2(icon))
                        }.getOrNull()
                    if (entry != null) items.add(entry)
                }
                // The result of w7.m_2.N over the collected pairs and 6 is what j returns for this
                // tag.
                w7.m_2.N(items, 6)
            }
            else -> {
                // Downloads the release, checks that the archive's package name matches this app,
                // then installs it through a PackageInstaller session. Each failure ends in an
                // UpdateFailed state instead of a thrown exception.
                val context = second as Context
                val release = first as Release
                val result: File? =
                    runCatching { Updater.download(context, release) }.onFailure {
                            Log.w("FluentUpdate", "download failed: " + it.message)
                        }.getOrNull()
                if (result == null) {
                    Updater.state.value =
                        UpdateFailed(
                            "The download didn't finish. Try again.",
                            release,
                        )
                } else {
                    // An archive that can't be parsed gives a null pkg, which never equals
                    // packageName, so it takes the mismatch path.
                    val pkg =
                        runCatching {
                            context.packageManager
                                .getPackageArchiveInfo(result.path, 0)
                                ?.packageName
                        }.getOrNull()
                    if (pkg != context.packageName) {
                        Log.w(
                            "FluentUpdate",
                            "update is " +
                                pkg +
                                ", this app is " +
                                context.packageName,
                        )
                        // The rejected file is deleted before the failure state is set.
                        result.delete()

                        Updater.state.value =
                            UpdateFailed(
                                "This copy of Fluent can't update itself. Install Fluent from the website instead.",
                                release,
                            )
                    } else {
                        // UpdateInstalling is published before the session exists. Any later
                        // failure overwrites it with UpdateFailed.
                        Updater.state.value = UpdateInstalling(release)
                        val installer = context.packageManager.packageInstaller
                        // Stays -1 until createSession succeeds, so the failure handler abandons
                        // only a session that was created.
                        var sessionId = -1
                        val installResult =
                            runCatching {
                                val params =
                                    PackageInstaller.SessionParams(
                                        PackageInstaller.SessionParams.MODE_FULL_INSTALL,
                                    )

                                params.setAppPackageName(context.packageName)
                                sessionId = installer.createSession(params)
                                // Copies the whole file into the session under one entry name,
                                // sized by the file length. fsync flushes the data before commit.
                                installer.openSession(sessionId).use { session ->
                                    session.openWrite("fluent.apk", 0L, result.length()).use { out ->
                                        result.inputStream().use { input -> input.copyTo(out) }
                                        session.fsync(out)
                                    }
                                    // The session id serves as the request code, giving each
                                    // session its own PendingIntent. FLAG_MUTABLE lets the system
                                    // add the install result to the intent sent to
                                    // UpdateStatusReceiver.
                                    val pending =
                                        PendingIntent.getBroadcast(
                                            context,
                                            sessionId,
                                            Intent(context, UpdateStatusReceiver::class.java)
                                                .setAction(
                                                    UpdateStatusReceiver.ACTION,
                                                ),
                                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                                        )
                                    // The outcome of commit arrives later at the receiver, not
                                    // here, so a successful commit leaves the state at
                                    // UpdateInstalling.
                                    session.commit(
                                        pending.intentSender,
                                    )
                                }
                            }
                        installResult.onFailure {
                            Log.w("FluentUpdate", "install failed: " + it.message)
                            if (sessionId >= 0) {
                                // Abandoning is also wrapped, so an error here cannot escape the
                                // failure handler.
                                runCatching { installer.abandonSession(sessionId) }
                            }
                            Updater.state.value =
                                UpdateFailed(
                                    "Android couldn't start the install. Try again.",
                                    release,
                                )
                        }
                    }
                }
                Unit
            }
        }
}
