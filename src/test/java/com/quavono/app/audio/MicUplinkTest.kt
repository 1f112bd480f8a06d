/*
 * Runs MicUplink under Robolectric against a shadow microphone whose every read yields 300 samples
 * of -20000, and captures each packet the uplink hands to its sender. Each test starts the uplink,
 * polls the captured list until enough packets arrive, and checks their layout, the gain applied
 * to them and the counters. JUnit builds a new instance for each test, so each test installs the
 * microphone source again, and the uplink is stopped after each test.
 */
package com.quavono.app.audio

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class MicUplinkTest {
    private val packets = mutableListOf<ByteBuffer>()
    private var target: InetSocketAddress? = InetSocketAddress("127.0.0.1", 9)
    /**
     * The sender copies the bytes at send time and flips the copy, so each recorded packet starts
     * at position 0 and does not depend on what the uplink later does with its buffer.
     */
    private val uplink = MicUplink(
        targetProvider = { target },
        onLog = {},
        processing = MicProcessing(voiceMode = false, aec = false, ns = false, agc = false),
        sender = { buffer, _ ->
            synchronized(packets) { packets += ByteBuffer.allocate(buffer.remaining()).put(buffer).flip() as ByteBuffer }
            true
        },
    )

    init {
        // A microphone that reads 300 samples of -20000 at a time, 300 samples every 6.25 ms.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                Thread.sleep(6)
                for (i in 0 until 300) audioData[offset + i] = (-20000).toShort()
                return 300
            }
        })
    }

    @After
    fun tearDown() = uplink.stop()

    /**
     * Polls every 10 ms for at most 5 s and returns whatever has arrived, so callers must check
     * the count themselves.
     */
    private fun waitForPackets(n: Int): List<ByteBuffer> {
        val until = System.currentTimeMillis() + 5000
        while (synchronized(packets) { packets.size } < n && System.currentTimeMillis() < until) Thread.sleep(10)
        return synchronized(packets) { packets.toList() }
    }

    @Test
    fun fullBlocksArePackedAsNumberedUplinkPacketsWhateverTheReadSize() {
        assertTrue(uplink.start())
        assertEquals("UNPROCESSED", uplink.sourceLabel)
        assertEquals("无处理", uplink.processingLabel)
        val sent = waitForPackets(3).map { it.order(ByteOrder.LITTLE_ENDIAN) }
        assertTrue(sent.size >= 3)
        // 980 bytes are a 20-byte header plus 480 16-bit samples, so the sample count steps by
        // 480. Because 480 is not a multiple of 300, a packet spans reads.
        sent.take(3).forEachIndexed { i, p ->
            assertEquals(980, p.limit())
            assertEquals(i, p.getInt(0))
            assertEquals(i * 480L, p.getLong(4))
            assertEquals(1, p.getInt(16))
            assertEquals(-20000, p.getShort(20).toInt())
            assertEquals(-20000, p.getShort(978).toInt())
        }
        assertEquals(20000.0, uplink.peakLevel, 0.0)
        assertTrue(uplink.packetsSent >= 3)
    }

    @Test
    fun duckGainScalesTheSentSamplesWithinItsClamp() {
        uplink.setDuckGain(0f) // clamped to 0.05
        assertTrue(uplink.start())
        val first = waitForPackets(1).first().order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(-1000, first.getShort(20).toInt())
        uplink.setDuckGain(5f) // clamped to 1
        synchronized(packets) { packets.clear() }
        // Waits for two packets and takes the last, because the first packet after the clear may
        // already have been scaled by the old gain.
        val later = waitForPackets(2).last().order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(-20000, later.getShort(978).toInt())
        assertEquals(20000.0, uplink.peakLevel, 0.0) // the peak is taken before the gain
    }

    @Test
    fun blocksWithoutATargetAreDroppedUncounted() {
        target = null
        assertTrue(uplink.start())
        Thread.sleep(200)
        assertEquals(0L, uplink.packetsSent)
        assertEquals(0L, uplink.sendErrors)
        assertTrue(synchronized(packets) { packets.isEmpty() })
    }
}
