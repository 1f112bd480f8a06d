/*
 * Encodes playback and network counters into a fixed 40-byte little-endian report that opens with
 * a magic number, version and type. Fields are written in a fixed order, so the layout depends
 * only on the sequence of put calls.
 */
package com.quavono.app.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Builder for the status report (type 1), version 4 layout: [SIZE] bytes, little-endian.
 */
object StatusReport {
    const val MAGIC = 0x50524C45
    const val VERSION = 4
    const val TYPE_STATUS = 1

    /**
     * 4 magic + 2 version + 2 type + 4 seq + 8 frames + 3×4 counters + 4×2 shorts = 40.
     */
    const val SIZE = 40

    fun build(
        reportSeq: Int,
        framesPlayed: Long,
        packetsReceived: Int,
        packetsLost: Int,
        underruns: Int,
        waterMs: Int,
        targetWaterMs: Int,
        jitterP99Us: Int,
        latencyMs: Int,
    ): ByteArray {
        val buffer = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(MAGIC)
        buffer.putShort(VERSION.toShort())
        buffer.putShort(TYPE_STATUS.toShort())
        buffer.putInt(reportSeq)
        buffer.putLong(framesPlayed)
        buffer.putInt(packetsReceived)
        buffer.putInt(packetsLost)
        buffer.putInt(underruns)
        // Values are clamped to 0..65535 before the cast, so 70000 is stored as 65535 and
        // negatives become 0.
        buffer.putShort(waterMs.coerceIn(0, 65535).toShort())
        buffer.putShort(targetWaterMs.coerceIn(0, 65535).toShort())
        buffer.putShort(jitterP99Us.coerceIn(0, 65535).toShort())
        buffer.putShort(latencyMs.coerceIn(0, 65535).toShort())
        return buffer.array()
    }
}
