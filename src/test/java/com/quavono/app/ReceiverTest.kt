package com.quavono.app

import android.content.Intent
import android.media.AudioManager
import android.media.audiofx.AudioEffect
import com.quavono.app.audio.AudioEngineController
import com.quavono.app.i18n.Tr
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioEffect
import java.io.File
import java.net.DatagramSocket
import java.net.InetSocketAddress

/** Jobs 3-11 and 13 of the receiving side, from the app's start, with the PC stand-in streaming. */
@RunWith(RobolectricTestRunner::class)
class ReceiverTest {
    @After
    fun tearDown() {
        Host.close()
        Host.grantPermissions = true
    }

    /**
     * Returns once the service shows it is listening on the given port.
     */
    private fun startReceiving(port: Int, micEnabled: Boolean = true) {
        Host.launchMain(ReceiverSettings(port = port, micEnabled = micEnabled))
        Host.click("开始接收")
        assertTrue(Host.waitFor { Host.shows("等待 PC 数据（UDP $port）") })
    }

    @Test
    fun startWaitsForPcDataOnTheStoredPortAndStopEndsIt() {
        startReceiving(47821)
        assertEquals(LinkPhase.LISTENING, Host.state.phase)
        assertTrue(Host.waitFor { Host.notificationText() == Tr.notifWaiting(47821) })
        val logs = File(RuntimeEnvironment.getApplication().filesDir, "logs")
        // Receiving writes a trace file into filesDir/logs, and its CSV header starts with
        // elapsedSec.
        assertTrue(logs.listFiles()!!.any { it.name.startsWith("trace-") && it.readText().startsWith("elapsedSec,") })

        Host.click("停止")
        assertTrue(Host.waitFor { Host.state.phase == LinkPhase.STOPPED })
        // Host.forwardServices drops the service once it stops itself, so a null service shows the
        // service ended.
        assertNull(Host.service)
        assertTrue(Host.shows("开始接收"))
    }

    @Test
    fun streamingMovesTheFiguresAndTheFirstPacketPromptsTheBeep() {
        startReceiving(47822, micEnabled = false)
        // The sender starts when it is constructed. The microphone is off here so no uplink runs.
        val pc = Host.Pc("--port", "47822", "--seconds", "3", "--quiet")
        assertTrue(Host.waitFor { Host.state.phase == LinkPhase.STREAMING })
        // Every figure must move: water, frames played, water history, more than 20 packets, the
        // packet rate and jitter.
        assertTrue(Host.waitFor {
            val s = Host.state
            s.engine.waterMs > 0 && s.engine.framesPlayed > 0 && s.waterHistory.any { it > 0 } &&
                s.network.packetsReceived > 20 && s.network.packetsPerSecond > 0 && s.jitterP99Ms > 0
        })
        // The first packet triggers the beep question.
        assertTrue(Host.waitFor { Host.shows("刚才那声 1 kHz 提示音，你听到了吗？") })
        assertTrue(Host.waitFor { Host.notificationText()!!.startsWith("水位 ") })

        Host.click("没听到")
        assertTrue(Host.waitFor { Host.state.log.any { it.contains("用户表示没听到测试音") } })
        assertFalse(Host.shows("刚才那声 1 kHz 提示音，你听到了吗？"))
        // finish waits for the sender to exit after its 3 seconds. The receiver then drops back to
        // LISTENING, the rate falls to 0, and the last arrival is at least a second old.
        pc.finish()
        assertTrue(Host.waitFor { Host.state.phase == LinkPhase.LISTENING && Host.shows("等待数据") })
        assertTrue(Host.waitFor { Host.notificationText() == Tr.notifWaiting(47822) })
        assertTrue(Host.state.network.lastArrivalAgeMs >= 1000 && Host.state.network.packetsPerSecond == 0.0)
        // A new sender on the same port brings back STREAMING without a restart, so the socket
        // stays open while idle.
        Host.Pc("--port", "47822", "--seconds", "2", "--quiet")
        assertTrue(Host.waitFor { Host.state.phase == LinkPhase.STREAMING })
    }

