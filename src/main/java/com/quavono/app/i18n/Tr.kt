/*
 * Translates UI text at runtime, reading the current language from
 * QuavoNoStateHolder.liveSettings on every call, so nothing is cached and a language change takes
 * effect on the next lookup. Fixed strings go through t, which uses the zh-CN text itself as the
 * key into a table of (ZH_TW, JA, EN) triples. Strings that carry numbers, ports or versions have
 * their own helpers that build the whole sentence for each language, so word order can differ, as
 * in JA putting the version before the verb. No when in these helpers has an else branch, so
 * adding an AppLanguage value stops compilation until every helper covers it.
 */
package com.quavono.app.i18n

import com.quavono.app.QuavoNoStateHolder
import com.quavono.app.onboarding.AppLanguage

/**
 * Runtime translation: source strings are authored in zh-CN and looked up against a
 * table for zh-TW / ja / en. Unknown keys and zh-CN fall through to the Chinese
 * string itself, so a missed entry degrades to Chinese rather than blank.
 *
 * Usage:  Tr.t("参数核对") / Tr.frames(512)
 */
object Tr {

    /**
     * Read fresh on each call with no memo, so every helper reflects whatever liveSettings holds
     * at that moment. Text a caller built earlier stays in the old language until the caller asks
     * again.
     */
    private fun current(): AppLanguage = QuavoNoStateHolder.liveSettings.language

