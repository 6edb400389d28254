/*
 * Stand-in for the model host (huggingface.co) that ModelDownloader fetches the Phonon archive
 * from: serves the files of [dir] over HTTP GET on localhost, with their length. Tests and the
 * start command point ModelDownloader.source at it.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class ModelFileServer(private val dir: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val file = File(dir, exchange.requestURI.path.trimStart('/'))
            exchange.use {
                if (exchange.requestMethod != "GET" || !file.isFile) {
                    exchange.sendResponseHeaders(404, -1)
                } else {
                    exchange.sendResponseHeaders(200, file.length())
                    file.inputStream().use { it.copyTo(exchange.responseBody) }
                }
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
