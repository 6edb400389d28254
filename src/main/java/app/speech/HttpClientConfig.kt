/*
 * Shared client: 15 s to connect, 90 s per read, 60 s per whole call.
 */
package app.speech

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

val httpClient: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .callTimeout(60, TimeUnit.SECONDS)
    .readTimeout(90, TimeUnit.SECONDS)
    .build()
