/*
 * Captures 16-bit mono PCM from the phone microphone at 48000 Hz, scales it by a duck gain, and
 * hands fixed 480-sample packets to the injected sender, addressed to whatever targetProvider
 * returns. start() tries the candidate sources from MicSourcePolicy until one AudioRecord
 * initializes, attaches the optional platform AEC/NS/AGC effects, then starts a high-priority
 * reader thread. That thread passes each read to applyGainAndSend, which gathers samples in block
 * and calls sendBlock whenever 480 are filled, so every packet is full whatever the read size.
 * stop() clears running, joins the thread, then releases the effects and the recorder.
 */
package com.quavono.app.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.util.Log
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.max

/**
 * 手机麦克风采集并通过 UDP 上传。
 *
 * 包格式（小端，共 980 字节）：
 *   i32 seq | i64 sampleCount | i32 自启动起的微秒数 | i32 1 | i16*480
 * 采集为 48000Hz 单声道。
 *
 * AEC 说明：使用系统 [AcousticEchoCanceler]，仅在设备支持且采集源允许时启用。
 */
class MicUplink(
    private val targetProvider: () -> InetSocketAddress?,
    private val onLog: (String) -> Unit,
    private val processing: MicProcessing = MicProcessing(),
    private val sender: (ByteBuffer, InetSocketAddress) -> Boolean,
) {
    /**
     * Becomes true only after the capture thread has started; start() returns early while it is
     * true, so a second call never opens another recorder.
     */
    @Volatile var isRunning = false
        private set
    /**
     * packetsSent and sendErrors change only in sendBlock, once per full block; a block dropped
     * because targetProvider returned null counts in neither.
     */
    @Volatile var packetsSent = 0L
        private set
    @Volatile var sendErrors = 0L
        private set
    /**
     * Counts negative read results and read exceptions; an exception ends the capture loop, while
     * a negative result only retries.
     */
    @Volatile var readErrors = 0L
        private set
    /** 启动失败原因。 */
    var openError: String? = null
        private set

    /** 实际启用并生效于系统麦克风链路的回声消除。 */
    @Volatile var aecActive = false
        private set
    /** 本次实际生效的麦克风处理组合，供 UI 与诊断显示。 */
    var processingLabel: String = "无处理"
        private set
    /** 实际采用的麦克风源名称。 */
    var sourceLabel: String = "-"
        private set
    /**
     * Set in both start() and attachPlatformEffects to the same accepted source; -1 means no
     * recorder has been opened.
     */
    private var usedSourceId = -1

    /** 采集到的麦克风样本峰值（绝对值）。 */
    @Volatile var peakLevel = 0.0
        private set

    /**
     * DUCK 期间麦克风采集增益，限制在 0.05~1，仅影响上传的样本。
     */
    @Volatile private var duckGain: Float = 1.0f
    /**
     * Clamps into 0.05..1, so 0 becomes 0.05 and 2 becomes 1; the capture thread picks up the new
     * value at its next applyGainAndSend call.
     */
    fun setDuckGain(gain: Float) { duckGain = gain.coerceIn(0.05f, 1.0f) }

    /**
     * 980 bytes = 4 (sequence) + 8 (sampleCount) + 4 (microseconds) + 4 (constant) + 480 × 2
     * sample bytes; the same buffer is reused, so sender must not keep it past its call.
     */
    private val packet = ByteBuffer.allocate(Protocol.PACKET_BYTES)
        .order(ByteOrder.LITTLE_ENDIAN)
    /**
     * sequence and sampleCount both start at 0 and advance together per handed-off block, so
     * sampleCount stays sequence × 480; stop() does not reset them.
     */
    private var sequence = 0
    private var sampleCount = 0L
    /**
     * Taken at construction rather than in start(), so timestamps keep counting across stop/start
     * cycles.
     */
    private val startedAtNanos = System.nanoTime()
    private val block = ShortArray(Protocol.MIC_FRAMES_PER_PACKET)
    /**
     * Number of samples already in block; stop() zeroes it, so a partly filled block is discarded.
     */
    private var blockFrames = 0
    private var thread: Thread? = null
    private var record: AudioRecord? = null
    /**
     * Loop flag for the capture thread, kept apart from isRunning; it is set before startRecording
     * and cleared first in stop() so the loop exits.
     */
    @Volatile private var running = false

    private var echoCanceler: AcousticEchoCanceler? = null
    private var noiseSuppressor: NoiseSuppressor? = null
    private var autoGain: AutomaticGainControl? = null

    fun start(): Boolean {
        if (isRunning) return true
        val sampleRate = Protocol.SAMPLE_RATE
        val frameSamples = Protocol.MIC_FRAMES_PER_PACKET
        val bytesPerSample = java.lang.Short.BYTES
        // A non-positive result is an error code; every source is then skipped and start() fails
        // with openError set.
        val minBufferSize = AudioRecord.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )

        // Sources are tried in the order given for the voice mode; the first one reaching
        // STATE_INITIALIZED wins, and each rejected recorder is released at once.
        val candidateSources = MicSourcePolicy.candidates(processing.voiceMode)
        var candidate: AudioRecord? = null
        var acceptedSource = -1
        for (source in candidateSources) {
            if (minBufferSize <= 0) continue
            val audioRecord = runCatching {
                // The buffer is at least 8 frames of 480 16-bit samples (7680 bytes), or the
                // platform minimum if that is larger.
                AudioRecord(
                    source,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    max(minBufferSize, frameSamples * bytesPerSample * 8),
                )
            }.getOrElse { error ->
                Log.w(TAG, "AudioRecord($source) 创建失败: ${error.message}")
                null
            }
            if (audioRecord?.state == AudioRecord.STATE_INITIALIZED) {
                candidate = audioRecord
                acceptedSource = source
                break
            }
            audioRecord?.release()
        }
        val audioRecord = candidate
        if (audioRecord == null) {
            openError = "无法初始化麦克风（可能未授予录音权限）"
            onLog("麦克风初始化失败：没有可用的采集源")
            return false
        }
        record = audioRecord
        sourceLabel = MicSourcePolicy.label(acceptedSource)
        usedSourceId = acceptedSource

        // Binds effects to the recorder's session before recording starts and fills
        // processingLabel and aecActive, which the start log reports.
        attachPlatformEffects(audioRecord, acceptedSource)
        running = true
        runCatching { audioRecord.startRecording() }.onFailure {
            openError = it.message
            onLog("麦克风启动录音失败：${it.message}")
            closeAll()
            return false
        }
        // A recorder can start without throwing yet not be recording, for instance when another
        // app holds the microphone; that case also fails start().
        if (audioRecord.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            openError = "麦克风未进入录音状态"
            onLog("麦克风未进入录音状态（可能被其它应用占用）")
            closeAll()
            return false
        }

        thread = Thread(
            {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
                val buffer = ShortArray(frameSamples)
                while (running) {
                    val frames = try {
                        // READ_BLOCKING waits until the 480-sample buffer is full or an error
                        // occurs; shorter reads are still handled by applyGainAndSend.
                        audioRecord.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
                    } catch (error: Throwable) {
                        readErrors++
                        Log.w(TAG, "麦克风读取异常: ${error.message}")
                        break
                    }
                    // Zero means nothing was read and is retried without counting; negative values
                    // are error codes counted in readErrors.
                    if (frames <= 0) {
                        if (frames < 0) readErrors++
                        continue
                    }
                    applyGainAndSend(buffer, frames)
                }
            },
            "QuavoNo-Mic",
        ).also {
            it.priority = Thread.MAX_PRIORITY
            it.start()
        }
        isRunning = true
        onLog(
            "麦克风已启动：${sampleRate / 1000} kHz 单声道，源 $sourceLabel，" +
                "处理 $processingLabel",
        )
        return true
    }

    /**
     * 应用 DUCK 增益并打包上传。duckGain == 1 时样本无损直通。
     */
    private fun applyGainAndSend(source: ShortArray, sourceFrames: Int) {
        // Read once per call, so a concurrent setDuckGain cannot change the gain partway through a
        // read.
        val gain = duckGain
        var offset = 0
        // Running maximum of raw absolute samples before gain, only ever raised; a raw -32768
        // gives 32768.
        var peak = peakLevel
        while (offset < sourceFrames) {
            // Copies at most the space left in block: with 300 buffered and a 480-sample read, 180
            // complete the block, it is sent, then the remaining 300 start the next block.
            val copyFrames = minOf(block.size - blockFrames, sourceFrames - offset)
            for (i in 0 until copyFrames) {
                val raw = source[offset + i]
                val absSample = abs(raw.toInt())
                if (absSample > peak) peak = absSample.toDouble()
                // Multiplies in float and truncates toward zero, so gain 0.5 turns 1001 into 500;
                // the clamp keeps the result inside the 16-bit range.
                val scaled = (raw * gain).toInt().coerceIn(-32768, 32767)
                block[blockFrames + i] = scaled.toShort()
            }
            blockFrames += copyFrames
            offset += copyFrames
            if (blockFrames == block.size) {
                sendBlock()
                blockFrames = 0
            }
        }
        peakLevel = peak
    }

    /** 启动并绑定系统平台 AEC/NS/AGC；平台效果需匹配 [processing] 配置。 */
    private fun attachPlatformEffects(record: AudioRecord, usedSource: Int) {
        val platform = mutableListOf<String>()
        // AEC is tried only when configured and the accepted source permits it. Effects are created
        // disabled, so each is switched on; any that cannot be created or does not then read as
        // enabled is released and left null, so only working effects reach the label.
        if (processing.aec && MicSourcePolicy.supportsPlatformAec(usedSource)) {
            if (AcousticEchoCanceler.isAvailable()) {
                echoCanceler = runCatching { AcousticEchoCanceler.create(record.audioSessionId) }.getOrNull()
                runCatching { echoCanceler?.enabled = true }
                if (echoCanceler?.enabled == true) platform += "AEC" else {
                    echoCanceler?.release(); echoCanceler = null
                }
            } else {
                onLog("这台设备不支持平台回声消除")
            }
        }
        if (processing.ns && NoiseSuppressor.isAvailable()) {
            noiseSuppressor = runCatching { NoiseSuppressor.create(record.audioSessionId) }.getOrNull()
            runCatching { noiseSuppressor?.enabled = true }
            if (noiseSuppressor?.enabled == true) platform += "NS" else {
                noiseSuppressor?.release(); noiseSuppressor = null
            }
        }
        if (processing.agc && AutomaticGainControl.isAvailable()) {
            autoGain = runCatching { AutomaticGainControl.create(record.audioSessionId) }.getOrNull()
            runCatching { autoGain?.enabled = true }
            if (autoGain?.enabled == true) platform += "AGC" else {
                autoGain?.release(); autoGain = null
            }
        }
        aecActive = echoCanceler != null
        // For example, AEC and NS both enabled give "AEC+NS".
        processingLabel = if (platform.isEmpty()) "无处理" else platform.joinToString("+")
        usedSourceId = usedSource
    }

    private fun releaseEffects() {
        // Each release is wrapped on its own, so one failure does not stop the others from being
        // released.
        runCatching { echoCanceler?.release() }
        runCatching { noiseSuppressor?.release() }
        runCatching { autoGain?.release() }
        echoCanceler = null
        noiseSuppressor = null
        autoGain = null
        aecActive = false
    }

    fun stop() {
        // join waits at most 500 ms for the thread to leave a blocking read; closeAll then runs
        // regardless.
        running = false
        runCatching { thread?.join(500L) }
        thread = null
        closeAll()
        isRunning = false
        // Drops any partial block so the next start begins a fresh packet; sequence and
        // sampleCount carry over.
        blockFrames = 0
    }

    private fun sendBlock() {
        // With no target the block is dropped without advancing sequence, sampleCount or either
        // counter.
        val target = targetProvider() ?: return
        packet.clear()
        packet.putInt(sequence)
        packet.putLong(sampleCount)
        // Microseconds since construction, truncated to Int.
        packet.putInt(((System.nanoTime() - startedAtNanos) / 1_000L).toInt())
        packet.putInt(Protocol.STREAM_UPLINK)
        for (sample in block) {
            packet.putShort(sample)
        }
        // flip sets the limit to 980 and the position to 0, so sender sees exactly the bytes just
        // written.
        packet.flip()
        if (sender(packet, target)) {
            packetsSent++
        } else {
            sendErrors++
        }
        // Advances even when sender fails, so a failed send leaves a gap in the sequence numbers.
        sequence++
        sampleCount += block.size
    }

    private fun closeAll() {
        // Effects are released before the recorder whose session they are bound to.
        releaseEffects()
        runCatching { record?.stop() }
        runCatching { record?.release() }
        record = null
    }

    private companion object {
        const val TAG = "QuavoNoMic"
    }
}