    // zh-CN key -> (ZH_TW, JA, EN)
    private val table: Map<String, Triple<String, String, String>> = mapOf(

        // ---- Parameter check and mic / playback settings ----
        "参数核对" to Triple("參數核對", "パラメータ確認", "Parameters"),
        "语音链路（VOICE_COMMUNICATION）" to Triple(
            "語音鏈路（VOICE_COMMUNICATION）", "音声リンク（VOICE_COMMUNICATION）", "Voice link (VOICE_COMMUNICATION)"
        ),
        "关闭后拿到原始信号，但也就没有回声消除了" to Triple(
            "關閉後取得原始訊號，但也沒有回聲消除了",
            "オフにすると生の信号になるが、エコー除去も効かなくなる",
            "Off gives you the raw signal, but no echo cancellation either"
        ),
        "回声消除（AEC）" to Triple("回聲消除（AEC）", "エコー除去（AEC）", "Echo cancellation (AEC)"),
        "消除手机扬声器放出来的回声；生效后不再压低你的声音" to Triple(
            "消除手機揚聲器放出的回聲；生效後不再壓低你的聲音",
            "スマホのスピーカーから回り込む音を除去。有効なら声を絞らなくなる",
            "Removes echo from the phone speaker; once active your voice is no longer ducked"
        ),
        "需要先打开语音链路" to Triple("需要先開啟語音鏈路", "先に音声リンクをオンにしてください", "Turn on the voice link first"),
        "降噪（NS）" to Triple("降噪（NS）", "ノイズ抑制（NS）", "Noise suppression (NS)"),
        "压掉稳定底噪，对风扇声、电流声有效" to Triple(
            "壓掉穩定底噪，對風扇聲、電流聲有效",
            "定常ノイズを抑える。ファン音や電気ノイズに有効",
            "Suppresses steady background noise such as fans and hum"
        ),
        "自动增益（AGC）" to Triple("自動增益（AGC）", "自動利得（AGC）", "Auto gain (AGC)"),
        "默认关闭：它会把底噪一起抬起来" to Triple(
            "預設關閉：它會把底噪一起抬高", "既定はオフ。暗騒音も一緒に持ち上がる",
            "Off by default: it lifts the noise floor along with your voice"
        ),
        "按「媒体 / 音乐」播放" to Triple(
            "按「媒體 / 音樂」播放", "「メディア / 音楽」として再生", "Play as media / music"
        ),
        "关掉会按「游戏」声明。多扬声器设备低音单元不出声时，两个都试一下" to Triple(
            "關掉會按「遊戲」宣告。多揚聲器裝置低音單元不出聲時，兩個都試一下",
            "オフにすると「ゲーム」として宣言します。多スピーカー機で低音が出ないときは両方試してください",
            "Off declares it as game audio. If the woofers stay silent on a multi-speaker device, try both"
        ),
        "手机音量" to Triple("手機音量", "スマホ音量", "Phone volume"),
        "由 PC 端滑条控制" to Triple("由 PC 端滑桿控制", "PC 側スライダーで調整", "Set by the PC slider"),

        // ---- Section titles and status values ----
        "稳定性" to Triple("穩定性", "安定性", "Stability"),
        "网络（UDP）" to Triple("網路（UDP）", "ネットワーク（UDP）", "Network (UDP)"),
        "正在使用" to Triple("正在使用", "使用中", "In use"),
        "支持但未使用" to Triple("支援但未使用", "対応・未使用", "Supported, unused"),
        "设备不支持" to Triple("裝置不支援", "非対応", "Unsupported"),
        "不可用" to Triple("不可用", "利用不可", "N/A"),

        // ---- Stream / receive ----
        "等待数据" to Triple("等待資料", "データ待ち", "Waiting for data"),
        "流式中" to Triple("串流中", "ストリーミング中", "Streaming"),
        "已停止" to Triple("已停止", "停止中", "Stopped"),
        "重开中" to Triple("重開中", "再起動中", "Reopening"),
        "故障" to Triple("故障", "障害", "Fault"),

        // ---- Sender ----
        "发送端" to Triple("發送端", "送信側", "Sender"),
        "测试音" to Triple("測試音", "テスト音", "Test tone"),
        "听到了" to Triple("聽到了", "聞こえた", "Heard it"),
        "没听到" to Triple("沒聽到", "聞こえない", "Didn't hear"),
        "稍后" to Triple("稍後", "後で", "Later"),

        // ---- Update dialog ----
        "立即下载" to Triple("立即下載", "今すぐダウンロード", "Download now"),
        "不再提示此版本" to Triple("不再提示此版本", "このバージョンを通知しない", "Skip this version"),
        "检查更新" to Triple("檢查更新", "更新を確認", "Check for updates"),
        "扫描输出设备" to Triple("掃描輸出裝置", "出力デバイスをスキャン", "Scan output devices"),
        "清空日志" to Triple("清空日誌", "ログを消去", "Clear log"),
        "尚未检查" to Triple("尚未檢查", "未確認", "Not checked yet"),

        // ---- Output latency hint ----
        "仅展示" to Triple("僅展示", "表示のみ", "Display only"),

        // ---- Output-route status ----
        "正常" to Triple("正常", "正常", "Normal"),
        "已压低 20 dB" to Triple("已壓低 20 dB", "20 dB 低減中", "Ducked 20 dB"),
        "独占失败" to Triple("獨佔失敗", "排他失敗", "Exclusive failed"),

        // ---- Metric labels and hints ----
        "共享模式" to Triple("共享模式", "共有モード", "Shared mode"),
        "剔除开流停顿" to Triple("剔除開流停頓", "ストリーム開始時を除外", "Startup gap excluded"),
        "绕开混音层的关键" to Triple("繞開混音層的關鍵", "ミキサ層を迂回する鍵", "Bypasses the mixer"),
        "应 ≤ burst" to Triple("應 ≤ burst", "burst 以下が理想", "Should be ≤ burst"),
        "不计欠载" to Triple("不計欠載", "アンダーラン不算", "Not counted"),
        "闭环控制量" to Triple("閉環控制量", "閉ループ制御量", "Control variable"),
        "与上一行同批样本" to Triple("與上一行同批樣本", "上の行と同じサンプル", "Same samples as above"),
        "原生累计，不会重置" to Triple("原生累計，不會重置", "ネイティブ累計・リセットなし", "Native cumulative, never reset"),
        "环里没数据，多半是网络成串丢包" to Triple(
            "環裡沒資料，多半是網路成串丟包", "リング枯渇（バースト損失が多い）", "Ring starved, likely burst loss"
        ),
        "回调迟到，调度问题" to Triple("回呼遲到，排程問題", "コールバック遅延（スケジューリング）", "Late callback (scheduling)"),
        "本设备未提供 getXRunCount" to Triple(
            "本裝置未提供 getXRunCount", "この端末は getXRunCount 非対応", "getXRunCount unavailable"
        ),
        "水位最低值（1 s 窗口）" to Triple("水位最低值（1 秒視窗）", "水位最小値（1 秒窓）", "Min buffer (1 s window)"),
        "水位平均值（1 s 窗口）" to Triple("水位平均值（1 秒視窗）", "水位平均値（1 秒窓）", "Avg buffer (1 s window)"),
        "水位历史最低（回调入口）" to Triple(
            "水位歷史最低（回呼入口）", "水位の過去最低（コールバック入口）", "Lowest ever (callback entry)"
        ),
        "当前水位" to Triple("目前水位", "現在の水位", "Current buffer"),
        "目标（低谷）" to Triple("目標（低谷）", "目標（谷）", "Target (trough)"),
        "重采样比率" to Triple("重取樣比率", "リサンプル比", "Resample ratio"),
        "链路抖动 P50" to Triple("鏈路抖動 P50", "リンク揺らぎ P50", "Link jitter P50"),
        "链路抖动 P99" to Triple("鏈路抖動 P99", "リンク揺らぎ P99", "Link jitter P99"),
        "采样率" to Triple("取樣率", "サンプルレート", "Sample rate"),
        "声道" to Triple("聲道", "チャンネル", "Channels"),
        "回调帧数上限" to Triple("回呼幀數上限", "コールバック最大フレーム", "Max callback frames"),
        "回调最大间隔" to Triple("回呼最大間隔", "コールバック最大間隔", "Max callback gap"),
        "回调间隔峰值" to Triple("回呼間隔峰值", "コールバック間隔ピーク", "Callback gap peak"),
        "输出延迟" to Triple("輸出延遲", "出力レイテンシ", "Output latency"),
        "Oboe 缓冲" to Triple("Oboe 緩衝", "Oboe バッファ", "Oboe buffer"),
        "独占模式（拿不到会自动回退共享）" to Triple(
            "獨佔模式（拿不到會自動回退共享）", "排他モード（不可なら共有へ）", "Exclusive (falls back to shared)"
        ),
        "开流尝试" to Triple("開流嘗試", "ストリーム開始試行", "Open attempts"),
        "开流代数" to Triple("開流代數", "ストリーム世代", "Stream generation"),
        "回调次数" to Triple("回呼次數", "コールバック回数", "Callbacks"),
        "已播放" to Triple("已播放", "再生済み", "Played"),
        "收包" to Triple("收包", "受信パケット", "Packets received"),
        "收包速率" to Triple("收包速率", "受信レート", "Packet rate"),
        "丢包" to Triple("丟包", "損失", "Lost"),
        "乱序" to Triple("亂序", "順序逆転", "Out of order"),
        "畸形包" to Triple("畸形包", "不正パケット", "Malformed"),
        "最后一包距今" to Triple("最後一包距今", "最終パケットからの経過", "Since last packet"),
        "发送端重启" to Triple("發送端重啟", "送信側の再起動", "Sender restarts"),
        "时间线跳变" to Triple("時間線跳變", "タイムライン跳び", "Timeline jumps"),
        "欠载次数" to Triple("欠載次數", "アンダーラン回数", "Underruns"),
        "欠载补静音" to Triple("欠載補靜音", "アンダーラン無音補填", "Silence on underrun"),
        "├ 读端饥饿" to Triple("├ 讀端飢餓", "├ 読み手の枯渇", "├ Read starved"),
        "└ 硬件 xrun" to Triple("└ 硬體 xrun", "└ ハードウェア xrun", "└ Hardware xrun"),
        "启动垫水位" to Triple("啟動墊水位", "起動時プリフィル", "Startup prefill"),
        "缺包补静音" to Triple("缺包補靜音", "欠落の無音補填", "Silence on loss"),
        "积压丢帧" to Triple("積壓丟幀", "滞留ドロップ", "Backlog drops"),
        "环缓冲溢出" to Triple("環緩衝溢出", "リング溢れ", "Ring overflow"),
        "时间线重建" to Triple("時間線重建", "タイムライン再構築", "Timeline rebuild"),
        "重开流" to Triple("重開流", "再オープン", "Reopen"),
        "最近重开原因" to Triple("最近重開原因", "直近の再オープン理由", "Last reopen reason"),
        "UDP 端口" to Triple("UDP 埠", "UDP ポート", "UDP port"),

        // ---- Setting labels, mic and reopen figures, notes ----
        "保持屏幕常亮" to Triple("保持螢幕常亮", "画面を常時点灯", "Keep screen on"),
        "自动目标水位" to Triple("自動目標水位", "目標水位を自動調整", "Auto target buffer"),
        "上行已发送" to Triple("上行已送出", "上り送信済み", "Uplink sent"),
        "上行电平" to Triple("上行電平", "上りレベル", "Uplink level"),
        "重开次数" to Triple("重開次數", "再オープン回数", "Reopen count"),
        "端口与独占模式的改动在下次“开始接收”时生效。" to Triple(
            "埠與獨佔模式的改動在下次「開始接收」時生效。",
            "ポートと排他モードの変更は次回「受信開始」時に反映されます。",
            "Port and exclusive-mode changes take effect the next time you start receiving."
        ),
        "需要重启接收才生效；PC 端要选虚拟麦克风（如 CABLE Input）" to Triple(
            "需要重啟接收才生效；PC 端要選虛擬麥克風（如 CABLE Input）",
            "受信の再起動で反映。PC 側で仮想マイク（CABLE Input など）を選択してください。",
            "Takes effect after restarting the receiver; select a virtual mic (e.g. CABLE Input) on the PC."
        ),
        "刚才那声 1 kHz 提示音，你听到了吗？" to Triple(
            "剛才那聲 1 kHz 提示音，你聽到了嗎？",
            "先ほどの 1 kHz テスト音は聞こえましたか？",
            "Did you hear that 1 kHz test tone?"
        ),
        "这是发现“被静默重路由到蓝牙/其他输出”的唯一务实手段——API 层检测不到，只能靠耳朵。" to Triple(
            "這是發現「被靜默重路由到藍牙/其他輸出」的唯一務實手段——API 層檢測不到，只能靠耳朵。",
            "Bluetooth などへ無言で再ルーティングされる問題を検出する唯一の実用的手段です（API では検知できません）。",
            "The only practical way to catch silent re-routing to Bluetooth or another output — the APIs cannot see it."
        ),
        "更新包会用浏览器下载，下载完点开安装即可覆盖，设置和数据都不会丢。" to Triple(
            "更新包會用瀏覽器下載，下載完點開安裝即可覆蓋，設定和資料都不會遺失。",
            "更新はブラウザでダウンロードされ、開いてインストールすれば上書きされます。設定とデータは保持されます。",
            "The update downloads in your browser; open it to install over the current version. Settings and data are kept."
        ),

        // ---- Misc values ----
        "未检测到可用 IPv4 地址" to Triple("未偵測到可用 IPv4 位址", "有効な IPv4 アドレスが見つかりません", "No usable IPv4 address found"),
        "尚未收到数据" to Triple("尚未收到資料", "まだデータを受信していません", "No data received yet"),
        "独占 48k → 独占原生 → 共享" to Triple("獨佔 48k → 獨佔原生 → 共享", "排他 48k → 排他ネイティブ → 共有", "Exclusive 48k → exclusive native → shared"),
        "限 ±0.1%" to Triple("限 ±0.1%", "±0.1% 制限", "Limited to ±0.1%"),
        "读端到底见过多干" to Triple("讀端到底見過多乾", "読み手が見た最小値", "Driest the reader has seen"),
        "我们的环没料" to Triple("我們的環沒料", "リングにデータ無し", "Our ring had no data"),
        "回调没赶上" to Triple("回呼沒趕上", "コールバックが間に合わず", "Callback missed its deadline"),

        // ---- Prefixes ----
        "上行麦克风未运行：" to Triple("上行麥克風未執行：", "マイク送信が動作していません：", "Uplink mic not running: "),
    )

