/*
 * Gives fixed slot positions in the shared audio stats array so that writer and reader agree on
 * where each value lives. Each constant is an index, and COUNT is the array length. Indices run
 * densely from 0 to 42, with no gaps or duplicates.
 */
package com.quavono.app.audio

/**
 * Indices into the audio stats array; [COUNT] is its length.
 */
object StatsIndex {
    const val WATER_FRAMES = 0
    const val TARGET_WATER_FRAMES = 1
    const val FRAMES_PLAYED = 2
    const val UNDERRUN_EVENTS = 3
    const val UNDERRUN_FRAMES = 4
    const val DROP_EVENTS = 5
    const val DROP_FRAMES = 6
    const val SILENCE_FILLED = 7
    const val RESYNC_EVENTS = 8
    const val SAMPLE_RATE = 9
    const val CHANNELS = 10
    const val FRAMES_PER_BURST = 11
    const val SHARING_MODE = 12
    const val LATENCY_MS = 13
    const val STREAM_GENERATION = 14
    const val ERROR_FLAG = 15
    const val LAST_ERROR_CODE = 16
    const val CALLBACK_COUNT = 17
    const val MAX_CALLBACK_GAP_MS = 18
    const val RATIO = 19
    const val WRITE_HEAD = 20
    const val RING_CAPACITY = 21
    const val OVERFLOW_DROPS = 22

    const val STARTED = 23
    const val BASE_STEP = 24
    const val OPEN_RESULT = 25

    const val BUFFER_SIZE_FRAMES = 26
    const val BUFFER_CAPACITY_FRAMES = 27
    const val REQUESTED_EXCLUSIVE = 28

    const val BUFFER_SET_RESULT = 29
    const val OPEN_ATTEMPTS = 30
    const val EXCLUSIVE_DENIED_CODE = 31

    const val PREFILL_FRAMES = 32
    const val WATER_MIN_FRAMES = 33
    const val MAX_CALLBACK_FRAMES = 34
    const val PREFILL_ACTIVE = 35
    const val SCHED_GAP_MAX_MS = 36

    const val MMAP_SUPPORTED = 37
    const val MMAP_ENABLED = 38
    const val MMAP_USED = 39
    const val XRUN_COUNT = 40

    const val READ_STARVE_FRAMES = 41
    const val WATER_AT_CALLBACK_MIN = 42

    /**
     * Must stay one greater than the highest index (42 → 43), or the last slot falls outside the
     * array. A new slot takes the next index and raises this value.
     */
    const val COUNT = 43
}
