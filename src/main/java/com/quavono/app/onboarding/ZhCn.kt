/*
 * Supplies the Simplified Chinese wording for every entry of Strings as constant values on a
 * singleton, so a screen gets its text by holding one Strings object and reading fields from it.
 * The language field ties this object to AppLanguage.ZH_CN, and ZhTw mirrors it field for field.
 * Any abstract property added to Strings must be given a value here as well, or the object will
 * not compile.
 */
package com.quavono.app.onboarding

object ZhCn : Strings {
    /**
     * Pairs this text set with ZH_CN; ZhTw keeps its own value, ZH_TW, so the two objects can be
     * told apart by this field.
     */
    override val language = AppLanguage.ZH_CN

    override val next = "下一步"
    override val back = "上一步"
    override val skip = "跳过引导"
    override val start = "开始使用"
    override val finish = "完成"

    override val welcomeTitle = "欢迎使用 QuavoNo"
    override val welcomeBody = "把手机变成电脑的无线音响——也可以反过来，让手机当电脑的麦克风。"

    override val languageTitle = "选择语言"

    override val intro1Title = "手机当电脑音响"
    override val intro1Body = "电脑上播放的任何声音，都会实时送到手机，用手机的扬声器或耳机放出来。"
    /**
     * An ordered list with three entries that match ZhTw's intro1Bullets one for one.
     */
    override val intro1Bullets = listOf(
        "电脑端：抓取系统输出的声音（WASAPI 环回）",
        "手机端：低延迟播放，不卡顿不爆音",
        "中间的通道：一根 USB 数据线",
    )

    override val intro2Title = "为什么延迟低"
    override val intro2Body = "没有编码压缩、不走服务器，声音直接在你的电脑和手机之间传。"
    override val intro2Bullets = listOf(
        "不经压缩，不做编解码，省掉一整段处理时间",
        "不经过任何服务器，局域网内直达",
        "实测端到端约 45 毫秒，看视频基本对得上口型",
    )

    override val connectTitle = "先连一根线"
    override val connectBody = "把手机和电脑用数据线连起来，并打开手机的「USB 网络共享」。"
    override val connectCableHint = "不知道 USB 线是什么？拿你平时给手机充电的那根线，把手机和电脑连上试试——能传数据就能用。"
    /**
     * Four steps in the order the user performs them. The last step points to a status line below;
     * connectWaiting and connectDetected hold its two wordings.
     */
    override val connectSteps = listOf(
        "用数据线连接手机和电脑",
        "手机上从顶部下拉通知栏，找到「USB」",
        "选择「USB 网络共享」（不同手机可能叫「共享网络」）",
        "看到下面的状态变成绿色就可以了",
    )
    /**
     * The not-yet-detected wording of the connection status. Its detected counterpart follows.
     */
    override val connectWaiting = "还没检测到 USB 网络共享"
    override val connectDetected = "已检测到 USB 网络共享，可以继续"
    override val connectNextBlocked = "连接成功后才能点「下一步」"
    override val connectSkipHint = "也可以先跳过，这些步骤之后还能在电脑端界面上看到。"
    override val connectInterfacesLabel = "当前网卡"
    override val connectManualContinue = "检测不到？手动继续"

    override val appTitle = "QuavoNo"
    override val btnStartReceive = "开始接收"
    override val btnStop = "停止"

    override val sectionWater = "水位闭环"
    override val sectionPlayback = "播放链路（Oboe / AAudio）"
    override val sectionNetwork = "网络（UDP）"
    override val sectionStability = "稳定性"
    override val sectionAddress = "本机地址（PC 端手动填这个）"
    override val sectionSettings = "设置"
    override val sectionVersion = "版本"

    override val sectionMic = "上行麦克风"
    override val sectionLog = "日志"
    override val settingsReplayGuide = "重新查看引导"

    override val tabHome = "连接"
    override val tabSettings = "设置"
    override val tabLog = "日志"
}
