/*
 * Turns per-window water-level, underrun and jitter statistics into a target playback water level
 * and a rate ratio close to 1.0. onJitter fills a fixed-width histogram that percentileUs reads.
 * update runs once per measurement window with an injected millisecond clock. It adds an underrun
 * ratchet to a baseline, either fixed or derived from the device burst, steps the target toward
 * that sum, and derives the ratio from the water error. All state changes happen under the
 * instance lock, and targetMs and ratio are volatile so readers can see them without taking the
 * lock.
 */
package com.quavono.app.audio

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 根据水位、欠载与抖动统计，闭环调节播放目标水位（ms）与比率。
 *
 * 目标 = 物理底（或固定目标）+ 欠载棘轮，按步长限速逼近；比率按水位误差平滑、限斜率。
 */
class LatencyController(
    private val sampleRate: Int = Protocol.SAMPLE_RATE,
    private val minWaterMs: Double = 6.0,
    private val maxWaterMs: Double = 60.0,
    private val startWaterMs: Double = 20.0,
    private val marginMs: Double = 5.0,
    /** 欠载棘轮可累积的最大余量（ms）。 */
    private val ratchetCapMs: Double = 10.0,
    private val ratchetHoldMs: Long = 60_000,
    private val ratchetDecayMsPerSecond: Double = 0.1,
    private val shrinkStepMsPerTick: Double = 0.5,
    private val growStepMsPerTick: Double = 2.0,
    private val ratioLimit: Double = 0.001,
    private val ratioGainPerMs: Double = 0.00005,
    private val ratioSlewPerTick: Double = 0.00001,
    private val loopAlpha: Double = 0.01,
    private val jitterBucketUs: Int = 250,
    private val jitterBuckets: Int = 256,
) {
    // 抖动直方图（默认 250µs/格 × 256 格 → 覆盖到 64ms，超出计入末格）。
    private val histogram = IntArray(jitterBuckets)
    /**
     * The total count of samples, which percentileUs turns into a rank; it stops just below
     * Int.MAX_VALUE instead of wrapping around.
     */
    private var jitterSamples = 0
    /**
     * The largest absolute sample seen, returned when the cumulative count never reaches the rank.
     */
    private var jitterMaxUs = 0L

    /**
     * Extra margin in ms added on top of the baseline; it stays between 0 and ratchetCapMs.
     */
    private var ratchetMs = 0.0
    /**
     * The ratchet may not decay until nowMs passes this moment; each underrun moves it forward.
     */
    private var holdUntilMs = 0L
    /**
     * A value of 0 means no update has happened yet, so the first dtMs is 0.
     */
    private var lastUpdateMs = 0L

    /** 当前闭环目标水位（ms）与比率。 */
    @Volatile var targetMs: Double = startWaterMs
        private set
    @Volatile var ratio: Double = 1.0
        private set

    val jitterSampleCount: Int get() = jitterSamples

    @Synchronized
    fun reset() {
        // Clears the histogram, the ratchet and the clock, and returns the target and ratio to
        // their starting values.
        histogram.fill(0); jitterSamples = 0; jitterMaxUs = 0L
        ratchetMs = 0.0; holdUntilMs = 0L; lastUpdateMs = 0L
        targetMs = startWaterMs; ratio = 1.0
    }

    /** 记录一次抖动偏差采样（μs），取绝对值计入直方图。 */
    @Synchronized
    fun onJitter(micros: Long) {
        val m = abs(micros)
        if (m > jitterMaxUs) jitterMaxUs = m
        // With 250µs buckets, 1000µs lands in bucket 4 and 100000µs (index 400) is clamped into
        // the last bucket, 255.
        val idx = (m / jitterBucketUs).toInt().coerceIn(0, jitterBuckets - 1)
        if (histogram[idx] < Int.MAX_VALUE - 1) histogram[idx]++
        if (jitterSamples < Int.MAX_VALUE - 1) jitterSamples++
    }

    /** 抖动直方图百分位（μs，取所在格上沿）；无样本时为 0。与 onJitter 同锁。 */
    @Synchronized
    fun percentileUs(pct: Double): Double {
        if (jitterSamples == 0) return 0.0
        // The rank is at least 1: with 1 sample and pct 0.5, 0.5 truncates to 0 and is raised to
        // 1.
        val target = (jitterSamples * pct).toInt().coerceAtLeast(1)
        var cum = 0
        // Reports the upper edge of the bucket, so bucket 4 gives (4+1)*250 = 1250µs.
        for (i in histogram.indices) { cum += histogram[i]; if (cum >= target) return ((i + 1) * jitterBucketUs).toDouble() }
        return jitterMaxUs.toDouble()
    }

    /** 从设备 burst 折算的物理安全下限（ms）。 */
    fun physicalTargetMs(framesPerBurst: Int): Double {
        // For example, 192 frames at 48000 Hz gives 4ms, plus 5ms margin, for 9ms; a burst of 0 or
        // less assumes 5ms, giving 10ms.
        val burstMs = if (framesPerBurst > 0) framesPerBurst * 1000.0 / sampleRate else 5.0
        return (burstMs + marginMs).coerceIn(minWaterMs, maxWaterMs)
    }

    data class Decision(
        val targetMs: Double,
        val targetFrames: Int,
        val ratio: Double,
        val jitterP99Ms: Double,
        val jitterP50Ms: Double,
        val waterMinMs: Double,
        val waterAvgMs: Double,
        val ratchetMs: Double,
        val holdRemainingMs: Long,
        /** 本次更新因欠载抬高了棘轮。 */
        val growsBecauseOfUnderrun: Boolean,
        val errorMs: Double,
    )

    /**
     * 推进一次闭环并返回本次决策。
     * @param waterMinMs/waterAvgMs 本窗口水位统计
     * @param underrunDelta 本窗口欠载增量
     * @param framesPerBurst 设备 burst（物理底）
     * @param bufferMs 已分配缓冲大小
     * @param nowMs 毫秒时钟注入
     */
    @Synchronized
    fun update(
        waterMinMs: Double,
        waterAvgMs: Double,
        underrunDelta: Long,
        framesPerBurst: Int,
        bufferMs: Double,
        nowMs: Long,
        /** 非空则以其（夹到范围内）为基线，且欠载不抬棘轮；仍出闭环比率。 */
        fixedTargetMs: Double? = null,
    ): Decision {
        // Calling percentileUs here takes the same lock again, which JVM monitors allow because
        // they are reentrant.
        val jp99 = percentileUs(0.99) / 1000.0
        val jp50 = percentileUs(0.50) / 1000.0

        // 1) 基线：固定目标，或设备 burst 折算的物理底。
        val baselineMs = if (fixedTargetMs != null) fixedTargetMs.coerceIn(minWaterMs, maxWaterMs)
            else physicalTargetMs(framesPerBurst)

        // 2) 欠载棘轮：按水位低于目标的深度抬高（上限 cap），并重置保持期。固定目标模式跳过。
        var grewByUnderrun = false
        if (underrunDelta > 0 && fixedTargetMs == null) {
            // The amount is how far the minimum water level fell below the target, clamped to
            // 1..cap. Target 20 with minimum 3 gives 17, clamped to 10. A minimum above the target
            // gives 1.
            val shortfallMs = (targetMs - waterMinMs).coerceIn(1.0, ratchetCapMs)
            // Each underrun adds at least 3ms (shortfall of 1 plus 2). Starting from 0 with
            // shortfall 10, the sum of 12 is capped to 10.
            val raised = min(ratchetCapMs, ratchetMs + shortfallMs + 2.0)
            if (raised > ratchetMs) { ratchetMs = raised; grewByUnderrun = true }
            holdUntilMs = nowMs + ratchetHoldMs
        }
        // 距上次更新的实际间隔（首次为 0）。
        val dtMs = if (lastUpdateMs > 0) (nowMs - lastUpdateMs).coerceAtLeast(0L) else 0L
        lastUpdateMs = nowMs
        // 棘轮衰减：仅在无欠载且保持期已过时，按实际间隔线性回落。
        if (underrunDelta == 0L && ratchetMs > 0.0 && nowMs > holdUntilMs)
            // At 0.1ms/s, a full 10ms ratchet takes 100s of quiet updates to drain, counted after
            // the 60s hold.
            ratchetMs = max(0.0, ratchetMs - ratchetDecayMsPerSecond * (dtMs / 1000.0))

        val desired = (baselineMs + ratchetMs).coerceIn(minWaterMs, maxWaterMs)
        // 目标按每次 growStep / shrinkStep 限速逼近 desired。
        targetMs = if (desired > targetMs) min(desired, targetMs + growStepMsPerTick)
                   else max(desired, targetMs - shrinkStepMsPerTick)
        // Each step grows by at most 2ms or shrinks by at most 0.5ms. Target 20 with desired 30
        // becomes 22; with desired 10 it becomes 19.5.
        targetMs = targetMs.coerceIn(minWaterMs, maxWaterMs)

        // 闭环比率：按水位误差设目标，欠载时回到 1.0；平滑、限斜率并夹在 1±ratioLimit。
        val errorMs = waterMinMs - targetMs
        // Water above the target raises the ratio: an error of 10ms gives 1.0005. An error of 40ms
        // gives 1.002, which is later clamped to 1.001.
        var rTarget = 1.0 + ratioGainPerMs * errorMs
        if (underrunDelta > 0) rTarget = 1.0
        rTarget = rTarget.coerceIn(1.0 - ratioLimit, 1.0 + ratioLimit)
        // Moves only 1% of the way from 1.0 toward 1.0005, giving 1.000005, which is inside the
        // 0.00001 per-update slew.
        var newRatio = ratio + (rTarget - ratio) * loopAlpha
        // A larger jump is cut to 0.00001 per update, so going from 1.0 to the 1.001 limit takes
        // at least 100 updates.
        newRatio = newRatio.coerceIn(ratio - ratioSlewPerTick, ratio + ratioSlewPerTick)
        newRatio = newRatio.coerceIn(1.0 - ratioLimit, 1.0 + ratioLimit)
        ratio = newRatio

        // The remaining hold time is clamped at 0 so it never goes negative once the hold has
        // passed.
        return Decision(
            targetMs, Protocol.msToFrames(targetMs), ratio,
            jp99, jp50, waterMinMs, waterAvgMs,
            ratchetMs, (holdUntilMs - nowMs).coerceAtLeast(0L),
            grewByUnderrun, errorMs,
        )
    }
}
