/*
 * Picks the ordered list of Android capture sources to try, one list for voice mode and one for
 * raw capture. Both lists end in VOICE_RECOGNITION and then MIC. It also gives each source a
 * readable label and reports which source uses the platform echo-cancelling path.
 */
package com.quavono.app.audio

import android.media.MediaRecorder

object MicSourcePolicy {
    // 语音档候选顺序：VOICE_COMMUNICATION（平台 AEC 通路）→ VOICE_RECOGNITION → MIC。
    fun voiceCandidates(): IntArray =
        intArrayOf(MediaRecorder.AudioSource.VOICE_COMMUNICATION, MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.MIC)

    // 原始档候选顺序：UNPROCESSED → VOICE_RECOGNITION → MIC。
    fun rawCandidates(): IntArray =
        intArrayOf(MediaRecorder.AudioSource.UNPROCESSED, MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.MIC)

    /**
     * Each call builds a new array, so a caller can change the result without affecting later
     * calls.
     */
    fun candidates(voiceMode: Boolean): IntArray =
        if (voiceMode) voiceCandidates() else rawCandidates()

    /**
     * Any source not listed here gets a label with its numeric value, for example SOURCE_5.
     */
    fun label(source: Int): String = when (source) {
        MediaRecorder.AudioSource.UNPROCESSED -> "UNPROCESSED"
        MediaRecorder.AudioSource.VOICE_RECOGNITION -> "VOICE_RECOGNITION"
        MediaRecorder.AudioSource.VOICE_COMMUNICATION -> "VOICE_COMMUNICATION"
        MediaRecorder.AudioSource.MIC -> "MIC"
        else -> "SOURCE_$source"
    }

    // 只有 VOICE_COMMUNICATION 走平台 AEC。
    fun supportsPlatformAec(source: Int): Boolean = source == MediaRecorder.AudioSource.VOICE_COMMUNICATION
}
