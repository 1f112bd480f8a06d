/*
 * Immutable snapshot of the receiver's display state: link phase, engine and network stats,
 * water-level and jitter figures, mic return status and update-check results held in one value. As
 * a data class it can be changed field by field with copy, and its defaults describe a stopped
 * link with nothing measured yet.
 */
package com.quavono.app

import com.quavono.app.audio.EngineStats
import com.quavono.app.net.NetworkSnapshot

/**
 * Every field has a default, so ReceiverState() alone is a valid stopped state; beepConfirmed is
 * nullable, so null stays distinct from a false answer.
 */
data class ReceiverState(
    val phase: LinkPhase = LinkPhase.STOPPED,
    val statusText: String = "已停止",
    val engine: EngineStats = EngineStats.EMPTY,
    val network: NetworkSnapshot = NetworkSnapshot(),
    val settings: ReceiverSettings = ReceiverSettings(),
    val targetWaterMs: Double = 30.0,          // 当前水位目标
    val waterMinMs: Double = 0.0,              // 最小水位
    val waterAvgMs: Double = 0.0,              // 平均水位
    val waterSessionMinMs: Double = 0.0,       // 本次连接最小水位
    val jitterP99Ms: Double = 0.0,             // 抖动 P99(ms)
    val jitterP50Ms: Double = 0.0,             // 抖动 P50(ms)
    val controlWarm: Boolean = false,          // 控窗是否已热机
    val bufferBursts: Int = 2,                 // 当前预填积攒组数
    val gain: Float = 1.0f,                    // 当前增益
    val reopenCount: Int = 0,
    val lastReopenReason: String? = null,
    val paramWarnings: List<String> = emptyList(),
    val localAddresses: List<String> = emptyList(),
    val waterHistory: List<Float> = emptyList(), // 历史水位毫秒
    val beepPromptVisible: Boolean = false,
    val beepConfirmed: Boolean? = null,
    val log: List<String> = emptyList(),
    // 麦克回传状态
    val micRunning: Boolean = false,
    val micSource: String = "-",
    val micPackets: Long = 0L,
    val micPeak: Double = 0.0,       // 麦音电平
    val micDuckGain: Float = 1.0f, // 联动衰减当前增益
    val micError: String? = null,    // 麦克录制错误
    // 版本更新检测
    val updateCheckText: String = "",
    val latestVersion: String? = null, // 检测到的最新版本号
) {
    /**
     * Any phase other than STOPPED counts as running, so in-between phases also report true.
     */
    val isRunning: Boolean get() = phase != LinkPhase.STOPPED

    /** 目标预缓冲帧数（来自引擎） */
    val targetWaterFrames: Long get() = engine.targetWaterFrames
}
