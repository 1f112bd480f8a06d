/*
 * Pins the little-endian wire format and the pure helpers around it: frame counts, discovery and
 * control datagrams, audio headers, the 40-byte status report, buffer growth, the engine stats
 * slots and arrival classification. Buffers are built with absolute puts at fixed offsets, with
 * the stream number at 16 and an operation at 20. Several checks switch the buffer to big-endian
 * first, to show that the readers choose the byte order themselves.
 */
package com.quavono.app.audio

import com.quavono.app.net.ArrivalKind
import com.quavono.app.net.classifyArrival
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ProtocolTest {
    private fun datagram(size: Int, stream: Int) =
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putInt(16, stream)

    @Test
    fun datagramSizesGiveWholeFramesUpToOnePacket() {
        assertEquals(240, Protocol.framesInDatagram(980))
        // Sizes map to frames as (size - 20) / 4, so 980 gives 240 and 28 gives 2. The size 984
        // would hold 241 frames, more than one packet, 20 holds no frame and 21 a partial one, and
        // all three give -1.
        assertEquals(2, Protocol.framesInDatagram(28))
        assertEquals(-1, Protocol.framesInDatagram(984))
        assertEquals(-1, Protocol.framesInDatagram(20))
        assertEquals(-1, Protocol.framesInDatagram(21))
        assertEquals(480, Protocol.msToFrames(10.01))
    }

    @Test
    fun discoveryRequestsAreParsedAndRepliesCarryNonceAndCutName() {
        val request = datagram(28, Protocol.STREAM_DISCOVERY).putInt(20, Protocol.DISCOVER_REQUEST).putInt(24, 77)
        assertEquals(77, Protocol.readDiscoverNonce(request.order(ByteOrder.BIG_ENDIAN), 28))
        // The reader parses little-endian without changing the order of the caller's buffer.
        assertEquals(ByteOrder.BIG_ENDIAN, request.order())
        assertNull(Protocol.readDiscoverNonce(request, 27))
        assertNull(Protocol.readDiscoverNonce(datagram(28, Protocol.STREAM_CONTROL).putInt(20, 1), 28))
        assertNull(Protocol.readDiscoverNonce(datagram(28, Protocol.STREAM_DISCOVERY).putInt(20, 2), 28))

        val reply = ByteBuffer.wrap(Protocol.buildDiscoverReply(77, "x".repeat(60))).order(ByteOrder.LITTLE_ENDIAN)
        // A 60-character name is cut to 48 bytes. The 12 bytes between the header and the name
        // hold the reply code, the nonce and the name length.
        assertEquals(20 + 12 + 48, reply.capacity())
        assertEquals(Protocol.STREAM_DISCOVERY, reply.getInt(16))
        assertEquals(Protocol.DISCOVER_REPLY, reply.getInt(20))
        assertEquals(77, reply.getInt(24))
        assertEquals(48, reply.getInt(28))
    }

    @Test
    fun controlDatagramsCarryAClampedGain() {
        assertTrue(Protocol.isControlDatagram(Protocol.STREAM_CONTROL, 28))
        assertFalse(Protocol.isControlDatagram(Protocol.STREAM_CONTROL, 24))
        val control = datagram(28, Protocol.STREAM_CONTROL).putInt(20, Protocol.CONTROL_SET_GAIN)
        // The same buffer is reused, and each absolute put overwrites the gain. The results are
        // clamped to the range 0 to 2, and the reader refuses another operation or a buffer that
        // is too short.
        assertEquals(0.5f, Protocol.controlGainFrom(control.putFloat(24, 0.5f)))
        assertEquals(2f, Protocol.controlGainFrom(control.putFloat(24, 3.5f)))
        assertEquals(0f, Protocol.controlGainFrom(control.putFloat(24, -1f)))
        assertNull(Protocol.controlGainFrom(control.putInt(20, 7)))
        assertNull(Protocol.controlGainFrom(ByteBuffer.allocate(24)))
    }

    @Test
    fun headersAreReadLittleEndian() {
        val b = ByteBuffer.allocate(980).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 9).putLong(4, 2160L).putInt(12, 45000).putInt(16, 1)
        assertEquals(AudioPacketHeader(9, 2160L, 45000, 1), AudioPacketCodec.readHeader(b.order(ByteOrder.BIG_ENDIAN)))
        assertNull(AudioPacketCodec.readHeader(ByteBuffer.allocate(19)))
        // A 2048-byte buffer limited to 10 is refused, so the limit, not the capacity, sets the
        // usable length.
        assertNull(AudioPacketCodec.readHeader(ByteBuffer.allocate(2048).limit(10)))
    }

    @Test
    fun statusReportsHaveTheVersion4LayoutWithClampedShorts() {
        val r = ByteBuffer.wrap(StatusReport.build(3, 123_456_789L, 200, 2, 1, 70_000, 30, -5, 40)).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(40, r.capacity())
        assertEquals(StatusReport.MAGIC, r.getInt(0))
        assertEquals(4, r.getShort(4).toInt())
        assertEquals(1, r.getShort(6).toInt())
        assertEquals(3, r.getInt(8))
        assertEquals(123_456_789L, r.getLong(12))
        assertEquals(listOf(200, 2, 1), listOf(r.getInt(20), r.getInt(24), r.getInt(28)))
        // The four shorts are read unsigned: 70 000 saturates at 65535 and -5 at 0 instead of
        // wrapping.
        assertEquals(listOf(65535, 30, 0, 40), (32..38 step 2).map { r.getShort(it).toInt() and 0xffff })
    }

    @Test
    fun bufferGrowthJumpsToTheTargetWithinItsBounds() {
        assertEquals(4, BufferSizing.nextBursts(30.0, 10.0, 2, 8))
        assertEquals(3, BufferSizing.nextBursts(1.0, 10.0, 2, 8))
        assertEquals(4, BufferSizing.nextBursts(100.0, 4.0, 2, 4))
        assertEquals(3, BufferSizing.nextBursts(30.0, 0.0, 2, 4))
        // The fourth argument caps the result even when the third is larger (5 gives 4). A small
        // first argument or a zero second one gives one more than the third.
        assertEquals(4, BufferSizing.nextBursts(30.0, 4.0, 5, 4))
    }

    @Test
    fun engineStatsReadEachSlotByItsIndex() {
        val values = DoubleArray(StatsIndex.COUNT) { it.toDouble() }
        val s = EngineStats.from(values)
        assertEquals(listOf(0L, 1L, 2L, 3L), listOf(s.waterFrames, s.targetWaterFrames, s.framesPlayed, s.underrunEvents))
        assertEquals(9, s.sampleRate)
        assertFalse(s.exclusive) // sharing mode 12 is not 0
        assertEquals(17L, s.callbackCount)
        assertEquals(36.0, s.schedGapMaxMs, 0.0)
        assertEquals(40, s.xRunCount)
        assertEquals(42.0, s.waterAtCallbackMinFrames, 0.0)
        assertEquals(26, s.bufferSizeFrames)
        assertTrue(s.requestedExclusive && s.prefillActive && s.mmapUsed)
        // The failure text quotes slot 31, and it disappears once the sharing mode is set to 0.
        assertEquals("独占失败 code=31，已回退共享", s.exclusiveFailureText)
        values[StatsIndex.SHARING_MODE] = 0.0
        assertNull(EngineStats.from(values).exclusiveFailureText)
        // Millisecond values divide frames by the sample rate: 960 frames at 48 000 Hz are 20 ms,
        // and 192 frames are 4 ms.
        assertArrayEquals(doubleArrayOf(20.0, 4.0), doubleArrayOf(EngineStats.from(DoubleArray(43).also { it[0] = 960.0; it[9] = 48000.0; it[26] = 192.0 }).waterMs, EngineStats.from(DoubleArray(43).also { it[9] = 48000.0; it[26] = 192.0 }).bufferMs), 1e-9)
    }

    @Test
    fun arrivalsAreClassifiedByJitterThresholds() {
        assertEquals(ArrivalKind.STALL, classifyArrival(25_001))
        assertEquals(ArrivalKind.NORMAL, classifyArrival(25_000))
        assertEquals(ArrivalKind.NORMAL, classifyArrival(-10_000))
        // Both thresholds are inclusive on the NORMAL side: 25 000 and -10 000 stay NORMAL, and
        // one unit past either does not.
        assertEquals(ArrivalKind.CATCH_UP, classifyArrival(-10_001))
    }
}
