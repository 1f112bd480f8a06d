/*
 * Defines the sizes, ports, stream ids and byte layouts of the audio datagrams, plus helpers that
 * validate, parse or build them. Downlink packets are a 20-byte header followed by interleaved
 * stereo int16 frames; control and discovery datagrams share that header and are told apart by the
 * little-endian int at offset 16. The parsers temporarily set the caller's buffer to little-endian
 * and restore the previous order in a finally block. They read at absolute indices, so the
 * buffer's position is left unchanged.
 */
package com.quavono.app.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Wire-protocol constants and helpers for the LAN audio transport.
 */
object Protocol {
    /** Stereo 16-bit downlink at 48 kHz. Microphone uplink is mono 16-bit at 48 kHz. */
    const val SAMPLE_RATE = 48_000
    const val CHANNELS = 2
    const val BITS_PER_SAMPLE = 16
    /**
     * Interleaved stereo int16 takes 2 channels × 16 bits / 8 = 4 bytes per frame.
     */
    const val BYTES_PER_FRAME = CHANNELS * BITS_PER_SAMPLE / 8 // 4
    const val MIC_CHANNELS = 1
    const val MIC_BYTES_PER_FRAME = MIC_CHANNELS * BITS_PER_SAMPLE / 8 // 2

    /** Nominal downlink packet layout: 240 stereo frames = 5 ms at 48 kHz. */
    const val DEFAULT_AUDIO_PORT = 47810
    const val DEFAULT_REPORT_PORT = 47811
    const val HEADER_BYTES = 20
    const val FRAMES_PER_PACKET = 240
    /**
     * 240 frames × 4 bytes = 960 payload bytes, and adding the 20-byte header gives 980.
     */
    const val PAYLOAD_BYTES = FRAMES_PER_PACKET * BYTES_PER_FRAME // 960
    const val PACKET_BYTES = HEADER_BYTES + PAYLOAD_BYTES // 980
    const val PACKET_INTERVAL_MS = 5
    /**
     * 200 packets × 240 frames = 48,000 frames, which is exactly one second at SAMPLE_RATE,
     * matching 200 × 5 ms.
     */
    const val PACKETS_PER_SECOND = 200
    /** Microphone uplink: 480 mono int16 frames = 10 ms at 48 kHz. */
    const val MIC_FRAMES_PER_PACKET = 480
    const val MICROS_PER_FRAME: Double = 1_000_000.0 / SAMPLE_RATE // ~20.833

    /** Convert a frame delta to milliseconds at the fixed output rate. */
    fun framesToMs(frames: Long): Double = frames * 1000.0 / SAMPLE_RATE
    /**
     * The result is truncated toward zero, so 10.01 ms gives 480.48 and returns 480.
     */
    fun msToFrames(ms: Double): Int = (SAMPLE_RATE * ms / 1000.0).toInt()

    /**
     * Frame count for a downlink datagram of the given total byte length, or -1 if
     * malformed. The payload must be a whole number of frames and at most
     * [FRAMES_PER_PACKET] frames.
     */
    fun framesInDatagram(datagramBytes: Int, bytesPerFrame: Int = BYTES_PER_FRAME): Int {
        // Worked cases: 980 bytes gives a payload of 960 and 240 frames; 984 gives 241 frames,
        // which is over the cap, so -1. Exactly 20 bytes gives a zero payload, so -1, and 21 bytes
        // is not a whole frame, so -1.
        val payload = datagramBytes - HEADER_BYTES
        if (payload <= 0 || bytesPerFrame <= 0 || payload % bytesPerFrame != 0) return -1
        val f = payload / bytesPerFrame
        return if (f <= FRAMES_PER_PACKET) f else -1
    }

    // ---- Stream ids, stored as an int at STREAM_OFFSET in the header. ----
    const val STREAM_DOWNLINK = 0
    const val STREAM_UPLINK = 1
    const val STREAM_CONTROL = 2
    const val STREAM_DISCOVERY = 3
    const val STREAM_OFFSET = 16
    const val CONTROL_SET_GAIN = 0x01
    /** A control datagram: stream=2 with the fixed-size control packet. */
    const val CONTROL_PACKET_BYTES = HEADER_BYTES + 8
    /** Size of a discovery request datagram (header + request kind + nonce). */
    const val DISCOVER_REQUEST_BYTES = 28

