/*
 * Checks LatencyController by calling its update with explicit millisecond timestamps, so holds,
 * decays and per-tick limits are tested without waiting. Each test starts a fresh controller, and
 * its targetMs and ratio carry over from one tick to the next.
 */
package com.quavono.app.audio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LatencyControllerTest {
    private fun LatencyController.tick(nowMs: Long, waterMin: Double, underruns: Long = 0, fixed: Double? = null) =
        update(waterMin, waterMin, underruns, 192, 16.0, nowMs, fixed)

    @Test
    fun anUnderrunRaisesTheRatchetWhichHoldsThenDecays() {
        val c = LatencyController()
        val hit = c.tick(1_000, waterMin = 3.0, underruns = 1)
        assertTrue(hit.growsBecauseOfUnderrun)
        assertEquals(10.0, hit.ratchetMs, 1e-9) // 17 ms deep, clamped to the cap
        assertEquals(1.0, hit.ratio, 1e-12)
        assertEquals(10.0, c.tick(31_000, waterMin = 20.0).ratchetMs, 1e-9) // still held
        // 63 000 is 32 s after the tick at 31 000, and the expected value takes 0.1 off the
        // ratchet for each second of that gap.
        assertEquals(10.0 - 0.1 * 32.0, c.tick(63_000, waterMin = 20.0).ratchetMs, 1e-9)
    }

    @Test
    fun theTargetStepsTowardItsBaselineAtTheLimitedRates() {
        val c = LatencyController()
        assertEquals(19.5, c.tick(1_000, 20.0).targetMs, 1e-9) // burst 4 ms + 5 ms margin = 9 ms below: shrink 0.5
        // Forty ticks are more than the 21 shrink steps of 0.5 that 19.5 needs to reach 9, so the
        // target has settled by the assert below.
        repeat(40) { c.tick(1_050L + it * 50, 20.0) }
        assertEquals(9.0, c.targetMs, 1e-9)
        val ratcheted = c.tick(3_500, waterMin = 3.0, underruns = 1)
        assertEquals(11.0, ratcheted.targetMs, 1e-9) // desired 9 + 8 ratchet = 17, grows 2 per tick
    }

    @Test
    fun aFixedTargetIsClampedAndUnderrunsDoNotRatchetIt() {
        val c = LatencyController()
        val d = c.tick(1_000, waterMin = 3.0, underruns = 2, fixed = 100.0)
        assertFalse(d.growsBecauseOfUnderrun)
        assertEquals(0.0, d.ratchetMs, 0.0)
        assertEquals(22.0, d.targetMs, 1e-9)
        repeat(30) { c.tick(1_050L + it * 50, 60.0, fixed = 100.0) }
        assertEquals(60.0, c.targetMs, 1e-9)
    }

    @Test
    fun theRatioIsSlewLimitedAndStaysWithinItsLimit() {
        val c = LatencyController(startWaterMs = 9.0)
        assertEquals(1.00001, c.tick(1_000, waterMin = 60.0).ratio, 1e-12)
        repeat(1000) { c.tick(1_050L + it * 50, 60.0) }
        val top = c.ratio
        assertTrue(top > 1.00099 && top <= 1.001)
        // Water at 0 turns the ratio back by exactly one 0.00001 step, so the slew limit holds
        // downward too.
        assertEquals(top - 0.00001, c.tick(60_000, 0.0).ratio, 1e-12)
    }

    @Test
    fun jitterPercentilesReportTheBucketUpperEdge() {
        val c = LatencyController()
        assertEquals(0.0, c.percentileUs(0.99), 0.0)
        repeat(98) { c.onJitter(1_000) }
        c.onJitter(-5_000)
        c.onJitter(100_000)
        // The -5000 sample counts as 5000, which makes it the 99th of 100 samples by size; both
        // results sit 250 above their sample, and 100 000 is reported as 64 000.
        assertEquals(1_250.0, c.percentileUs(0.50), 0.0)
        assertEquals(5_250.0, c.percentileUs(0.99), 0.0)
        assertEquals(64_000.0, c.percentileUs(1.0), 0.0)
    }
}
