/*
 * Reads the fixed 20-byte little-endian header at the start of an audio packet buffer into an
 * AudioPacketHeader. Absolute reads leave the position unchanged.
 */
package com.quavono.app.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder

object AudioPacketCodec {
    fun readHeader(buffer: ByteBuffer): AudioPacketHeader? {
        if (buffer.limit() < Protocol.HEADER_BYTES) {
            return null
        }
        val original = buffer.order()
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        return try {
            AudioPacketHeader(
                sequence = buffer.getInt(0),
                sampleCount = buffer.getLong(4),
                timestampMicros = buffer.getInt(12),
                stream = buffer.getInt(Protocol.STREAM_OFFSET),
            )
        } finally {
            // Restored in finally so the caller's byte order survives even when a read throws.
            buffer.order(original)
        }
    }
}