    /** True if [stream] is the control stream and the datagram has the control packet size. */
    fun isControlDatagram(stream: Int, datagramBytes: Int): Boolean =
        stream == STREAM_CONTROL && datagramBytes == CONTROL_PACKET_BYTES

    /** Payload size of a control datagram (command + float value). */
    const val CONTROL_PAYLOAD_BYTES = 8

    // ---- Discovery ----
    const val DISCOVER_REQUEST = 1
    const val DISCOVER_REPLY = 2
    /** Fixed part of a discovery reply before the name bytes. */
    const val DISCOVER_REPLY_HEADER_BYTES = 32
    /** Maximum name length in the reply (bytes, UTF-8). */
    const val DISCOVER_NAME_MAX_BYTES = 48

    /** Parse the nonce of a discovery request, or null if it isn't one. */
    fun readDiscoverNonce(buffer: ByteBuffer, datagramBytes: Int): Int? {
        // Both the received length and the buffer capacity must cover offset 27, because the nonce
        // is read at offset 24.
        if (datagramBytes < DISCOVER_REQUEST_BYTES || buffer.capacity() < DISCOVER_REQUEST_BYTES) return null
        val order = buffer.order()
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        try {
            // The stream id must be discovery and the request kind at offset 20 must be
            // DISCOVER_REQUEST; otherwise null is returned before the nonce is read.
            if (buffer.getInt(STREAM_OFFSET) != STREAM_DISCOVERY) return null
            if (buffer.getInt(HEADER_BYTES) != DISCOVER_REQUEST) return null
            return buffer.getInt(HEADER_BYTES + 4)
        } finally {
            buffer.order(order)
        }
    }

    /**
     * Build a discovery reply datagram for a request with [nonce] from [name].
     * Name bytes beyond [DISCOVER_NAME_MAX_BYTES] are cut off.
     */
    fun buildDiscoverReply(nonce: Int, name: String): ByteArray {
        var nameBytes = name.toByteArray(Charsets.UTF_8)
        if (nameBytes.size > DISCOVER_NAME_MAX_BYTES) nameBytes = nameBytes.copyOf(DISCOVER_NAME_MAX_BYTES)
        // The size is header + kind + nonce + length + name, so a 3-byte name gives 20 + 12 + 3 =
        // 35 bytes.
        val out = ByteBuffer.allocate(HEADER_BYTES + 12 + nameBytes.size).order(ByteOrder.LITTLE_ENDIAN)
        // Header: nonce, then zeroed fields up to the stream id at STREAM_OFFSET.
        out.putInt(nonce)
        // The nonce (4), long (8) and int (4) fill 16 bytes, which places the stream id exactly at
        // STREAM_OFFSET.
        out.putLong(0L)
        out.putInt(0)
        out.putInt(STREAM_DISCOVERY)
        out.putInt(DISCOVER_REPLY)
        out.putInt(nonce)   // request nonce
        // The length prefix lets the reader find the end of the name without relying on the
        // datagram size.
        out.putInt(nameBytes.size)
        out.put(nameBytes)
        return out.array()
    }

    /** The float gain from a control datagram's payload, or null if it isn't a gain command. */
    fun controlGainFrom(buffer: ByteBuffer): Float? {
        // Only capacity is checked, not the received length, so stale bytes past the datagram
        // could be read.
        if (buffer.capacity() < CONTROL_PACKET_BYTES) return null
        val order = buffer.order()
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        try {
            if (buffer.getInt(HEADER_BYTES) != CONTROL_SET_GAIN) return null
            // The value is clamped to 0..2, so 3.5 becomes 2.0 and -1 becomes 0.0.
            return buffer.getFloat(HEADER_BYTES + 4).coerceIn(0f, 2f)
        } finally {
            buffer.order(order)
        }
    }
}