    /**
     * Only reports whether the key has a table entry. It says nothing about what t returns, since
     * under ZH_CN t returns the key unchanged whether or not it is present. Already-translated
     * text such as "Stability" returns false because only zh-CN strings are keys.
     */
    fun known(zh: String): Boolean = table.containsKey(zh)

    /**
     * Looks up by exact string equality, so a key must match the table character for character,
     * including full-width punctuation and spaces. For example, "回声消除（AEC）" uses full-width
     * parentheses, and a half-width "(" would miss and fall back to the Chinese text.
     */
    fun t(zh: String): String {
        val lang = current()
        // ZH_CN returns before the lookup, so Chinese text never needs a table entry and missing
        // entries cost nothing in that language.
        if (lang == AppLanguage.ZH_CN) return zh
        // An unknown key is returned as given. For example, t("未知") under EN yields "未知", and a
        // null-free, non-blank input always yields non-blank output.
        val triple = table[zh] ?: return zh
        return when (lang) {
            AppLanguage.ZH_TW -> triple.first
            AppLanguage.JA -> triple.second
            AppLanguage.EN -> triple.third
            // Never reached because of the early return above, but required so the when expression
            // covers every AppLanguage value.
            AppLanguage.ZH_CN -> zh
        }
    }

    // Parameterised "<count> <unit>" helpers.
    fun frames(value: Number): String = when (current()) {
        // The value is inserted through its toString, so the caller decides the number format. An
        // Int 512 prints "512 frames" and a Double 1.5 prints "1.5 frames". The unit word is fixed
        // in every branch regardless of the count.
        AppLanguage.ZH_TW -> "$value 幀"
        AppLanguage.JA -> "$value フレーム"
        AppLanguage.EN -> "$value frames"
        AppLanguage.ZH_CN -> "$value 帧"
    }

