package dev.cpc.daikin

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/** The one OkHttp client the app shares, so every call reuses its connection pool. */
object Http {
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
}
