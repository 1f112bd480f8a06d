/*
 * Receives downlink audio on one UDP port in a dedicated high-priority thread, sorting each
 * datagram by its header stream into discovery requests, gain control, or audio frames passed
 * straight from a reused direct buffer to the frame consumer. Audio headers feed sequence,
 * sample-count and timestamp counters that only that thread touches. publishIfDue folds these
 * counters into an immutable snapshot that other threads read, and maybeSendReport sends that
 * snapshot back to the latest sender. start must run before sendUplink can succeed, and close
 * stops the loop by closing the shared channel. classifyArrival classifies a packet's arrival
 * jitter, in microseconds, against fixed stall and catch-up thresholds.
 */
package com.quavono.app.net

import android.os.Build
import com.quavono.app.audio.AudioPacketCodec
import com.quavono.app.audio.AudioPacketHeader
import com.quavono.app.audio.Protocol
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.StandardSocketOptions
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.AsynchronousCloseException
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import kotlin.math.abs

/**
 * 下行音频的 UDP 接收端：
 *
 *  - 一条接收线程，独占 [buffer]，把音频数据直接交给 [externalFrameConsumer]。
 *  - 一个直接 [ByteBuffer]，接收时复用，不为每个数据报分配。
 *  - 按数据头中的序号、采样计数与时间戳统计丢包、乱序、采样跳变与到达抖动。
 *  - 至多每 500 ms 向最近的源端回传 [reportPayload]，至多每 100 ms 发布一次 [snapshot]。
 *  - 处理发现请求（回复设备名）与增益控制命令。
 */