    @Test
    fun reportsGainDiscoveryAndMicUplinkReachThePc() {
        // Registers AEC and NS in Robolectric's AudioEffect shadow, so capture finds both effects
        // and logs the AEC+NS line.
        for (type in listOf(AudioEffect.EFFECT_TYPE_AEC, AudioEffect.EFFECT_TYPE_NS)) {
            ShadowAudioEffect.addEffect(AudioEffect.Descriptor().apply { this.type = type })
        }
        startReceiving(47823)
        assertTrue(Host.waitFor { Host.state.log.any { it.contains("处理 AEC+NS；已启用回声消除") } })
        val out = Host.Pc("--port", "47823", "--seconds", "3", "--discover", "--gain", "0.5").finish()
        assertTrue(out, out.contains("discovered: robolectric"))
        // The regex pulls out the report count, the uplink packet count and the peak. A peak above
        // 1000 comes from Host's microphone tone, which has an amplitude of 8000.
        val reports = Regex("""reports (\d+); uplink packets (\d+), peak (\d+)""").find(out)!!.groupValues
        assertTrue(out, reports[1].toInt() >= 5)
        assertTrue(out, reports[2].toInt() > 50 && reports[3].toInt() > 1000)
        assertTrue(out, out.contains("report v4 type 1 seq 0"))
        // The gain the PC sent, 0.5, shows up in the receiver state.
        assertEquals(0.5f, Host.state.gain)
        assertTrue(Host.state.micRunning && Host.state.micPackets > 0)
    }

    @Test
    fun aDeniedMicrophoneIsSwitchedOffStoredAndTheReceiverStartsWithoutIt() {
        // With granting off, Host answers the permission request as denied. The microphone is then
        // switched off in both the live and the stored settings.
        Host.grantPermissions = false
        startReceiving(47824)
        assertFalse(QuavoNoStateHolder.liveSettings.micEnabled)
        assertFalse(SettingsStore(RuntimeEnvironment.getApplication()).load().micEnabled)
        assertFalse(Host.state.micRunning)
    }

    @Test
    fun aPortInUseEndsInFaultWithALogLine() {
        // Holding the port makes the receiver's bind fail; use releases the port when the block
        // ends.
        DatagramSocket(InetSocketAddress(47825)).use {
            Host.launchMain(ReceiverSettings(port = 47825))
            Host.click("开始接收")
            assertTrue(Host.waitFor { Host.state.phase == LinkPhase.FAULT && Host.shows("故障") })
            // After another 500 ms the phase is still FAULT, so the receiver does not fall back to
            // listening.
            Host.pump(500)
            assertEquals(LinkPhase.FAULT, Host.state.phase)
            assertTrue(Host.state.log.any { it.contains("UDP 端口 47825 打不开") })
            assertTrue(Host.waitFor { Host.notificationText() == Tr.notifFault(null) })
        }
    }

    @Test
    fun reopenButtonAndRouteChangeReopenTheStreamAndTheNotificationStopsIt() {
        // The plug state at start, which registering the headset receiver replays, is no change.
        @Suppress("DEPRECATION")
        RuntimeEnvironment.getApplication().sendStickyBroadcast(Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0))
        startReceiving(47826, micEnabled = false)
        assertEquals(0, Host.state.reopenCount)
        Host.click("重开流")
        assertTrue(Host.waitFor { Host.state.reopenCount == 1 && Host.shows(Tr.actionReopen()) })
        // The plug-in broadcast has state 1, a real change, so it counts as the second reopen,
        // with the reason "耳机插入" (headset plugged in).
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1).setPackage("com.quavono.app"),
        )
        assertTrue(Host.waitFor { Host.state.reopenCount == 2 && Host.state.lastReopenReason == "耳机插入" })
        // streamGeneration rises with each reopened stream.
        assertTrue(Host.waitFor { Host.state.engine.streamGeneration >= 2 })

        // Sends the Stop action's PendingIntent, as a tap on the notification would.
        Host.notification()!!.actions.single { it.title == Tr.actionStop() }.actionIntent.send()
        assertTrue(Host.waitFor { Host.state.phase == LinkPhase.STOPPED && Host.service == null })
    }

    @Test
    fun aSecondStartIsIgnoredAndAStartRightAfterStopRestarts() {
        // Drives the controller directly, without the activity or the service, so start and stop
        // can be called back to back.
        val controller = AudioEngineController(RuntimeEnvironment.getApplication())
        val settings = ReceiverSettings(port = 47827, micEnabled = false)
        val starts = { Host.state.log.count { it.contains("开始监听 UDP 47827") } }
        try {
            controller.start(settings)
            controller.start(settings)
            // Only one "start listening" log line appears, so the second start is ignored while
            // the first is running.
            assertTrue(Host.waitFor { starts() == 1 })
            Host.pump(300)
            assertEquals(1, starts())
            controller.stop()
            // A start right after stop must run again: the count reaches 2 and the phase returns
            // to LISTENING.
            controller.start(settings)
            assertTrue(Host.waitFor { starts() == 2 && Host.state.phase == LinkPhase.LISTENING && controller.isRunning })
        } finally {
            controller.close()
        }
        // After close the port can be bound again, which shows the controller released its socket.
        assertTrue(Host.waitFor { runCatching { DatagramSocket(InetSocketAddress(47827)).close() }.isSuccess })
    }
}
