/*
 * Supplies the English text for the Strings contract and is marked with AppLanguage.EN, so this
 * set can be chosen by language. The values follow the flow of the screens: shared navigation
 * buttons, welcome, language choice, two introduction pages, the cable connection step, then the
 * main screen's sections and tabs. Bullet and step texts are lists, so each item stays a separate
 * entry.
 */
package com.quavono.app.onboarding

object En : Strings {
    override val language = AppLanguage.EN

    override val next = "Next"
    override val back = "Back"
    override val skip = "Skip guide"
    override val start = "Get started"
    override val finish = "Done"

    override val welcomeTitle = "Welcome to QuavoNo"
    override val welcomeBody =
        "Turn your phone into a wireless speaker for your PC — or the other way round, and use your phone as the PC's microphone."

    override val languageTitle = "Choose your language"

    override val intro1Title = "Your phone as a PC speaker"
    override val intro1Body =
        "Whatever your PC plays is sent to the phone in real time and comes out of its speaker or headphones."
    override val intro1Bullets = listOf(
        "PC side: captures the system output (WASAPI loopback)",
        "Phone side: low-latency playback, no stutter, no crackle",
        "The link between them: a single USB cable",
    )

    override val intro2Title = "Why the latency is low"
    override val intro2Body = "No compression, no codec, no server. Audio travels straight between your PC and phone."
    override val intro2Bullets = listOf(
        "Uncompressed — no encode/decode step at all",
        "Never leaves your local network",
        "About 45 ms end to end, close enough for lip sync",
    )

    override val connectTitle = "Connect the cable first"
    override val connectBody =
        "Connect your phone to the PC with a USB cable and turn on USB tethering on the phone."
    override val connectCableHint =
        "Not sure what a USB cable is? Take the cable you normally use to charge your phone, plug the phone into the PC and see — if it can carry data, it works."
    /**
     * The steps run in the order the user performs them. The last step refers to the status that
     * connectWaiting and connectDetected describe.
     */
    override val connectSteps = listOf(
        "Connect the phone to the PC with the cable",
        "Pull down the notification shade on the phone and tap \"USB\"",
        "Choose \"USB tethering\"",
        "Wait until the status below turns green",
    )
    override val connectWaiting = "USB tethering not detected yet"
    override val connectDetected = "USB tethering detected — you can continue"
    /**
     * This pairs with connectManualContinue, which offers a way past the connection check when
     * detection fails.
     */
    override val connectNextBlocked = "\"Next\" becomes available once connected"
    override val connectSkipHint =
        "You can also skip this; the same steps are shown on the PC side."
    override val connectInterfacesLabel = "Interfaces"
    override val connectManualContinue = "Not detected? Continue anyway"

    override val appTitle = "QuavoNo"
    override val btnStartReceive = "Start receiving"
    override val btnStop = "Stop"
    override val sectionWater = "Watermark control"
    override val sectionPlayback = "Playback path (Oboe / AAudio)"
    override val sectionNetwork = "Network (UDP)"
    override val sectionStability = "Stability"
    override val sectionAddress = "This device's address (enter it on the PC)"
    override val sectionSettings = "Settings"
    override val sectionVersion = "Version"
    override val sectionMic = "Uplink microphone"
    override val sectionLog = "Log"

    /**
     * tabSettings and sectionSettings hold the same word but are separate keys, so each can be
     * worded independently.
     */
    override val settingsReplayGuide = "Show the guide again"
    override val tabHome = "Connection"
    override val tabSettings = "Settings"
    override val tabLog = "Log"
}
