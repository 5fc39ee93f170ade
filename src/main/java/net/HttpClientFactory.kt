package net

import okhttp3.OkHttpClient

/** Starting point for the app's HTTP clients; each caller sets its own timeouts. */
object HttpClientFactory {
    fun builder(): OkHttpClient.Builder = OkHttpClient.Builder()
}