    /**
     * ZH_TW and ZH_CN share the same measure word, so both branches produce identical text, e.g.
     * "3 次".
     */
    fun times(value: Number): String = when (current()) {
        AppLanguage.ZH_TW -> "$value 次"
        AppLanguage.JA -> "$value 回"
        AppLanguage.EN -> "$value times"
        AppLanguage.ZH_CN -> "$value 次"
    }

    /**
     * Same shape as frames. Only JA and EN differ from the shared Chinese "包".
     */
    fun packets(value: Number): String = when (current()) {
        AppLanguage.ZH_TW -> "$value 包"
        AppLanguage.JA -> "$value パケット"
        AppLanguage.EN -> "$value packets"
        AppLanguage.ZH_CN -> "$value 包"
    }

    /**
     * Takes an already formatted String rather than a number, so rounding is left to the caller
     * and the helper only appends the unit. For example, "47.5" under EN gives "47.5 pkt/s".
     */
    fun packetsPerSecond(value: String): String = when (current()) {
        AppLanguage.ZH_TW -> "$value 包/秒"
        AppLanguage.JA -> "$value パケット/秒"
        AppLanguage.EN -> "$value pkt/s"
        AppLanguage.ZH_CN -> "$value 包/秒"
    }

    /**
     * EN puts the count inside the sentence ("Reopened 2 times"), while the other languages append
     * it after the label ("重开次数 2").
     */
    fun reopens(value: Int): String = when (current()) {
        AppLanguage.ZH_TW -> "重開次數 $value"
        AppLanguage.JA -> "再オープン回数 $value"
        AppLanguage.EN -> "Reopened $value times"
        AppLanguage.ZH_CN -> "重开次数 $value"
    }

