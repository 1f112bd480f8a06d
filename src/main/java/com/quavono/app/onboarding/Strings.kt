/*
 * Declares, as read-only properties, every piece of text the Android screens show, grouped into
 * onboarding, main screen and tabs. Every language object must implement all of them, so adding a
 * property here stops compilation until each implementation supplies it. stringsFor maps each
 * AppLanguage to its text object, and LocalStrings exposes the current one to Compose.
 */
package com.quavono.app.onboarding

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * All Android-side user-facing text in one place.
 */
interface Strings {
    /**
     * Lets callers find out which AppLanguage a Strings instance was built for.
     */
    val language: AppLanguage

    // navigation
    val next: String
    val back: String
    val skip: String
    val start: String
    val finish: String

    // onboarding
    val welcomeTitle: String
    val welcomeBody: String
    val languageTitle: String

    val intro1Title: String
    val intro1Body: String
    /**
     * Each list entry is a separate bullet or step, and each implementation chooses how many
     * entries to give.
     */
    val intro1Bullets: List<String>

    val intro2Title: String
    val intro2Body: String
    val intro2Bullets: List<String>

    val connectTitle: String
    val connectBody: String
    val connectCableHint: String
    val connectSteps: List<String>
    val connectWaiting: String
    val connectDetected: String
    val connectNextBlocked: String
    val connectSkipHint: String
    val connectInterfacesLabel: String
    val connectManualContinue: String

    // main screen
    val appTitle: String
    val btnStartReceive: String
    val btnStop: String
    val sectionWater: String
    val sectionPlayback: String
    val sectionNetwork: String
    val sectionStability: String
    val sectionAddress: String
    val sectionSettings: String
    val sectionVersion: String
    val sectionMic: String
    val sectionLog: String

    val settingsReplayGuide: String

    // tabs
    val tabHome: String
    val tabSettings: String
    val tabLog: String
}

/**
 * Gives ZhCn when no provider is set above.
 */
val LocalStrings: ProvidableCompositionLocal<Strings> = staticCompositionLocalOf<Strings> { ZhCn }

/**
 * The when has no else branch, so a new AppLanguage value will not compile until it is mapped
 * here.
 */
fun stringsFor(language: AppLanguage): Strings = when (language) {
    AppLanguage.ZH_CN -> ZhCn
    AppLanguage.ZH_TW -> ZhTw
    AppLanguage.JA -> Ja
    AppLanguage.EN -> En
}
