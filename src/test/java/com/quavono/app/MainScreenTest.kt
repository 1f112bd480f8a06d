/*
 * Drives the main screen the way a user would: Host clicks the on-screen labels and reads the
 * texts back. The tests check that settings are stored, survive a relaunch and take effect, that
 * mic options restart capture, that the log and the addresses show, that a scan lists the output
 * devices, and that the texts follow the chosen language. Each test skips the guide with
 * Host.launchMain. tearDown closes the activity and the service and resets QuavoNoStateHolder's
 * settings, because that holder is a process-wide object and outlives each test.
 */
package com.quavono.app

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.view.WindowManager
import com.quavono.app.audio.NetworkInfo
import com.quavono.app.i18n.Tr
import com.quavono.app.onboarding.AppLanguage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

/** Jobs 8 and 11-15 on the main screen. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @After
    fun tearDown() {
        Host.close()
        // Without this reset, settings changed in one test would carry into the next test's live
        // settings.
        QuavoNoStateHolder.updateSettings(ReceiverSettings())
    }

    /**
     * Keep-screen-on is visible only as FLAG_KEEP_SCREEN_ON on the activity window. Kotlin's infix
     * and binds tighter than !=, so the flag is masked first and then compared with zero.
     */
    private fun keepsScreenOn() =
        Host.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test
    fun everySettingChangesIsStoredSurvivesARelaunchAndIsApplied() {
        Host.launchMain()
        Host.click("设置")
        Host.typeInto("UDP 端口", "47850")
        Host.click("独占模式（拿不到会自动回退共享）")
        Host.click("自动目标水位")
        // Turning auto target water off brings up the manual target row, which shows 30 with the
        // default settings.
        assertTrue(Host.shows(Tr.manualTarget(30)))
        Host.click("按「媒体 / 音乐」播放")
        Host.click("保持屏幕常亮")
        Host.click("降噪（NS）")
        Host.click("自动增益（AGC）")
        Host.click("语音链路（VOICE_COMMUNICATION）")
        // With the voice link off, the hint appears and AEC is greyed out, so AEC depends on voice
        // mode. Host.click would throw if this test tapped AEC now.
        assertTrue(Host.shows("需要先打开语音链路") && !Host.isEnabled("回声消除（AEC）"))
        // The expected settings below have micEnabled false, so this row is the microphone switch.
        Host.click("需要重启接收才生效；PC 端要选虚拟麦克风（如 CABLE Input）")
        assertTrue(keepsScreenOn())

        // Each field differs from ReceiverSettings() by exactly one click above. micAgc flips to
        // true, so its default is false; the other toggles flip to false and keepScreenOn flips to
        // true.
        val expected = ReceiverSettings(
            port = 47850, requestExclusive = false, autoTargetWater = false, mediaUsage = false, keepScreenOn = true,
            micEnabled = false, micVoiceMode = false, micNs = false, micAgc = true,
        )
        // A new SettingsStore reads from storage, which proves the changes were saved and not only
        // held in memory.
        assertEquals(expected, SettingsStore(RuntimeEnvironment.getApplication()).load())
        Host.relaunch()
        // After the relaunch the live settings equal the stored ones, and the window flag is
        // applied again at startup.
        assertEquals(expected, QuavoNoStateHolder.liveSettings)
        assertTrue(keepsScreenOn())
        Host.click("设置")
        Host.click("保持屏幕常亮")
        // Turning the switch back off clears the flag at once, with no relaunch.
        assertFalse(keepsScreenOn())
    }

    @Test
    fun changingAMicOptionWhileReceivingRestartsCapture() {
        // Each test that receives uses its own port, so a socket left over from another test
        // cannot clash with it.
        Host.launchMain(ReceiverSettings(port = 47851))
        Host.click("开始接收")
        assertTrue(Host.waitFor { Host.state.micRunning })
        Host.click("设置")
        Host.click("降噪（NS）")
        // The log line shows that capture was reopened, and micRunning turning true again confirms
        // that capture came back.
        assertTrue(Host.waitFor { Host.state.log.any { it.contains("麦克风处理参数变更，正在重新打开采集") } })
        assertTrue(Host.waitFor { Host.state.micRunning })
    }

    @Test
    fun theLogFillsAndClearsAndTheAddressesShow() {
        // Publishing a blank state clears any log lines and figures an earlier test left in the
        // shared holder.
        QuavoNoStateHolder.publish(ReceiverState()) // as a fresh process has it
        Host.launchMain(ReceiverSettings(port = 47852, micEnabled = false))
        // The addresses come from the machine running the test, so the check adapts to it: every
        // address must show, or the no-address placeholder shows when there is none.
        NetworkInfo.localAddresses().forEach { assertTrue(Host.shows(it)) }
        if (NetworkInfo.localAddresses().isEmpty()) assertTrue(Host.shows("未检测到可用 IPv4 地址"))
        Host.click("开始接收")
        assertTrue(Host.waitFor { Host.shows("等待 PC 数据（UDP 47852）") })
        NetworkInfo.localAddresses().forEach { assertTrue(Host.shows(it)) }
        assertTrue(Host.shows(Tr.listeningPort(47852)))
        Host.click("测试音")

        Host.click("日志")
        assertTrue(Host.shows(Tr.logNote()))
        assertTrue(Host.waitFor { Host.showsContaining("播放测试音（1 kHz / 400 ms）") })
        assertTrue(Host.showsContaining("开始监听 UDP 47852"))
        Host.click("清空日志")
        // Clearing gets 500 ms so both the state and the screen can update before they are
        // checked.
        Host.pump(500)
        assertTrue(Host.state.log.isEmpty())
        assertFalse(Host.showsContaining("开始监听 UDP 47852"))
    }

    @Test
    fun aScanListsTheOutputDevices() {
        val audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)
        // Robolectric's AudioManager shadow returns these two built devices, in this order.
        shadowOf(audioManager).setOutputDevices(
            listOf(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(),
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_HEADSET).build(),
            ),
        )
        Host.launchMain()
        Host.click("扫描输出设备")
        val ports = DiscoveryStore.ports.value
        // The scan stores its results in DiscoveryStore in the order the devices came.
        assertEquals(listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_USB_HEADSET), ports.map { it.type })
        // Each row reads "#id · type T · name".
        ports.forEach { assertTrue(Host.shows("#${it.id} · type ${it.type} · ${it.name}")) }
    }

    @Test
    fun theMainScreenTextsFollowTheLanguage() {
        Host.launchMain()
        Host.click("设置")
        Host.click("日本語")
        // The language choice is stored as soon as it is tapped, and the settings page relabels at
        // once.
        assertEquals(AppLanguage.JA, SettingsStore(RuntimeEnvironment.getApplication()).load().language)
        assertTrue(Host.shows("画面を常時点灯") && Host.shows("ガイドをもう一度見る"))
        Host.click("English")
        // Switching to English and opening the Connection page shows the main-screen labels in
        // English.
        Host.click("Connection")
        assertTrue(Host.shows("Start receiving") && Host.shows("Test tone") && Host.shows("Watermark control"))
    }
}
