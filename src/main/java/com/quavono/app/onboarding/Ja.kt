/*
 * Supplies the Japanese text for every entry that the Strings interface declares, as fixed values
 * on a singleton object. stringsFor returns this object for AppLanguage.JA. Each value is a
 * constant string or list, so reading one has no side effects and the order of access does not
 * matter.
 */
package com.quavono.app.onboarding

object Ja : Strings {
    /**
     * Reports JA so that code holding only a Strings reference can tell which language it has;
     * this matches the stringsFor branch that returns this object.
     */
    override val language = AppLanguage.JA
    override val next = "次へ"
    override val back = "戻る"
    override val skip = "ガイドをスキップ"
    override val start = "はじめる"
    override val finish = "完了"

    override val welcomeTitle = "QuavoNo へようこそ"
    override val welcomeBody = "スマホを PC のワイヤレススピーカーに。逆に、スマホを PC のマイクとしても使えます。"

    override val languageTitle = "言語を選択"

    override val intro1Title = "スマホを PC のスピーカーに"
    override val intro1Body = "PC で再生している音をそのままスマホへ送り、スマホのスピーカーやイヤホンで鳴らします。"
    /**
     * Bullet lists are read-only lists kept in the order written, and the trailing comma lets
     * entries be added or reordered without editing the line above.
     */
    override val intro1Bullets = listOf(
        "PC 側：システム出力の音を取得（WASAPI ループバック）",
        "スマホ側：低遅延で再生、途切れや音割れなし",
        "つなぐのは USB ケーブル 1 本だけ",
    )

    override val intro2Title = "なぜ低遅延なのか"
    override val intro2Body = "圧縮もエンコードもせず、サーバーも経由しません。音は PC とスマホの間を直接流れます。"
    override val intro2Bullets = listOf(
        "非圧縮・コーデックなしで、処理時間を丸ごと削減",
        "サーバーを経由せず、LAN 内で直接転送",
        "実測で端末間およそ 45 ミリ秒。動画の口元とほぼ一致します",
    )

    override val connectTitle = "まずケーブルを接続"
    override val connectBody = "スマホと PC を USB ケーブルでつなぎ、スマホの「USB テザリング」をオンにします。"
    override val connectCableHint = "USB ケーブルがどれか分からないときは、普段スマホを充電しているケーブルを PC につないでみてください。データ転送ができれば使えます。"
    /**
     * The four steps form a sequence that ends by pointing at a status indicator, so their order
     * carries meaning.
     */
    override val connectSteps = listOf(
        "USB ケーブルでスマホと PC を接続",
        "スマホの通知シェードを開き「USB」をタップ",
        "「USB テザリング」を選択",
        "下の状態が緑になれば準備完了です",
    )
    override val connectWaiting = "USB テザリングを検出していません"
    override val connectDetected = "USB テザリングを検出しました。続行できます"
    override val connectNextBlocked = "接続が成功すると「次へ」を押せます"
    override val connectSkipHint = "スキップしても、この手順は PC 側の画面でいつでも確認できます。"
    override val connectInterfacesLabel = "現在のインターフェース"
    override val connectManualContinue = "検出されない場合は手動で続行"

    override val appTitle = "QuavoNo"
    override val btnStartReceive = "受信開始"
    override val btnStop = "停止"

    override val sectionWater = "バッファ水位の制御"
    override val sectionPlayback = "再生経路（Oboe / AAudio）"
    override val sectionNetwork = "ネットワーク（UDP）"
    override val sectionStability = "安定性"
    override val sectionAddress = "この端末のアドレス（PC 側で入力）"
    override val sectionSettings = "設定"
    override val sectionVersion = "バージョン"
    override val sectionMic = "マイク送信"
    override val sectionLog = "ログ"
    override val settingsReplayGuide = "ガイドをもう一度見る"

    override val tabHome = "接続"
    override val tabSettings = "設定"
    override val tabLog = "ログ"
}
