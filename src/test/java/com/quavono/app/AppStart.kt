/*
 * The start: launches MainActivity under Robolectric, the app's host here, and keeps it running
 * for -Dstart.seconds (default 20), printing the texts on screen whenever they change (at most
 * every two seconds). -Dstart.clicks="text|text|..." clicks those texts one a second, as a user
 * would; -Dstart.permissions=deny answers permission requests with "deny". Not a test: run it with
 * the README's start command.
 */
package com.quavono.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val seconds = System.getProperty("start.seconds", "20").toLong()
        val clicks = System.getProperty("start.clicks", "").split('|').filter { it.isNotBlank() }.toMutableList()
        Host.grantPermissions = System.getProperty("start.permissions", "grant") != "deny"
        Host.launch()
        var shown = ""
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            val texts = Host.texts().joinToString(" | ")
            if (texts != shown) {
                shown = texts
                println("[screen ${System.currentTimeMillis() % 100000}] $texts")
            }
            if (System.currentTimeMillis() >= end) break
            Host.pump(if (clicks.isEmpty()) 2000 else 1000)
            if (clicks.isNotEmpty()) {
                val text = clicks.removeAt(0)
                println("[click] $text")
                Host.click(text)
            }
        }
        Host.close()
    }
}
