package dev.cpc.daikin

import okhttp3.OkHttpClient

/** The one OkHttp client the app shares, so every call reuses its connection pool. */
object Http {
    val client: OkHttpClient = OkHttpClient()
}
