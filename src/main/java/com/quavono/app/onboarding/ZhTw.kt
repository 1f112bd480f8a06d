/*
 * Holds the Traditional Chinese counterpart of ZhCn: the same Strings properties with the same
 * structure, reworded for Traditional script and vocabulary, and tagged with AppLanguage.ZH_TW.
 * The lists keep ZhCn's length and order, so an entry at a given index means the same thing in
 * both objects.
 */
package com.quavono.app.onboarding

object ZhTw : Strings {
    override val language = AppLanguage.ZH_TW

    override val next = "下一步"
    override val back = "上一步"
    override val skip = "跳過引導"
    override val start = "開始使用"
    override val finish = "完成"

    override val welcomeTitle = "歡迎使用 QuavoNo"
    override val welcomeBody = "把手機變成電腦的無線音響——也可以反過來，讓手機當電腦的麥克風。"

    override val languageTitle = "選擇語言"

    override val intro1Title = "手機當電腦音響"
    override val intro1Body = "電腦上播放的任何聲音，都會即時送到手機，用手機的喇叭或耳機放出來。"
    override val intro1Bullets = listOf(
        "電腦端：擷取系統輸出的聲音（WASAPI 環回）",
        "手機端：低延遲播放，不卡頓不爆音",
        "中間的通道：一條 USB 傳輸線",
    )

    override val intro2Title = "為什麼延遲低"
    override val intro2Body = "沒有編碼壓縮、不經過伺服器，聲音直接在你的電腦和手機之間傳。"
    override val intro2Bullets = listOf(
        "不壓縮、不做編解碼，省掉一整段處理時間",
        "不經過任何伺服器，區域網路內直達",
        "實測端對端約 45 毫秒，看影片大致對得上嘴型",
    )

    override val connectTitle = "先接一條線"
    override val connectBody = "把電腦和手機用傳輸線接起來，並開啟手機的「USB 網路共用」。"
    override val connectCableHint = "不知道 USB 線是什麼？拿你平時給手機充電的那條線，把手機和電腦接起來試試——能傳資料就能用。"
    /**
     * The third step leaves out the alternate-name note that ZhCn's third step carries. The list
     * still has four entries, in the same order.
     */
    override val connectSteps = listOf(
        "用傳輸線連接手機和電腦",
        "手機上從頂端下拉通知欄，找到「USB」",
        "選擇「USB 網路共用」",
        "看到下面的狀態變成綠色就可以了",
    )
    override val connectWaiting = "還沒偵測到 USB 網路共用"
    override val connectDetected = "已偵測到 USB 網路共用，可以繼續"
    override val connectNextBlocked = "連線成功後才能點「下一步」"
    override val connectSkipHint = "也可以先跳過，這些步驟之後還能在電腦端介面上看到。"
    override val connectInterfacesLabel = "目前網卡"
    override val connectManualContinue = "偵測不到？手動繼續"

    /**
     * appTitle has the same value in both objects; only the surrounding text is translated.
     */
    override val appTitle = "QuavoNo"
    override val btnStartReceive = "開始接收"
    override val btnStop = "停止"

    override val sectionWater = "水位閉環"
    override val sectionPlayback = "播放鏈路（Oboe / AAudio）"
    override val sectionNetwork = "網路（UDP）"
    override val sectionStability = "穩定性"
    override val sectionAddress = "本機位址（PC 端手動填這個）"
    override val sectionSettings = "設定"
    override val sectionVersion = "版本"

    override val sectionMic = "上行麥克風"
    override val sectionLog = "日誌"
    override val settingsReplayGuide = "重新查看引導"

    /**
     * These are the tab labels. tabSettings repeats the text of sectionSettings and tabLog repeats
     * sectionLog, but they are separate fields, so editing one does not change the other.
     */
    override val tabHome = "連線"
    override val tabSettings = "設定"
    override val tabLog = "日誌"
}
