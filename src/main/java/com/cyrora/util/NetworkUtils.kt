/*
 * GET and connectivity helpers; fetch turns failed connections, timeouts and non-200 answers into
 * null, which the workers treat as a cue to retry.
 */
package com.cyrora.util

import android.content.Context
import android.net.ConnectivityManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object NetworkUtils {
    /**
     * Applied to both connecting and reading, so a server that never answers ends a fetch after
     * about 15 s per phase.
     */
    private const val TIMEOUT_MS = 15000

    /**
     * False when there is no connectivity service or no active network.
     */
    fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return connectivityManager?.activeNetworkInfo?.isConnected == true
    }

    /**
     * The body of a GET to url, or null when the server can't be reached or answers with an error.
     */
    fun fetch(url: String): String? = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        try {
            // Any other status, including other 2xx codes, yields null.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else null
        } finally {
            connection.disconnect()
        }
    } catch (e: IOException) {
        null
    }
}
