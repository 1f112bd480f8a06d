/*
 * Walks the first-launch guide from a fresh install. The tests cover the page order forward and
 * back, the USB-tether gate on the last page, and language switching that is stored at once. They
 * also cover skipping the guide, replaying it from settings, and the default settings. tearDown
 * closes the activity and resets the shared settings holder so the next test starts clean.
 */
package com.quavono.app

import com.quavono.app.i18n.Tr
import com.quavono.app.net.UsbTetherDetector
import com.quavono.app.onboarding.AppLanguage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs 1 and 2: the first-launch guide and the language, from a fresh install. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @After
    fun tearDown() {
        Host.close()
        QuavoNoStateHolder.updateSettings(ReceiverSettings())
    }

    @Test
    fun everyPageIsReachableForwardAndBackAndFinishingOpensTheMainScreenForGood() {
        Host.launch()
        assertTrue(Host.shows("欢迎使用 QuavoNo"))
        // The first page offers no back button.
        assertFalse(Host.shows("上一步"))
        Host.click("开始使用")
        assertTrue(Host.shows("选择语言"))
        Host.click("下一步")
        assertTrue(Host.shows("手机当电脑音响"))
        Host.click("上一步")
        assertTrue(Host.shows("选择语言"))
        Host.click("下一步")
        Host.click("下一步")
        assertTrue(Host.shows("为什么延迟低"))
        Host.click("下一步")
        assertTrue(Host.shows("先连一根线"))

        // Gives the last page time to run its USB tether detection before the page is read.
        Host.pump(1200)
        val detected = UsbTetherDetector.isConnected()
        // The result depends on the interfaces of the machine running the test, so each assertion
        // compares with what UsbTetherDetector reports. Finish is enabled only when a tether is
        // seen, and the waiting hints show only when it is not.
        assertEquals(detected, Host.isEnabled("完成"))
        assertEquals(!detected, Host.shows("还没检测到 USB 网络共享") && Host.shows("连接成功后才能点「下一步」"))
        assertEquals(detected, Host.showsContaining("已检测到 USB 网络共享，可以继续"))
        UsbTetherDetector.listInterfaces().forEach { assertTrue(Host.showsContaining(it.name)) }

        // Without a tether, the manual-continue link is the only way past the gate.
        Host.click(if (detected) "完成" else "检测不到？手动继续")
        assertTrue(Host.shows("开始接收"))
        // The relaunch lands on the main screen, which proves the finished guide was stored.
        Host.relaunch()
        assertTrue(Host.shows("开始接收"))
        assertFalse(Host.shows("欢迎使用 QuavoNo"))
    }

    @Test
    fun aLanguageChoiceSwitchesEveryTextAtOnceAndIsStored() {
        Host.launch()
        Host.click("开始使用")
        Host.click("日本語")
        assertTrue(Host.shows("言語を選択"))
        Host.click("English")
        assertTrue(Host.shows("Choose your language") && Host.shows("Skip guide"))
        // The choice is stored before the guide ends, not only when it finishes.
        assertEquals(AppLanguage.EN, SettingsStore(RuntimeEnvironment.getApplication()).load().language)

        Host.click("Skip guide")
        assertTrue(Host.shows("Start receiving") && Host.shows(Tr.t("测试音")))
        // Tr is global, so Tr.t maps the Chinese key to English once English is chosen.
        assertEquals("Test tone", Tr.t("测试音"))
        Host.relaunch()
        assertTrue(Host.shows("Start receiving") && Host.shows("Test tone"))
    }

    @Test
    fun settingsLoadTheirDefaultsOnAFreshInstallAndRoundTrip() {
        val store = SettingsStore(RuntimeEnvironment.getApplication())
        // On a fresh install, load returns the default settings and the guide is not marked done.
        assertEquals(ReceiverSettings(), store.load())
        assertFalse(store.onboardingDone())
        val changed = ReceiverSettings(port = 50000, manualTargetWaterMs = 42, micAec = false, language = AppLanguage.ZH_TW)
        store.save(changed)
        // A new store instance reads the saved values back, so the save reached storage.
        assertEquals(changed, SettingsStore(RuntimeEnvironment.getApplication()).load())
    }

    @Test
    fun skipEndsTheGuideAndSettingsCanReplayIt() {
        Host.launch()
        Host.click("开始使用")
        Host.click("跳过引导")
        assertTrue(Host.shows("开始接收"))
        Host.relaunch()
        Host.click("设置")
        Host.click("重新查看引导")
        assertTrue(Host.shows("欢迎使用 QuavoNo"))
        Host.click("跳过引导")
        // Skipping a replayed guide returns to the settings page.
        assertTrue(Host.shows("重新查看引导"))
    }
}
