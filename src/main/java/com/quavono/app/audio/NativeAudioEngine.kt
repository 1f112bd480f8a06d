/*
 * Wraps a native audio output engine behind JNI: an instance creates the native engine on
 * construction, and each method forwards the stored handle plus its arguments to an external
 * function from the quavono_audio library, returning native result codes unchanged. The handle is
 * the only state; close() destroys the native engine once and sets the handle to 0, after which
 * isAlive reports false. Callers feed PCM with push, tune buffering, resampling and gain through
 * the setters, and poll values in bulk with readStats.
 */
package com.quavono.app.audio

import java.nio.ByteBuffer

/**
 * native 音频输出引擎的 JNI 封装；handle 为 native 句柄，close() 后为 0。
 */
class NativeAudioEngine : AutoCloseable {
    /**
     * Obtained during construction, so the native library must already be loaded; the companion
     * initializer runs when the class initializes, before any instance exists.
     */
    private var handle: Long = nativeCreate()

    /** 引擎可用性:false 表示 JNI 句柄已销毁。 */
    val isAlive: Boolean get() = handle != 0L

    /**
     * Defaults request 48000 Hz with the exclusive and media-usage flags set; the native result
     * code is returned as is.
     */
    fun start(masterSampleRate: Int = Protocol.SAMPLE_RATE, exclusive: Boolean = true, mediaUsage: Boolean = true): Int =
        nativeStart(handle, masterSampleRate, exclusive, mediaUsage)

    fun stop(): Int = nativeStop(handle)

    /** 重新打开 native 输出流。 */
    fun reopen(): Int = nativeReopen(handle)

    /**
     * 把一段 PCM 数据交给 native 引擎。
     *
     * @param refFrameIndex 该段数据的参考帧序号。
     * @param buffer 数据所在的 ByteBuffer。
     * @param offsetBytes 数据起始偏移。
     * @param frames 有效帧数。
     */
    fun push(refFrameIndex: Long, buffer: ByteBuffer, offsetBytes: Int = Protocol.HEADER_BYTES, frames: Int = Protocol.FRAMES_PER_PACKET) {
        // No bounds check happens here; offsetBytes and frames reach native code unchanged, with
        // defaults of 20 and 240.
        nativePush(handle, refFrameIndex, buffer, offsetBytes, frames)
    }

    fun setTargetWaterFrames(frames: Int) = nativeSetTargetWaterFrames(handle, frames)

    fun targetWaterFrames(): Int = nativeGetTargetWaterFrames(handle)

    /** 设置 native 内部重采样器的 ratio。 */
    fun setResampleRatio(ratio: Double) = nativeSetResampleRatio(handle, ratio)

    /** 设置输出增益。 */
    fun setGain(gain: Float) = nativeSetGain(handle, gain)

    /** 读当前 resample ratio。 */
    fun resampleRatio(): Double = nativeGetResampleRatio(handle)

    /** 播放提示音。 */
    fun playBeep() = nativePlayBeep(handle)

    /** 请求 native 端预填充。 */
    fun requestPrefill() = nativeRequestPrefill(handle)

    /** 设置输出流的 buffer 大小（以 burst 为单位）。 */
    fun setBufferSizeInBursts(bursts: Int): Int = nativeSetBufferSizeInBursts(handle, bursts)

    /** 清空输出 RingBuffer。 */
    fun resetRing() = nativeResetRing(handle)

    /**
     * 批量读 native stats,一次 JNI 调用拿多个值。
     *
     * @param into 调用方分配的 DoubleArray,长度 ≥ 43。
     */
    fun readStats(into: DoubleArray) {
        // Checked before crossing JNI, so an array shorter than 43 throws IllegalArgumentException
        // and nothing is read.
        require(into.size >= StatsIndex.COUNT) { "stats array too small: ${into.size} < ${StatsIndex.COUNT}" }
        nativeGetStats(handle, into)
    }

    override fun close() {
        // The handle check makes close() idempotent: a second call does not destroy the native
        // engine again.
        if (handle != 0L) {
            nativeDestroy(handle)
            handle = 0L
        }
    }

    // ---- JNI 函数 ----
    private external fun nativeCreate(): Long
    private external fun nativeDestroy(handle: Long)
    private external fun nativeStart(handle: Long, sampleRate: Int, exclusive: Boolean, mediaUsage: Boolean): Int
    private external fun nativeStop(handle: Long): Int
    private external fun nativeReopen(handle: Long): Int
    private external fun nativePush(handle: Long, refFrameIndex: Long, buf: ByteBuffer, offsetBytes: Int, frames: Int)
    private external fun nativeSetTargetWaterFrames(handle: Long, frames: Int)
    private external fun nativeGetTargetWaterFrames(handle: Long): Int
    private external fun nativeSetResampleRatio(handle: Long, ratio: Double)
    private external fun nativeGetResampleRatio(handle: Long): Double
    private external fun nativeSetGain(handle: Long, gain: Float)
    private external fun nativePlayBeep(handle: Long)
    private external fun nativeRequestPrefill(handle: Long)
    private external fun nativeSetBufferSizeInBursts(handle: Long, bursts: Int): Int
    private external fun nativeResetRing(handle: Long)
    private external fun nativeGetStats(handle: Long, out: DoubleArray)

    /**
     * 类加载时加载 native 库 quavono_audio。
     */
    companion object {
        // Runs once per process; if the library cannot be loaded, class initialization fails with
        // UnsatisfiedLinkError.
        init { System.loadLibrary("quavono_audio") }
    }
}