    /**
     * The "ms" unit is left in Latin letters in every language, so only the label part changes.
     */
    fun manualTarget(value: Int): String = when (current()) {
        AppLanguage.ZH_TW -> "手動目標：$value ms"
        AppLanguage.JA -> "手動ターゲット：$value ms"
        AppLanguage.EN -> "Manual target: $value ms"
        AppLanguage.ZH_CN -> "手动目标：$value ms"
    }

    /**
     * Braces around port delimit the template. Kotlin would otherwise read a CJK letter written
     * right after the name as part of the identifier, so keep them when editing the Chinese or
     * Japanese text.
     */
    fun listeningPort(port: Int): String = when (current()) {
        AppLanguage.ZH_TW -> "監聽埠 ${port}。USB 網路共用時，PC 端通常能自動探索閘道位址，無需手動填寫。"
        AppLanguage.JA -> "待受ポート ${port}。USB テザリングでは PC 側が通常ゲートウェイを自動検出するため、入力不要です。"
        AppLanguage.EN -> "Listening on port $port. With USB tethering the PC usually finds the gateway automatically, no manual input needed."
        AppLanguage.ZH_CN -> "监听端口 ${port}。USB 网络共享时，PC 端通常能自动发现网关地址，无需手填。"
    }

    /**
     * Inserts version exactly as given, with no "v" prefix, unlike currentVersionLine and
     * currentVersionShort, which add one.
     */
    fun newVersionTitle(version: String): String = when (current()) {
        AppLanguage.ZH_TW -> "發現新版本 $version"
        AppLanguage.JA -> "新しいバージョン $version があります"
        AppLanguage.EN -> "Version $version available"
        AppLanguage.ZH_CN -> "发现新版本 $version"
    }

