package com.quavono.app.audio

/** 采集侧麦克风预处理档位。默认语音模式：开 AEC 与 NS，关 AGC。 */
data class MicProcessing(
    /** 语音模式：为真时取 [MicSourcePolicy.voiceCandidates]，为假时取原始捕获候选。 */
    val voiceMode: Boolean = true,
    /** 平台声学回声消除（AcousticEchoCanceler）。 */
    val aec: Boolean = true,
    /** 噪声抑制（NoiseSuppressor）。 */
    val ns: Boolean = true,
    /** 自动增益（AutomaticGainControl）。 */
    val agc: Boolean = false,
)
