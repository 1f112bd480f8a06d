/*
 * Serves a fixed version from a local JDK HttpServer and points UpdateChecker at it through the
 * system property. The tests then drive the check at launch, the skip choice, a manual check, the
 * download action and the offline case. tearDown stops the server and puts the earlier property
 * value back.
 */
package com.quavono.app

import android.content.Intent
import com.quavono.app.i18n.Tr
import com.quavono.app.update.UpdateChecker
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/** Job 16: the update check at launch and on demand, and the update dialog. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private var server: HttpServer? = null
    /**
     * Captured when the test object is built, before serve overwrites the property.
     */
    private val previous = System.getProperty(UpdateChecker.SERVER_PROPERTY)

    private fun serve(version: String) {
        // Port 0 lets the system pick a free port, which address.port then reads back for the
        // property.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/version/android") { ex ->
                val body = version.toByteArray()
                // The body is the bare version string, which UpdateChecker trims and checks
                // against a dotted-digits pattern.
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        System.setProperty(UpdateChecker.SERVER_PROPERTY, "http://127.0.0.1:${server!!.address.port}")
    }

    @After
    fun tearDown() {
        Host.close()
        server?.stop(0)
        System.setProperty(UpdateChecker.SERVER_PROPERTY, previous)
    }

    @Test
    fun aNewerVersionOpensTheDialogUntilItIsSkippedAndDownloadOpensThePage() {
        serve("0.10.0")
        Host.launchMain()
        // The local version here is 0.7.0, and 0.10.0 is newer by numeric comparison, so the
        // launch check opens the dialog.
        assertTrue(Host.waitFor { Host.shows(Tr.newVersionTitle("0.10.0")) })
        assertTrue(Host.shows("有新版本 0.10.0（当前 v0.7.0）") && Host.shows(Tr.currentVersionLine("0.7.0")))
        Host.click("不再提示此版本")
        assertEquals("0.10.0", SettingsStore(RuntimeEnvironment.getApplication()).skippedUpdateVersion())
        assertFalse(Host.shows(Tr.newVersionTitle("0.10.0")))

        // Clears the update the shared holder still keeps, so the relaunch shows only what the new
        // check finds.
        QuavoNoStateHolder.setUpdate("", null)
        Host.relaunch()
        assertTrue(Host.waitFor { Host.shows("有新版本 0.10.0（当前 v0.7.0）") })
        // The quiet launch check still shows the version line but no dialog, because the skipped
        // version equals the latest. The manual check below prompts anyway.
        assertFalse(Host.shows(Tr.newVersionTitle("0.10.0")))
        Host.click("检查更新")
        assertTrue(Host.waitFor { Host.shows(Tr.newVersionTitle("0.10.0")) })
        Host.click("立即下载")
        // Download sends an ACTION_VIEW intent to the /dl/android page, which Robolectric records
        // instead of opening.
        val opened = shadowOf(Host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.endsWith("/dl/android"))
        assertFalse(Host.shows(Tr.newVersionTitle("0.10.0")))
        assertTrue(Host.shows(Tr.downloadVersion("0.10.0")))
    }

    @Test
    fun theSameVersionIsUpToDateAndNoServerFailsOnlyAManualCheck() {
        serve("0.7.0")
        Host.launchMain()
        assertTrue(Host.waitFor { Host.shows("已是最新（v0.7.0）") })
        server!!.stop(0)
        Host.relaunch()
        // With the server gone, the quiet launch check fails silently; only the manual check shows
        // the failure text.
        Host.pump(500)
        assertFalse(Host.showsContaining("检查失败"))
        Host.click("检查更新")
        assertTrue(Host.waitFor { Host.shows("检查失败（离线或服务不可用）") })
    }
}