    /**
     * Prefixes "v" itself, so passing "1.2.3" gives "You are on v1.2.3.", while passing "v1.2.3"
     * would print "vv1.2.3".
     */
    fun currentVersionLine(version: String): String = when (current()) {
        AppLanguage.ZH_TW -> "目前版本 v${version}。"
        AppLanguage.JA -> "現在のバージョンは v$version です。"
        AppLanguage.EN -> "You are on v$version."
        AppLanguage.ZH_CN -> "当前版本 v${version}。"
    }

    /**
     * JA places the version before the verb ("1.2.3 をダウンロード"), while the other languages put it
     * after.
     */
    fun downloadVersion(version: String): String = when (current()) {
        AppLanguage.ZH_TW -> "下載 $version"
        AppLanguage.JA -> "$version をダウンロード"
        AppLanguage.EN -> "Download $version"
        AppLanguage.ZH_CN -> "下载 $version"
    }

    /**
     * frames is printed as an Int and ms as a pre-formatted String. For example, buffered(480,
     * "10.0") under EN gives "480 frames / 10.0 ms".
     */
    fun buffered(frames: Int, ms: String): String = when (current()) {
        AppLanguage.ZH_TW -> "$frames 幀 / $ms ms"
        AppLanguage.JA -> "$frames フレーム / $ms ms"
        AppLanguage.EN -> "$frames frames / $ms ms"
        AppLanguage.ZH_CN -> "$frames 帧 / $ms ms"
    }

    /**
     * ZH_TW and JA produce identical text because both use the same characters for buffer level
     * and target. Both values arrive already formatted.
     */
    fun waterSummary(water: String, target: String): String = when (current()) {
        AppLanguage.ZH_TW -> "$water ms 水位 · 目標 $target ms"
        AppLanguage.JA -> "$water ms 水位 · 目標 $target ms"
        AppLanguage.EN -> "$water ms buffered · target $target ms"
        AppLanguage.ZH_CN -> "$water ms 水位 · 目标 $target ms"
    }

    /**
     * Short form with the "v" prefix, e.g. "1.2.3" under EN gives "Current v1.2.3".
     */
    fun currentVersionShort(version: String): String = when (current()) {
        AppLanguage.ZH_TW -> "目前 v$version"
        AppLanguage.JA -> "現在 v$version"
        AppLanguage.EN -> "Current v$version"
        AppLanguage.ZH_CN -> "当前 v$version"
    }

