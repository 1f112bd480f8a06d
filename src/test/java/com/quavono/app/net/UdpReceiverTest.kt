/*
 * Starts a real UdpReceiver on a fixed local port and talks to it from a plain DatagramSocket on
 * the PC side. The test records the frames the receiver passes on, the gain it reports and the
 * replies it sends back. Sends are spaced 5 ms apart, and counters are read from the published
 * snapshot after a pause.
 */
package com.quavono.app.net

import com.quavono.app.audio.Protocol
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class UdpReceiverTest {
    private val pushed = mutableListOf<Pair<Long, Int>>()
    private var gain = 0f
    /**
     * The consumer checks that audio starts at offset 20, right after the header, and records only
     * the reference sample count and the frame count.
     */
    private val receiver = UdpReceiver(
        port = PORT,
        externalFrameConsumer = { ref, _, offset, frames -> synchronized(pushed) { pushed += ref to frames }; assertEquals(20, offset) },
        onJitterMicros = {},
        reportPayload = { REPORT },
        onGainCommand = { gain = it },
        deviceNameProvider = { "Phone X" },
    ).also { it.start() }
    /**
     * The 2 s receive timeout makes the reply loop below fail instead of hanging when no answer
     * comes.
     */
    private val pc = DatagramSocket().apply { soTimeout = 2000 }
    private val phone = InetSocketAddress("127.0.0.1", PORT)

    @After
    fun tearDown() {
        receiver.close()
        pc.close()
    }

    private fun send(size: Int, seq: Int, sampleCount: Long, stream: Int = 0, body: (ByteBuffer) -> Unit = {}) {
        // The microsecond field is derived from the sample count at 48 kHz; for example, 240
        // samples give 5000.
        val b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0, seq).putLong(4, sampleCount).putInt(12, (sampleCount * 1_000_000 / 48_000).toInt()).putInt(16, stream)
        body(b)
        pc.send(DatagramPacket(b.array(), size, phone))
        Thread.sleep(5)
    }

    private fun audio(seq: Int, sampleCount: Long = seq * 240L) = send(980, seq, sampleCount)

    private fun snapshot(): NetworkSnapshot {
        Thread.sleep(250) // the idle loop publishes the counters within 100 ms
        return receiver.snapshot
    }

    @Test
    fun lossOutOfOrderRestartsAndSampleJumpsAreCounted() {
        audio(0); audio(1); audio(3) // seq 2 lost
        audio(2) // late
        audio(5000, 3L * 240 + 240) // sequence jump: sender restart
        audio(5001, 99_999) // sample-count jump
        val s = snapshot()
        assertEquals(6, s.packetsReceived)
        assertEquals(1, s.packetsLost)
        assertEquals(1, s.packetsOutOfOrder)
        // The restart and sample jumps are asserted as minimums, so the test holds whether or not
        // a packet is counted under both.
        assertTrue(s.senderRestarts >= 1)
        assertTrue(s.sampleCountJumps >= 2)
        assertEquals(pc.localPort, s.senderAddress!!.substringAfterLast(':').toInt())
        // The first packet is passed on with 0 as its reference and 240 frames.
        synchronized(pushed) { assertEquals(0L to 240, pushed.first()) }
    }

    @Test
    fun malformedControlAndDiscoveryDatagramsTakeTheirOwnPaths() {
        send(21, 0, 0) // not a whole frame
        send(24, 0, 0, Protocol.STREAM_CONTROL) // control of the wrong size
        send(28, 0, 0, Protocol.STREAM_CONTROL) { it.putInt(20, Protocol.CONTROL_SET_GAIN).putFloat(24, 0.25f) }
        assertEquals(0.25f, gain)
        assertEquals(0.25f, receiver.lastGain)

        send(28, 0, 0, Protocol.STREAM_DISCOVERY) { it.putInt(20, Protocol.DISCOVER_REQUEST).putInt(24, 4242) }
        val replies = mutableListOf<ByteBuffer>()
        // Reads until a datagram of a size other than the 40-byte report arrives, because the
        // report answering the control datagram can come first.
        while (replies.none { it.capacity() != REPORT.size }) {
            val p = DatagramPacket(ByteArray(512), 512).also { pc.receive(it) }
            replies += ByteBuffer.wrap(p.data, 0, p.length).slice().order(ByteOrder.LITTLE_ENDIAN)
        }
        val reply = replies.first { it.capacity() != REPORT.size }
        assertEquals(4242, reply.getInt(24))
        assertEquals("Phone X", String(ByteArray(reply.getInt(28)).also { reply.position(32); reply.get(it) }))
        assertTrue(replies.any { it.capacity() == REPORT.size }) // a report answered the control datagram

        val s = snapshot()
        // The 21-byte datagram and the 24-byte control datagram count as malformed. None of the
        // datagrams sent here is audio, so packetsReceived stays 0.
        assertEquals(2, s.packetsMalformed)
        assertEquals(0, s.packetsReceived)
        assertEquals(1L, receiver.discoveryReplies)
    }

    private companion object {
        const val PORT = 47861
        val REPORT = ByteArray(40)
    }
}
