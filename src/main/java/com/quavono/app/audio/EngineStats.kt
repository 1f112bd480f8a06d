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
    val waterMs: Double get() = waterFrames * 1000.0 / 48000
    val targetWaterMs: Double get() = targetWaterFrames * 1000.0 / 48000
    /**
     * Example: 960 frames gives 960 * 1000 / 48000 = 20.0 ms, whatever sampleRate is.
     */
    val waterMinMs: Double get() = waterMinFrames * 1000.0 / 48000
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
            waterFrames = values[0].toLong(),
            targetWaterFrames = values[1].toLong(),
            framesPlayed = values[2].toLong(),
            underrunEvents = values[3].toLong(),
            underrunFrames = values[4].toLong(),
            dropEvents = values[5].toLong(),
            dropFrames = values[6].toLong(),
            silenceFilledFrames = values[7].toLong(),
            resyncEvents = values[8].toLong(),
            sampleRate = values[9].toInt(),
            channels = values[10].toInt(),
            framesPerBurst = values[11].toInt(),
            // Sharing mode code: 0 means exclusive
            exclusive = values[12].toInt() == 0,
            latencyMs = values[13],
            streamGeneration = values[14].toLong(),
            errorPending = values[15].toInt() != 0,
            lastErrorCode = values[16].toInt(),
            callbackCount = values[17].toLong(),
            maxCallbackGapMs = values[18],
            ratio = values[19],
            writeHead = values[20].toLong(),
            ringCapacityFrames = values[21].toInt(),
            overflowDrops = values[22].toLong(),
            running = values[23].toInt() != 0,
            baseStep = values[24],
            openResult = values[25].toInt(),
            bufferSizeFrames = values[26].toInt(),
            bufferCapacityFrames = values[27].toInt(),
            requestedExclusive = values[28].toInt() != 0,
            bufferSetResult = values[29].toInt(),
            openAttempts = values[30].toInt(),
            exclusiveDeniedCode = values[31].toInt(),
            prefillFrames = values[32].toLong(),
            waterMinFrames = values[33].toLong(),
            maxCallbackFrames = values[34].toInt(),
            prefillActive = values[35].toInt() != 0,
            schedGapMaxMs = values[36],
            mmapSupported = values[37].toInt() != 0,
            mmapEnabled = values[38].toInt() != 0,
            mmapUsed = values[39].toInt() != 0,
            xRunCount = values[40].toInt(),
            readStarveFrames = values[41].toLong(),
            waterAtCallbackMinFrames = values[42],
        )
    }
}
