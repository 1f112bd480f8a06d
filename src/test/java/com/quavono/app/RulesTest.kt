/*
 * Plain JUnit checks, without Robolectric, of pure rules: which interface names and addresses
 * count as USB tethering, how language tags map to AppLanguage, and how UpdateChecker compares
 * versions and decides whether to prompt.
 */
package com.quavono.app

import com.quavono.app.net.UsbTetherDetector
import com.quavono.app.onboarding.AppLanguage
import com.quavono.app.update.UpdateChecker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the guide, the language and the update check rest on. */
class RulesTest {
    @Test
    fun usbTetherIsRecognisedByNameOrByAPrivateAddressOnAnUnknownInterface() {
        assertTrue(UsbTetherDetector.isUsbInterfaceName("usb0"))
        // Names match ignoring case, so RNDIS0 counts. swlan0 and a blank name do not.
        assertTrue(UsbTetherDetector.isUsbInterfaceName("RNDIS0"))
        assertFalse(UsbTetherDetector.isUsbInterfaceName("swlan0"))
        assertFalse(UsbTetherDetector.isUsbInterfaceName(" "))

        assertTrue(UsbTetherDetector.isLikelyTetherInterface("eth1", false, true, "192.168.42.129"))
        assertTrue(UsbTetherDetector.isLikelyTetherInterface("ncm0", false, true, "172.31.0.2"))
        // swlan0 fails the name check but passes here, because an unknown interface with a private
        // address counts.
        assertTrue(UsbTetherDetector.isLikelyTetherInterface("swlan0", false, true, "10.0.0.2"))
        assertFalse(UsbTetherDetector.isLikelyTetherInterface("eth1", false, true, "172.32.0.2"))
        assertFalse(UsbTetherDetector.isLikelyTetherInterface("eth1", false, true, "192.0.2.2"))
        assertFalse(UsbTetherDetector.isLikelyTetherInterface("wlan0", false, true, "192.168.1.5"))
        // Whatever the address, the answer is false when the second argument is true, the third is
        // false, the address is missing, or the address has only three parts.
        assertFalse(UsbTetherDetector.isLikelyTetherInterface("eth1", true, true, "10.0.0.2"))
        assertFalse(UsbTetherDetector.isLikelyTetherInterface("eth1", false, false, "10.0.0.2"))
        assertFalse(UsbTetherDetector.isLikelyTetherInterface("eth1", false, true, null))
        assertFalse(UsbTetherDetector.isLikelyTetherInterface("eth1", false, true, "10.0.2"))
    }

    @Test
    fun languageTagsMatchIgnoringCaseAndFallBackToSimplifiedChinese() {
        // Tags match ignoring case. An unknown tag such as fr, or null, falls back to ZH_CN.
        assertEquals(AppLanguage.ZH_TW, AppLanguage.fromTag("zh-tw"))
        assertEquals(AppLanguage.JA, AppLanguage.fromTag("ja"))
        assertEquals(AppLanguage.ZH_CN, AppLanguage.fromTag("fr"))
        assertEquals(AppLanguage.ZH_CN, AppLanguage.fromTag(null))
    }

    @Test
    fun versionsCompareNumericallyAndOnlyASkippedVersionSilencesAQuietCheck() {
        assertTrue(UpdateChecker.Info("0.10.0", "0.9.1").isNewer())
        assertFalse(UpdateChecker.Info("0.7.0", "0.7.0").isNewer())
        assertFalse(UpdateChecker.Info("0.7", "0.7.0").isNewer())
        assertTrue(UpdateChecker.Info("1.0.0.1", "1.0.0").isNewer())
        assertFalse(UpdateChecker.Info("0.6.9", "0.7.0").isNewer())

        // shouldPrompt is manual || latest != skipped: a null skip always prompts, and a manual
        // check overrides a skip.
        assertTrue(UpdateChecker.shouldPrompt("0.8.0", null, manual = false))
        assertFalse(UpdateChecker.shouldPrompt("0.8.0", "0.8.0", manual = false))
        assertTrue(UpdateChecker.shouldPrompt("0.8.0", "0.8.0", manual = true))
        assertTrue(UpdateChecker.shouldPrompt("0.9.0", "0.8.0", manual = false))
    }
}