    /**
     * water and target are pre-formatted Strings, and underruns is a Long printed in full. For
     * example, ("12.5", "20", 3) under EN gives "Buffer 12.5 ms / target 20 ms · underruns 3".
     */
    fun notifDetail(water: String, target: String, underruns: Long): String = when (current()) {
        AppLanguage.ZH_TW -> "水位 $water ms / 目標 $target ms · 欠載 $underruns"
        AppLanguage.JA -> "水位 $water ms / 目標 $target ms · アンダーラン $underruns"
        AppLanguage.EN -> "Buffer $water ms / target $target ms · underruns $underruns"
        AppLanguage.ZH_CN -> "水位 $water ms / 目标 $target ms · 欠载 $underruns"
    }

    /**
     * The port is printed as a plain Int with no grouping, e.g. 50000 stays "50000".
     */
    fun notifWaiting(port: Int): String = when (current()) {
        AppLanguage.ZH_TW -> "等待 PC 資料（埠 ${port}）"
        AppLanguage.JA -> "PC のデータ待ち（ポート ${port}）"
        AppLanguage.EN -> "Waiting for PC data (port $port)"
        AppLanguage.ZH_CN -> "等待 PC 数据（端口 ${port}）"
    }

    /**
     * Takes no parameters, but still resolves the language at call time.
     */
    fun notifReopening(): String = when (current()) {
        AppLanguage.ZH_TW -> "正在重開音訊串流…"
        AppLanguage.JA -> "オーディオストリームを再オープン中…"
        AppLanguage.EN -> "Reopening audio stream…"
        AppLanguage.ZH_CN -> "正在重开音频流…"
    }

    // A given reason is shown as-is; only a missing one gets the generic fault text.
    fun notifFault(reason: String?): String = when (current()) {
        // Only null triggers the fallback. An empty string is non-null, so it is shown as empty
        // text. The reason itself is never passed through the table, so it appears in whatever
        // language the caller built it in.
        AppLanguage.ZH_TW -> reason ?: "音訊串流故障"
        AppLanguage.JA -> reason ?: "オーディオストリーム障害"
        AppLanguage.EN -> reason ?: "Audio stream fault"
        AppLanguage.ZH_CN -> reason ?: "音频流故障"
    }

    /**
     * Fixed label resolved per call. If the language changes later, text already handed out keeps
     * the earlier language.
     */
    fun notifChannelPlayback(): String = when (current()) {
        AppLanguage.ZH_TW -> "音訊播放"
        AppLanguage.JA -> "オーディオ再生"
        AppLanguage.EN -> "Audio playback"
        AppLanguage.ZH_CN -> "音频播放"
    }

    /**
     * "QuavoNo" stays untranslated in every branch, and only the surrounding words change.
     */
    fun notifChannelDescription(): String = when (current()) {
        AppLanguage.ZH_TW -> "QuavoNo 接收端播放狀態"
        AppLanguage.JA -> "QuavoNo 受信側の再生状態"
        AppLanguage.EN -> "QuavoNo receiver playback status"
        AppLanguage.ZH_CN -> "QuavoNo 接收端播放状态"
    }

    /**
     * ZH_TW, JA and ZH_CN share the same characters for stop, so one branch covers all three and
     * only EN differs.
     */
    fun actionStop(): String = when (current()) {
        AppLanguage.ZH_TW, AppLanguage.JA, AppLanguage.ZH_CN -> "停止"
        AppLanguage.EN -> "Stop"
    }

    /**
     * Returns a full sentence naming the user as the source of the reopen, not a short verb, so
     * the text reads as a reason rather than a label.
     */
    fun actionReopen(): String = when (current()) {
        AppLanguage.ZH_TW -> "使用者手動要求重開"
        AppLanguage.JA -> "ユーザーによる手動再オープン"
        AppLanguage.EN -> "Manual reopen requested by user"
        AppLanguage.ZH_CN -> "用户手动要求重开"
    }