class UdpReceiver(
    private val port: Int,
    /** (采样计数, 缓冲区, 数据偏移, 帧数)。 */
    private val externalFrameConsumer: (Long, ByteBuffer, Int, Int) -> Unit,
    /** 每个数据包的到达抖动，单位微秒。 */
    private val onJitterMicros: (Long) -> Unit,
    /** 构建回传给源端的遥测报文。 */
    private val reportPayload: (NetworkSnapshot) -> ByteArray,
    /** 源端发来的增益命令。 */
    private val onGainCommand: (Float) -> Unit = {},
    private val deviceNameProvider: () -> String =
        { Build.MODEL?.takeIf { it.isNotBlank() } ?: "Android 手机" },
) : AutoCloseable {

    // Sized at 4096 bytes; DatagramChannel.receive silently discards any part of a datagram that
    // does not fit. Little-endian order governs every getShort on the audio payload.
    private val buffer: ByteBuffer =
        ByteBuffer.allocateDirect(4096).order(ByteOrder.LITTLE_ENDIAN)

    // close clears this before closing the channel, so when the next receive fails the loop
    // sees false and returns instead of retrying.
    @Volatile
    private var running = false
    private var thread: Thread? = null
    private var channel: DatagramChannel? = null
    // Updated by every received datagram of any stream, so discovery or control packets also
    // redirect reports and serverEndpoint to their source.
    private var senderAddress: SocketAddress? = null
    private var reportSeq = 0

    /** 最近一个数据报来源的 IP:端口（用于上行目标地址）。 */
    fun serverEndpoint(): InetSocketAddress? = senderAddress as? InetSocketAddress

    /**
     * 把 [buffer] 中 position..limit 的数据发往 [target]。
     * 通道未打开或发送失败时返回 false。
     */
    fun sendUplink(buffer: ByteBuffer, target: InetSocketAddress): Boolean {
        // Null before start and after close; the channel is shared with the receive thread, and
        // send consumes position..limit of the caller's buffer.
        val channel = channel ?: return false
        return try {
            channel.send(buffer, target)
            true
        } catch (_: Exception) {
            false
        }
    }

    @Volatile
    var lastGain: Float = 1.0f
        private set

    @Volatile
    var snapshot: NetworkSnapshot = NetworkSnapshot()
        private set

    /** 已回复的发现请求数。 */
    @Volatile
    var discoveryReplies = 0L
        private set

    val isRunning: Boolean
        get() = running

    // ---- 仅接收线程可写 ----
    private var packets = 0L
    private var lost = 0L
    private var outOfOrder = 0L
    private var malformed = 0L
    private var bytes = 0L
    private var sampleJumps = 0L
    private var senderRestarts = 0L
    // 序号 / 采样计数连续性跟踪。
    private var lastSequence: Int? = null
    // -1 means no audio packet has been seen yet, which disables the sample-count check for the
    // first packet.
    private var lastSampleCount = -1L
    /** 上一数据包携带的帧数，用于推算下一包的期望采样计数。 */
    private var lastFramesInPacket = Protocol.FRAMES_PER_PACKET.toLong()

    private var lastTimestampMicros: Int? = null
    private var lastArrivalNanos = 0L
    /** 采样计数不连续后置位，使下一次抖动测量被跳过一次。仅由接收线程访问。 */
    private var discontinuityPending = false
    private var jitterSamples = 0L
    private var jitterMaxUs = 0L
    /** 按 250 us 分桶的抖动直方图（上限 64 ms），让统计无需保存样本即可得到 p50/p99。 */
    private val jitterHistogram = LongArray(256)
    // 上次发布快照的时刻。仅接收线程。
    private var lastSnapshotNanos = 0L
    // 速率差分基准。
    private var lastRateNanos = 0L
    private var lastRatePackets = 0L
    // 仅接收线程写入、UI 读取，@Volatile 保证可见性。
    @Volatile private var downlinkPeak = 0.0
    @Volatile private var catchUpEvents = 0L
    @Volatile private var stallEvents = 0L
    @Volatile private var stallMaxMs = 0.0

    private var lastReportNanos = 0L
    private var lastArrivalNanosGlobal = 0L

    // Returns at once if already running; SO_REUSEADDR is set before bind because it only affects
    // binding, and a failing bind throws out of start with running still false.
    fun start() {
        if (running) return
        val ch = DatagramChannel.open()
        ch.setOption(StandardSocketOptions.SO_REUSEADDR, true)
        // 1 MB 接收缓冲：避免源端突发时内核丢数据报。
        ch.setOption(StandardSocketOptions.SO_RCVBUF, 1 shl 20)
        // A failed bind closes the channel before it is thrown on, so no descriptor is left open.
        runCatching { ch.bind(InetSocketAddress(port)) }.onFailure { ch.close() }.getOrThrow()
        // Non-blocking behind a selector, so the loop wakes every 100 ms without datagrams too.
        val selector = Selector.open()
        ch.configureBlocking(false).register(selector, SelectionKey.OP_READ)
        channel = ch
        running = true
        thread = Thread({ selector.use { receiveLoop(ch, it) } }, "QuavoNo-UdpRx").apply {
            priority = Thread.MAX_PRIORITY
            start()
        }
    }

    private fun receiveLoop(channel: DatagramChannel, selector: Selector) {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
        } catch (_: Throwable) {
            // 缺少权限 / JNI：保持默认优先级即可（非致命）。
        }
        while (running) {
            val source: SocketAddress = try {
                // Clearing first makes the datagram land at offset 0, so position afterwards
                // equals its length.
                buffer.clear()
                // Only an empty channel waits (at most 100 ms); the snapshot is still published
                // then, so its arrival age and rate follow the time passing.
                channel.receive(buffer) ?: run {
                    selector.select(100)
                    selector.selectedKeys().clear()
                    publishIfDue(System.nanoTime())
                    continue
                }
            } catch (_: AsynchronousCloseException) {
                // Raised when close shuts the channel during receive, and ends the thread.
                return
            } catch (_: Exception) {
                if (!running) return
                continue
            }
            val nowNanos = System.nanoTime()
            val datagramBytes = buffer.position()
            bytes += datagramBytes
            lastArrivalNanosGlobal = nowNanos
            (source as? InetSocketAddress)?.let { senderAddress = it }
            // Datagram length alone decides the frame count; zero or fewer frames counts as
            // malformed before any header is parsed.
            val frames = Protocol.framesInDatagram(datagramBytes)
            if (frames <= 0) {
                malformed++
                publishIfDue(nowNanos)
                continue
            }
            val header = AudioPacketCodec.readHeader(buffer)
            if (header == null) {
                malformed++
                publishIfDue(nowNanos)
                continue
            }
            // 发现请求：立即回包（不进入抖动统计/音频路径）。
            if (header.stream == Protocol.STREAM_DISCOVERY) {
                // The reply goes to this datagram's source and skips the report path; a request
                // without a readable nonce is dropped silently.
                val nonce = Protocol.readDiscoverNonce(buffer, datagramBytes)
                if (nonce != null) replyToDiscovery(channel, source, nonce)
                publishIfDue(nowNanos)
                continue
            }
            // 控制流：携带增益命令；长度不符计为畸形。
            if (header.stream == Protocol.STREAM_CONTROL) {
                // A control datagram must also pass the length check; one whose gain cannot be
                // read changes nothing and is not counted as malformed.
                if (Protocol.isControlDatagram(header.stream, datagramBytes)) {
                    Protocol.controlGainFrom(buffer)?.let { g ->
                        lastGain = g
                        onGainCommand(g)
                    }
                } else {
                    malformed++
                }
                maybeSendReport(channel, nowNanos)
                publishIfDue(nowNanos)
                continue
            }
            packets++

            trackContinuity(header, frames)
            trackJitter(header, nowNanos)

            // The consumer reads frames from byte 20 of the shared buffer and must copy anything
            // it keeps, since the next receive clears and overwrites it.
            externalFrameConsumer(header.sampleCount, buffer, Protocol.HEADER_BYTES, frames)
            // 每 8 个样本抽取一个，估计下行峰值幅度。
            val payloadBase = Protocol.HEADER_BYTES
            // Each frame holds two 16-bit samples; stepping idx by 8 reads every eighth one, so a
            // 240-frame packet checks 60 of its 480 samples.
            val samples = frames * Protocol.CHANNELS
            var peak = downlinkPeak
            var idx = 0
            while (idx < samples) {
                val value = abs(buffer.getShort(payloadBase + idx * 2).toInt())
                if (value > peak) peak = value.toDouble()
                idx += 8
            }
            // The peak is only ever raised here, so it reflects the loudest sampled value since
            // start.
            downlinkPeak = peak
            maybeSendReport(channel, nowNanos)
            publishIfDue(nowNanos)
        }
    }

    private fun replyToDiscovery(channel: DatagramChannel, client: SocketAddress, nonce: Int) {
        val name = deviceNameProvider()
        // The reply carries the request's nonce and the current device name; discoveryReplies
        // counts only sends that did not throw.
        val reply = Protocol.buildDiscoverReply(nonce, name)
        try {
            channel.send(ByteBuffer.wrap(reply), client)
            discoveryReplies++
        } catch (_: Exception) {
            // 回包失败非致命。
        }
    }

    /** 按序号统计丢包/乱序，并检测采样计数连续性。 */
    private fun trackContinuity(header: AudioPacketHeader, framesInPacket: Int) {
        // With last 10, sequence 13 gives diff 2 and adds 2 to lost; sequence 9 gives diff -2 and
        // counts one out-of-order packet; a gap of 1000 or more either way counts a sender
        // restart.
        lastSequence?.let { last ->
            val diff = header.sequence - (last + 1)
            when {
                diff == 0 -> Unit
                diff > 0 && diff < 1_000 -> lost += diff
                // A late packet leaves the trackers on the newer packet it follows.
                diff < 0 && diff > -1_000 -> { outOfOrder++; return }
                else -> senderRestarts++        // 跳变过大：视作源端重启
            }
        }
        if (lastSampleCount >= 0) {
            // 期望的起点 = 上一数据包起点 + 其帧数。
            val expected = lastSampleCount + lastFramesInPacket
            // With the previous packet starting at 4800 and holding 240 frames, this packet must
            // start at 5040; anything else is a sample jump.
            if (expected != header.sampleCount) {
                // trackJitter runs right after this for the same packet, so the measurement
                // skipped is this packet's own arrival gap.
                sampleJumps++
                // 下一次抖动测量跨越不连续点，跳过它。
                discontinuityPending = true
            }
        }
        lastFramesInPacket = framesInPacket.toLong()
        lastSequence = header.sequence
        lastSampleCount = header.sampleCount
    }

    /** 设备侧到达抖动（相邻包时间戳间隔 vs 到达间隔）。 */
    private fun trackJitter(header: AudioPacketHeader, nowNanos: Long) {
        val prevTimestamp = lastTimestampMicros
        if (prevTimestamp != null && lastArrivalNanos > 0L) {
            // Masking handles 32-bit timestamp wrap: previous -256 and current 100 give 356, while
            // a timestamp 10 us earlier gives a masked value above Int.MAX_VALUE that becomes -10.
            val packetDeltaUs = (header.timestampMicros - prevTimestamp).toLong() and 0xFFFF_FFFFL
            val packetDeltaSigned =
                if (packetDeltaUs > Int.MAX_VALUE) packetDeltaUs - (1L shl 32) else packetDeltaUs
            val arrivalDeltaUs = (nowNanos - lastArrivalNanos) / 1_000L
            if (discontinuityPending) {
                // 跨越采样不连续的这一包不计入抖动统计。
                discontinuityPending = false
            } else {
                // Positive means later than the sender's spacing: timestamps 5000 us apart
                // arriving 7000 us apart give 2000 us, which lands in histogram bucket 8.
                val jitterUs = arrivalDeltaUs - packetDeltaSigned
                onJitterMicros(jitterUs)
                // 按 [classifyArrival] 统计卡顿与追赶事件。
                when (classifyArrival(jitterUs)) {
                    ArrivalKind.STALL -> {
                        stallEvents++
                        val ms = jitterUs / 1_000.0
                        if (ms > stallMaxMs) stallMaxMs = ms
                    }
                    ArrivalKind.CATCH_UP -> catchUpEvents++
                    ArrivalKind.NORMAL -> {}
                }
                val jitter = abs(jitterUs)
                if (jitter > jitterMaxUs) jitterMaxUs = jitter
                if (jitterHistogram.isNotEmpty()) {
                    // Absolute jitter is bucketed, so anything from 63750 us up falls into the
                    // last bucket.
                    val bucket = (jitter / 250).toInt().coerceIn(0, jitterHistogram.lastIndex)
                    jitterHistogram[bucket]++
                    jitterSamples++
                }
            }
        }
        lastTimestampMicros = header.timestampMicros
        lastArrivalNanos = nowNanos
    }

    /** 到达抖动 `percentile` 分位（微秒，直方图估计，精度 ±250 us）。仅接收线程调用。 */
    private fun percentileUs(percentile: Double): Long {
        if (jitterSamples == 0L) return 0L
        // Walks buckets until the running count reaches the target rank and returns that bucket's
        // upper edge: with 200 samples p99 targets rank 198, and if that falls in bucket 3 the
        // result is 1000 us.
        val target = (jitterSamples * percentile).toLong().coerceAtLeast(1L)
        var seen = 0L
        for (bucketIndex in jitterHistogram.indices) {
            seen += jitterHistogram[bucketIndex]
            if (seen >= target) return (bucketIndex + 1) * 250L
        }
        return jitterMaxUs
    }

    /** 至多每 100 ms 发布一次快照；[snapshot] 为易失的不可变值，无需加锁。 */
    private fun publishIfDue(nowNanos: Long) {
        val last = lastSnapshotNanos
        if (last != 0L && nowNanos - last < 100_000_000L) return
        lastSnapshotNanos = nowNanos
        val prevT = lastRateNanos
        val dt = if (prevT == 0L) 0.0 else (nowNanos - prevT) / 1e9
        // Rate over the interval since the last publish: 50 new audio packets in 0.1 s give 500
        // per second, and the first publish reports 0.
        val rate = if (dt > 0.0) (packets - lastRatePackets) / dt else 0.0
        lastRateNanos = nowNanos
        lastRatePackets = packets

        val p50 = percentileUs(0.50)
        val p99 = percentileUs(0.99)
        // Long.MAX_VALUE marks that no datagram has ever arrived; a datagram of any type refreshes
        // the arrival time.
        val sinceArrivalMs =
            if (lastArrivalNanosGlobal == 0L) Long.MAX_VALUE
            else (nowNanos - lastArrivalNanosGlobal) / 1_000_000
        snapshot = NetworkSnapshot(
            packetsReceived = packets,
            packetsLost = lost,
            packetsOutOfOrder = outOfOrder,
            packetsMalformed = malformed,
            sampleCountJumps = sampleJumps,
            bytesReceived = bytes,
            packetsPerSecond = rate,
            jitterP50Us = p50,
            jitterP99Us = p99,
            maxJitterUs = jitterMaxUs,
            lastArrivalAgeMs = sinceArrivalMs,
            senderAddress = (senderAddress as? InetSocketAddress)?.let {
                "${it.address.hostAddress}:${it.port}"
            },
            senderRestarts = senderRestarts,
            downlinkPeak = (downlinkPeak / 32768.0).coerceIn(0.0, 1.0),
            stallEvents = stallEvents,
            stallMaxMs = stallMaxMs,
            catchUpEvents = catchUpEvents,
        )
    }

    /**
     * 至多每 500 ms 向最近的源端回传一次快照报告。
     * 目标地址取自源端数据报；复用接收 socket。
     */
    private fun maybeSendReport(channel: DatagramChannel, nowNanos: Long) {
        val target = senderAddress ?: return
        // The first report goes out as soon as a sender is known, then at most one per 500 ms; the
        // interval restarts even if the send fails.
        if (lastReportNanos != 0L &&
            nowNanos - lastReportNanos < 500_000_000L
        ) return
        lastReportNanos = nowNanos

        val payload = reportPayload(snapshot)
        try {
            channel.send(ByteBuffer.wrap(payload), target)
            reportSeq++
        } catch (_: Exception) {
            // 回传非致命；丢一份报告可接受。
        }
    }

    override fun close() {
        // running goes false first, then the loop ends within one 100 ms wait, and join waits at
        // most 500 ms so close cannot hang.
        running = false
        try {
            channel?.close()
        } catch (_: Exception) {
            // 忽略
        }
        channel = null
        thread?.join(500)
        thread = null
    }
}

/**
 * 按到达抖动（微秒）归类数据包：超过 [STALL_THRESHOLD_MS] 为 STALL，
 * 低于负 [CATCH_UP_THRESHOLD_MS] 为 CATCH_UP，其余为 NORMAL。
 */
fun classifyArrival(jitterUs: Long): ArrivalKind = when {
    // For example, 30000 us is a stall and -12000 us a catch-up.
    jitterUs > STALL_THRESHOLD_MS * 1_000 -> ArrivalKind.STALL
    jitterUs < -CATCH_UP_THRESHOLD_MS * 1_000 -> ArrivalKind.CATCH_UP
    else -> ArrivalKind.NORMAL
}

/** 卡顿阈值（毫秒）：到达抖动超过此值计为卡顿。 */
private const val STALL_THRESHOLD_MS = 25L

/** 追赶阈值（毫秒）：到达抖动低于其负值计为追赶。 */
private const val CATCH_UP_THRESHOLD_MS = 10L
