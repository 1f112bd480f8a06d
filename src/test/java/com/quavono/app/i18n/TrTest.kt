/*
 * Checks Tr lookups and sentence helpers by switching the language through the shared settings in
 * QuavoNoStateHolder. tearDown puts back ZH_CN, so later tests see the default.
 */
package com.quavono.app.i18n

import com.quavono.app.QuavoNoStateHolder
import com.quavono.app.ReceiverSettings
import com.quavono.app.onboarding.AppLanguage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class TrTest {
    private fun use(language: AppLanguage) = QuavoNoStateHolder.updateSettings(ReceiverSettings(language = language))

    @After
    fun tearDown() = use(AppLanguage.ZH_CN)

    @Test
    fun tFallsBackToTheChineseKey() {
        // A key with no entry comes back unchanged, both in Chinese and in English, so
        // untranslated text still shows.
        assertEquals("测试音", Tr.t("测试音"))
        assertEquals("未知", Tr.t("未知"))
        use(AppLanguage.EN)
        assertEquals("Test tone", Tr.t("测试音"))
        assertEquals("未知", Tr.t("未知"))
        assertEquals("回声消除(AEC)", Tr.t("回声消除(AEC)")) // half-width brackets miss the key
        use(AppLanguage.ZH_TW)
        assertEquals("測試音", Tr.t("测试音"))
        use(AppLanguage.JA)
        assertEquals("テスト音", Tr.t("测试音"))
    }

    @Test
    fun helpersBuildTheSentenceInEachLanguagesWordOrder() {
        assertEquals("下载 0.8.0", Tr.downloadVersion("0.8.0"))
        assertEquals("重开次数 2", Tr.reopens(2))
        use(AppLanguage.JA)
        assertEquals("0.8.0 をダウンロード", Tr.downloadVersion("0.8.0"))
        use(AppLanguage.EN)
        assertEquals("Reopened 2 times", Tr.reopens(2))
        // 187.6 is rounded to 188. A null fault gives a generic text, while an empty one stays
        // empty.
        assertEquals("3 times / max 188 ms", Tr.stallValue(3, 187.6))
        assertEquals("Audio stream fault", Tr.notifFault(null))
        assertEquals("", Tr.notifFault(""))
    }
}