    /**
     * Only the ZH_CN text carries the extra clause saying the log need not be understood. The
     * other languages stop after stating its purpose.
     */
    fun logNote(): String = when (current()) {
        AppLanguage.ZH_TW -> "診斷日誌（僅中文）—— 技術排查用"
        AppLanguage.JA -> "診断ログ（中国語のみ）— 技術調査用"
        AppLanguage.EN -> "Diagnostic log (Chinese only) — for troubleshooting"
        AppLanguage.ZH_CN -> "诊断日志（仅中文）—— 技术排查用，不需要读懂也能用"
    }

    /**
     * The label half of a pair. The matching figures come from stallValue, which is built
     * separately.
     */
    fun stallLabel(): String = when (current()) {
        AppLanguage.ZH_TW -> "網路成串停頓"
        AppLanguage.JA -> "ネットワークの連続停止"
        AppLanguage.EN -> "Burst stalls"
        AppLanguage.ZH_CN -> "网络成串停顿"
    }

    /**
     * Combines a count with the longest stall. The language is read once into lang, so both the
     * rounding and the branch choice use one snapshot.
     */
    fun stallValue(events: Long, maxMs: Double): String {
        val lang = current()
        // "%.0f" rounds to a whole number before any branch, so every language shows the same
        // figure. For example, 187.6 becomes "188" and 0.4 becomes "0".
        val max = "%.0f".format(maxMs)
        return when (lang) {
            AppLanguage.ZH_TW -> "$events 次 / 最長 $max ms"
            AppLanguage.JA -> "$events 回 / 最大 $max ms"
            AppLanguage.EN -> "$events times / max $max ms"
            AppLanguage.ZH_CN -> "$events 次 / 最长 $max ms"
        }
    }

    /**
     * The label half of a pair, shown with catchUpValue's count.
     */
    fun catchUpLabel(): String = when (current()) {
        AppLanguage.ZH_TW -> "停頓後追趕"
        AppLanguage.JA -> "停止後の追い上げ"
        AppLanguage.EN -> "Catch-up bursts"
        AppLanguage.ZH_CN -> "停顿后追赶"
    }

    /**
     * The count carries a built-in hint that catch-ups appearing alongside stalls point to a link
     * problem. For example, 4 under EN gives "4 times (paired with stalls = link problem)".
     */
    fun catchUpValue(events: Long): String = when (current()) {
        AppLanguage.ZH_TW -> "$events 次（與停頓成對出現即為鏈路問題）"
        AppLanguage.JA -> "$events 回（停止と対で出ればリンク問題）"
        AppLanguage.EN -> "$events times (paired with stalls = link problem)"
        AppLanguage.ZH_CN -> "$events 次（与停顿成对出现即为链路问题）"
    }

    /**
     * A fixed advice paragraph with no parameters. Every language gives the same two steps in the
     * same order: first switch to USB tethering, then, if a hotspot is still needed, move it from
     * 5 GHz to 2.4 GHz.
     */
    fun stallAdvice(): String = when (current()) {
        AppLanguage.ZH_TW -> "偵測到網路成串停頓，聲音會斷續。若在用 WiFi 熱點：優先改用 USB 網路共用；若必須用熱點，把熱點頻段從 5 GHz 改成 2.4 GHz（部分網卡的 5 GHz 熱點會週期性停頓）。"
        AppLanguage.JA -> "ネットワークの連続停止を検出しました。音が途切れます。WiFi テザリングを使っている場合は、まず USB テザリングに切り替えてください。どうしても WiFi なら 5 GHz → 2.4 GHz に変更してください（一部の無線カードでは 5 GHz のホットスポットが周期的に停止します）。"
        AppLanguage.EN -> "Burst stalls detected — audio will stutter. On a WiFi hotspot, prefer USB tethering; if you must use WiFi, switch the hotspot from 5 GHz to 2.4 GHz (some adapters' 5 GHz hotspots stall periodically)."
        AppLanguage.ZH_CN -> "检测到网络成串停顿，声音会断续。若在用 WiFi 热点：优先改用 USB 网络共享；若必须用热点，把热点频段从 5 GHz 改成 2.4 GHz（部分网卡的 5 GHz 热点会周期性停顿）。"
    }
}
