/*
 * Works out how many bursts the playback buffer should grow to, keeping its capacity at or above
 * the target water level plus half a burst.
 */
package com.quavono.app.audio

import kotlin.math.ceil

/**
 * 回放缓冲自适应的「纯函数」（无 Android 依赖，可单测）。
 *
 * 缓冲总容量 T 按 T >= targetMs + burst/2 计算。
 */
object BufferSizing {
    /**
     * 增桶。目标水位已知且 burst 有效时按容量方程跳到目标（一次到位，不慢爬）；
     * 未知时退化为逐次+1（安全兜底，有上限）。
     */
    fun nextBursts(targetWaterMs: Double, burstMs: Double, currentBursts: Int, maxBursts: Int): Int {
        if (currentBursts >= maxBursts) return maxBursts
        if (burstMs <= 0.0 || targetWaterMs <= 0.0) return (currentBursts + 1).coerceAtMost(maxBursts)
        // Example: a 10 ms burst with a 30 ms target gives ceil(35 / 10) = 4. The result is then
        // kept between currentBursts + 1 and maxBursts.
        val wanted = ceil((burstMs * 0.5 + targetWaterMs) / burstMs).toInt()
        return wanted.coerceIn(currentBursts + 1, maxBursts)
    }
}
