/*
 * Stand-in for Fluent's update website (UpdateChecker.MANIFEST_URL, https://site-one.example/updates.json),
 * on localhost: serves the update manifest {"android": {"version", "code", "url", "sha256", "size",
 * "notes"}} at /updates.json and the published APK at its url. buildApk makes that APK with Debian's
 * aapt: a package with this app's name at the given version.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONObject

class UpdateServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    @Volatile private var manifest = JSONObject()
    @Volatile private var apk = ByteArray(0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"
    val manifestUrl: String get() = "$url/updates.json"

    init {
        server.createContext("/") { ex ->
            val body = when (ex.requestURI.path) {
                "/updates.json" -> manifest.toString().toByteArray()
                "/fluent.apk" -> apk
                else -> null
            }
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
    }

    /** Serves [file] as build [code]; [sha256] and [apkUrl] default to the file's own. */
    fun publish(version: String, code: Int, file: File, sha256: String = sha256(file), apkUrl: String = "$url/fluent.apk") {
        apk = file.readBytes()
        manifest = JSONObject().put("android", JSONObject().put("version", version).put("code", code)
            .put("url", apkUrl).put("sha256", sha256).put("size", apk.size).put("notes", "Fluent $version"))
    }

    override fun close() = server.stop(0)

    companion object {
        fun sha256(file: File): String =
            MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

        /** An APK of package [packageName] at [version] / [code], built into [dir] by aapt. */
        fun buildApk(dir: File, packageName: String, version: String, code: Int): File {
            dir.mkdirs()
            val manifest = File(dir, "AndroidManifest.xml")
            manifest.writeText(
                """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName"
                  android:versionCode="$code" android:versionName="$version"><application /></manifest>""",
            )
            val apk = File(dir, "fluent-$code.apk")
            val aapt = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path,
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path)
                .redirectErrorStream(true).start()
            val out = aapt.inputStream.readBytes().toString(Charsets.UTF_8)
            check(aapt.waitFor() == 0) { "aapt failed: $out" }
            return apk
        }
    }
}
