/*
 * Immutable value holding counters, jitter percentiles, throughput and stall figures, with
 * defaults that describe nothing received yet.
 */
package com.quavono.app.net

/**
 * lastArrivalAgeMs defaults to Long.MAX_VALUE rather than 0, so an empty snapshot never looks like
 * a recent arrival.
 */
data class NetworkSnapshot(
    val packetsReceived: Long = 0,
    val packetsLost: Long = 0,
    val packetsOutOfOrder: Long = 0,
    val packetsMalformed: Long = 0,
    val sampleCountJumps: Long = 0,
    val bytesReceived: Long = 0,
    val packetsPerSecond: Double = 0.0,
    val jitterP50Us: Long = 0,
    val jitterP99Us: Long = 0,
    val maxJitterUs: Long = 0,
    val lastArrivalAgeMs: Long = Long.MAX_VALUE,
    val senderAddress: String? = null,
    val senderRestarts: Long = 0,
    val downlinkPeak: Double = 0.0,
    val stallEvents: Long = 0,
    val stallMaxMs: Double = 0.0,
    val catchUpEvents: Long = 0,
)
