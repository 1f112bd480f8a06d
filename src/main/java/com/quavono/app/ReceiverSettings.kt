/*
 * Holds the receiver's configuration as one immutable value with a default for every field, so
 * calling the constructor with no arguments gives a complete default configuration.
 */
package com.quavono.app

import com.quavono.app.audio.Protocol
import com.quavono.app.onboarding.AppLanguage

/**
 * Being a data class, a changed setting means a new instance made with copy, and equality compares
 * every field.
 */
data class ReceiverSettings(
    val port: Int = Protocol.DEFAULT_AUDIO_PORT,
    val requestExclusive: Boolean = true,
    val autoTargetWater: Boolean = true,
    val mediaUsage: Boolean = true,
    val manualTargetWaterMs: Int = 30,
    val keepScreenOn: Boolean = false,
    val micEnabled: Boolean = true,
    val micVoiceMode: Boolean = true,
    val micAec: Boolean = true,
    val micNs: Boolean = true,
    val micAgc: Boolean = false,
    val language: AppLanguage = AppLanguage.ZH_CN,
)
