/*
 * Connects a call and passes it down the interceptor chain. It first checks, under the call's
 * lock, that no exchange body is still open. It then gets a connection from the call's exchange
 * finder, picks an HTTP/2 or HTTP/1 codec, wraps that codec in an Exchange stored on the call,
 * marks both bodies open, and proceeds with a chain copy that carries the exchange. The call is
 * the shared state, and its flags are read and set only inside synchronized blocks.
 */
package app.http.connect

import app.core.Exchange
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.http.ExchangeCodec
import okhttp3.internal.http.RealInterceptorChain
import okhttp3.internal.http1.Http1ExchangeCodec
import okhttp3.internal.http2.Http2ExchangeCodec

/**
 * Opens a connection to the target server and hands an exchange on it to the next interceptor.
 */
object ConnectInterceptor : Interceptor {
  @Throws(IOException::class)
  override fun intercept(chain: Interceptor.Chain): Response {
    val realChain = chain as RealInterceptorChain
    val call = realChain.call
    synchronized(call) {
      // Fails with "released" once the call expects no more exchanges; the next two checks refuse
      // to start while an earlier body is still open.
      check(call.expectMoreExchanges) { "released" }
      check(!call.responseBodyOpen)
      check(!call.requestBodyOpen)
    }
    val exchangeFinder = call.exchangeFinder!!
    val connection = exchangeFinder.find()
    val client = call.client
    val readTimeoutMillis = realChain.readTimeoutMillis
    val socket = connection.socket
    val source = connection.source
    val sink = connection.sink
    val http2Connection = connection.http2Connection
    // HTTP/2 connections carry their own streams; HTTP/1 reads and writes the socket directly.
    val codec: ExchangeCodec = if (http2Connection != null) {
      Http2ExchangeCodec(client, connection, realChain, http2Connection)
    } else {
      socket.soTimeout = readTimeoutMillis
      source.timeout().timeout(readTimeoutMillis.toLong(), TimeUnit.MILLISECONDS)
      sink.timeout().timeout(realChain.writeTimeoutMillis.toLong(), TimeUnit.MILLISECONDS)
      Http1ExchangeCodec(client, connection, source, sink)
    }
    val exchange = Exchange(call, exchangeFinder, codec)
    call.interceptorScopedExchange = exchange
    call.exchange = exchange
    synchronized(call) {
      call.requestBodyOpen = true
      call.responseBodyOpen = true
    }
    // Cancellation is checked only after the exchange is attached to the call and both bodies are
    // marked open, so those flags are already set when this throws.
    if (call.canceled) throw IOException("Canceled")
    val connectedChain = realChain.copy(exchange = exchange)
    return connectedChain.proceed(realChain.request)
  }
}
