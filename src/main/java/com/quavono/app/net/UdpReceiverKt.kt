/*
 * Classifies a packet's arrival jitter, in microseconds, against fixed stall and catch-up
 * thresholds.
 */
package com.quavono.app.net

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
