/*
 * Converts a flat DoubleArray of native audio-engine counters into an immutable, typed snapshot
 * and derives display values from it. The native side fills the slots by index, and from() is the
 * only reader of that layout. EMPTY supplies a neutral snapshot built from positional arguments.
 * The get()-only properties turn frame counts into milliseconds and sharing-mode fields into
 * user-facing text, and they are recomputed on every access.
 */
package com.quavono.app.audio

/**
 * Snapshot of the native audio engine's statistics. The values array is
 * filled by index on the native side, and [from] reads it back by the same
 * index, so the slot order matters.
 */
data class EngineStats(
    val waterFrames: Long,
    val targetWaterFrames: Long,
    val framesPlayed: Long,
    val underrunEvents: Long,
    val underrunFrames: Long,
    val dropEvents: Long,
    val dropFrames: Long,
    val silenceFilledFrames: Long,
    val resyncEvents: Long,
    val sampleRate: Int,
    val channels: Int,
    val framesPerBurst: Int,
    val exclusive: Boolean,
    val latencyMs: Double,
    val streamGeneration: Long,
    val errorPending: Boolean,
    val lastErrorCode: Int,
    val callbackCount: Long,
    val maxCallbackGapMs: Double,
    val ratio: Double,
    val writeHead: Long,
    val ringCapacityFrames: Int,
    val overflowDrops: Long,
    val running: Boolean,
    val baseStep: Double,
    val openResult: Int,
    val bufferSizeFrames: Int,
    val bufferCapacityFrames: Int,
    val requestedExclusive: Boolean,
    val bufferSetResult: Int,
    val openAttempts: Int,
    val exclusiveDeniedCode: Int,
    val prefillFrames: Long,
    val waterMinFrames: Long,
    val maxCallbackFrames: Int,
    val prefillActive: Boolean,
    val xRunCount: Int,
    val readStarveFrames: Long,
    val waterAtCallbackMinFrames: Double,
    val schedGapMaxMs: Double,
    val mmapSupported: Boolean,
    val mmapEnabled: Boolean,
    val mmapUsed: Boolean,
) {
    // Water levels are measured at a fixed 48 kHz working rate, independent of sampleRate.
    val waterMs: Double get() = waterFrames * 1000.0 / Protocol.SAMPLE_RATE
    val targetWaterMs: Double get() = targetWaterFrames * 1000.0 / Protocol.SAMPLE_RATE
    /**
     * Example: 960 frames gives 960 * 1000 / 48000 = 20.0 ms, whatever sampleRate is.
     */
    val waterMinMs: Double get() = waterMinFrames * 1000.0 / Protocol.SAMPLE_RATE
    /**
     * Uses the stream's own rate, unlike the water getters; e.g. 192 frames at 96000 Hz gives 2.0
     * ms. The guard returns 0.0 when sampleRate is 0 or negative, where the Double division would
     * otherwise yield Infinity or NaN.
     */
    val bufferMs: Double get() = if (sampleRate > 0) bufferSizeFrames * 1000.0 / sampleRate else 0.0

    /**
     * Non-null exactly when EXCLUSIVE was requested and not granted, as
     * user-facing text. Null means either EXCLUSIVE was never requested,
     * or it was granted.
     */
    val exclusiveFailureText: String?
        get() = if (requestedExclusive && !exclusive) {
            // A nonzero exclusiveDeniedCode is embedded in the text; a code of 0 selects the
            // message that has no code.
            if (exclusiveDeniedCode != 0) "独占失败 code=$exclusiveDeniedCode，已回退共享" else "未拿到独占，已回退共享"
        } else null

    /**
     * Depends only on the granted mode, so it reads as shared even when exclusive was requested;
     * exclusiveFailureText reports that case.
     */
    val sharingModeText: String get() = if (exclusive) "独占 (Exclusive)" else "共享 (Shared)"

    companion object {
        /**
         * Arguments are positional in declaration order, so adding or reordering a constructor
         * property shifts every value after it. These values give a 48000 Hz stereo snapshot with
         * ratio and baseStep of 1.0 and xRunCount of -1. Because requestedExclusive is false,
         * exclusiveFailureText is null.
         */
        val EMPTY = EngineStats(
            0, 0, 0, 0, 0, 0, 0, 0, 0, 48000, 2, 0, false, 0.0, 0, false, 0,
            0, 0.0, 1.0, 0, 0, 0, false, 1.0, 0, 0, 0, false, 0, 0, 0, 0L, 0L, 0, false, -1, 0L, 0.0, 0.0, false, false, false
        )

        /**
         * Requires at least 43 slots (indices 0 to 42); a shorter array throws
         * ArrayIndexOutOfBoundsException. Because the arguments are named, the index, not the
         * argument position, fixes each slot. From slot 36 onward the indices do not follow
         * declaration order: schedGapMaxMs is slot 36 and xRunCount is slot 40. Long and Int
         * fields truncate toward zero. Flags are true for any nonzero value, except exclusive,
         * which is true only for code 0.
         */
        fun from(values: DoubleArray): EngineStats = EngineStats(
            waterFrames = values[StatsIndex.WATER_FRAMES].toLong(),
            targetWaterFrames = values[StatsIndex.TARGET_WATER_FRAMES].toLong(),
            framesPlayed = values[StatsIndex.FRAMES_PLAYED].toLong(),
            underrunEvents = values[StatsIndex.UNDERRUN_EVENTS].toLong(),
            underrunFrames = values[StatsIndex.UNDERRUN_FRAMES].toLong(),
            dropEvents = values[StatsIndex.DROP_EVENTS].toLong(),
            dropFrames = values[StatsIndex.DROP_FRAMES].toLong(),
            silenceFilledFrames = values[StatsIndex.SILENCE_FILLED].toLong(),
            resyncEvents = values[StatsIndex.RESYNC_EVENTS].toLong(),
            sampleRate = values[StatsIndex.SAMPLE_RATE].toInt(),
            channels = values[StatsIndex.CHANNELS].toInt(),
            framesPerBurst = values[StatsIndex.FRAMES_PER_BURST].toInt(),
            // Sharing mode code: 0 means exclusive
            exclusive = values[StatsIndex.SHARING_MODE].toInt() == 0,
            latencyMs = values[StatsIndex.LATENCY_MS],
            streamGeneration = values[StatsIndex.STREAM_GENERATION].toLong(),
            errorPending = values[StatsIndex.ERROR_FLAG].toInt() != 0,
            lastErrorCode = values[StatsIndex.LAST_ERROR_CODE].toInt(),
            callbackCount = values[StatsIndex.CALLBACK_COUNT].toLong(),
            maxCallbackGapMs = values[StatsIndex.MAX_CALLBACK_GAP_MS],
            ratio = values[StatsIndex.RATIO],
            writeHead = values[StatsIndex.WRITE_HEAD].toLong(),
            ringCapacityFrames = values[StatsIndex.RING_CAPACITY].toInt(),
            overflowDrops = values[StatsIndex.OVERFLOW_DROPS].toLong(),
            running = values[StatsIndex.STARTED].toInt() != 0,
            baseStep = values[StatsIndex.BASE_STEP],
            openResult = values[StatsIndex.OPEN_RESULT].toInt(),
            bufferSizeFrames = values[StatsIndex.BUFFER_SIZE_FRAMES].toInt(),
            bufferCapacityFrames = values[StatsIndex.BUFFER_CAPACITY_FRAMES].toInt(),
            requestedExclusive = values[StatsIndex.REQUESTED_EXCLUSIVE].toInt() != 0,
            bufferSetResult = values[StatsIndex.BUFFER_SET_RESULT].toInt(),
            openAttempts = values[StatsIndex.OPEN_ATTEMPTS].toInt(),
            exclusiveDeniedCode = values[StatsIndex.EXCLUSIVE_DENIED_CODE].toInt(),
            prefillFrames = values[StatsIndex.PREFILL_FRAMES].toLong(),
            waterMinFrames = values[StatsIndex.WATER_MIN_FRAMES].toLong(),
            maxCallbackFrames = values[StatsIndex.MAX_CALLBACK_FRAMES].toInt(),
            prefillActive = values[StatsIndex.PREFILL_ACTIVE].toInt() != 0,
            schedGapMaxMs = values[StatsIndex.SCHED_GAP_MAX_MS],
            mmapSupported = values[StatsIndex.MMAP_SUPPORTED].toInt() != 0,
            mmapEnabled = values[StatsIndex.MMAP_ENABLED].toInt() != 0,
            mmapUsed = values[StatsIndex.MMAP_USED].toInt() != 0,
            xRunCount = values[StatsIndex.XRUN_COUNT].toInt(),
            readStarveFrames = values[StatsIndex.READ_STARVE_FRAMES].toLong(),
            waterAtCallbackMinFrames = values[StatsIndex.WATER_AT_CALLBACK_MIN],
        )
    }
}
