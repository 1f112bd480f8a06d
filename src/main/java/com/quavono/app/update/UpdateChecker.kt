/*
 * Asks the update server for the latest Android version. The server comes from the system
 * property quavono.update.server; its default is the server the download page names.
 */
package com.quavono.app.update

import java.net.HttpURLConnection
import java.net.URL

object UpdateChecker {
    const val SERVER_PROPERTY = "quavono.update.server"
    private const val DEFAULT_SERVER = "http://203.0.113.10:20019"

    data class Info(val latestVersion: String, val localVersion: String) {
        fun isNewer(): Boolean = compareVersions(latestVersion, localVersion) > 0
    }

    fun server(): String = System.getProperty(SERVER_PROPERTY) ?: DEFAULT_SERVER

    /** The latest version against [localVersion], or null when offline or the answer is bad. */
    fun check(localVersion: String): Info? = runCatching {
        val connection = URL("${server()}/api/version/android").openConnection() as HttpURLConnection
        connection.connectTimeout = 3000
        connection.readTimeout = 3000
        try {
            if (connection.responseCode != 200) return null
            val latest = connection.inputStream.bufferedReader().readText().trim()
            if (!latest.matches(Regex("""\d+(\.\d+)*"""))) return null
            Info(latest, localVersion)
        } finally {
            connection.disconnect()
        }
    }.getOrNull()

    /** A manual check always prompts; a quiet one only for a version the user has not skipped. */
    fun shouldPrompt(latest: String, skippedVersion: String?, manual: Boolean): Boolean =
        manual || latest != skippedVersion

    /** Compares dotted versions part by part as numbers, so 0.10.0 is newer than 0.9.1. */
    fun compareVersions(a: String, b: String): Int {
        val left = a.split('.').map { it.toIntOrNull() ?: 0 }
        val right = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(left.size, right.size)) {
            val cmp = left.getOrElse(i) { 0 }.compareTo(right.getOrElse(i) { 0 })
            if (cmp != 0) return cmp
        }
        return 0
    }
}
