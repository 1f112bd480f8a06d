/*
 * Holds the decoded fields of one audio packet header; stream value 1 marks uplink.
 */
package com.quavono.app.audio

data class AudioPacketHeader(
    val sequence: Int,
    val sampleCount: Long,
    val timestampMicros: Int,
    /** 流类型：0 = 下行（声音），1 = 上行（此设备麦克风） */
    val stream: Int = Protocol.STREAM_DOWNLINK,
) {
    val isUplink: Boolean get() = stream == Protocol.STREAM_UPLINK
}
