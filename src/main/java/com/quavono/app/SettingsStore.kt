/*
 * Keeps receiver settings, the onboarding flag and a skipped update version in one private
 * SharedPreferences file. load builds a ReceiverSettings from the stored values and falls back to
 * fixed defaults for any key never written. save writes every field back in one editor batch, so a
 * load after a save returns the same values.
 */
package com.quavono.app

import android.content.Context
import android.content.SharedPreferences
import com.quavono.app.audio.Protocol
import com.quavono.app.onboarding.AppLanguage

class SettingsStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("quavono_settings", Context.MODE_PRIVATE)

    /**
     * A default here applies only until save has run once, since save writes every key; on a fresh
     * install, for example, port reads as 47810. An absent language tag reaches
     * AppLanguage.fromTag as null.
     */
    fun load(): ReceiverSettings =
        ReceiverSettings(
            port = prefs.getInt(KEY_PORT, Protocol.DEFAULT_AUDIO_PORT),
            requestExclusive = prefs.getBoolean(KEY_EXCLUSIVE, true),
            autoTargetWater = prefs.getBoolean(KEY_AUTO_TARGET, true),
            mediaUsage = prefs.getBoolean(KEY_MEDIA_USAGE, true),
            manualTargetWaterMs = prefs.getInt(KEY_MANUAL_TARGET, 30),
            keepScreenOn = prefs.getBoolean(KEY_KEEP_SCREEN_ON, false),
            micEnabled = prefs.getBoolean(KEY_MIC_ENABLED, true),
            micVoiceMode = prefs.getBoolean(KEY_MIC_VOICE, true),
            micAec = prefs.getBoolean(KEY_MIC_AEC, true),
            micNs = prefs.getBoolean(KEY_MIC_NS, true),
            micAgc = prefs.getBoolean(KEY_MIC_AGC, false),
            language = AppLanguage.fromTag(prefs.getString(KEY_LANGUAGE, null)),
        )

    /**
     * apply() updates the in-memory copy at once and writes to disk in the background, so a load
     * right after save already sees the new values.
     */
    fun save(settings: ReceiverSettings) {
        prefs
            .edit()
            .putInt(KEY_PORT, settings.port)
            .putBoolean(KEY_EXCLUSIVE, settings.requestExclusive)
            .putBoolean(KEY_AUTO_TARGET, settings.autoTargetWater)
            .putBoolean(KEY_MEDIA_USAGE, settings.mediaUsage)
            .putInt(KEY_MANUAL_TARGET, settings.manualTargetWaterMs)
            .putBoolean(KEY_KEEP_SCREEN_ON, settings.keepScreenOn)
            .putBoolean(KEY_MIC_ENABLED, settings.micEnabled)
            .putBoolean(KEY_MIC_VOICE, settings.micVoiceMode)
            .putBoolean(KEY_MIC_AEC, settings.micAec)
            .putBoolean(KEY_MIC_NS, settings.micNs)
            .putBoolean(KEY_MIC_AGC, settings.micAgc)
            .putString(KEY_LANGUAGE, settings.language.tag)
            .apply()
    }

    /**
     * Stays false until markOnboardingDone is called; nothing in this class clears it again.
     */
    fun onboardingDone(): Boolean = prefs.getBoolean(KEY_ONBOARDING_DONE, false)

    fun markOnboardingDone() {
        prefs.edit().putBoolean(KEY_ONBOARDING_DONE, true).apply()
    }

    /** 用户在更新弹窗点了"跳过"的版本号。 */
    fun skippedUpdateVersion(): String? = prefs.getString(KEY_SKIPPED_UPDATE, null)

    /**
     * Only one version is kept: a later call overwrites the earlier skipped version rather than
     * adding to it.
     */
    fun markUpdateSkipped(version: String) {
        prefs.edit().putString(KEY_SKIPPED_UPDATE, version).apply()
    }

    /**
     * These strings are the stored key names. Renaming one leaves the old value unread, and load
     * then falls back to its default.
     */
    private companion object {
        const val KEY_PORT = "port"
        const val KEY_EXCLUSIVE = "exclusive"
        const val KEY_AUTO_TARGET = "auto_target"
        const val KEY_MEDIA_USAGE = "media_usage"
        const val KEY_MANUAL_TARGET = "manual_target_ms"
        const val KEY_KEEP_SCREEN_ON = "keep_screen_on"
        const val KEY_MIC_ENABLED = "mic_enabled"
        const val KEY_MIC_VOICE = "mic_voice_mode"
        const val KEY_MIC_AEC = "mic_aec"
        const val KEY_MIC_NS = "mic_ns"
        const val KEY_MIC_AGC = "mic_agc"
        const val KEY_ONBOARDING_DONE = "onboarding_done"
        const val KEY_SKIPPED_UPDATE = "skipped_update_version"
        const val KEY_LANGUAGE = "language"
    }
}
