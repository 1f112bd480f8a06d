/*
 * Lists this device's IPv4 addresses on up, non-loopback interfaces as "interface  address"
 * strings for display.
 */
package com.quavono.app.audio

import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * 枚举本机网络信息,供 UI 展示给用户。
 */
object NetworkInfo {
    /** 当前所有处于 up 状态的 non-loopback IPv4 地址,按字母序排序。 */
    fun localAddresses(): List<String> = runCatching {
        val result = mutableListOf<String>()
        for (nic in java.util.Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nic.isUp || nic.isLoopback) continue
            for (addr in java.util.Collections.list(nic.inetAddresses)) {
                if (addr is Inet4Address && !addr.isLoopbackAddress) {
                    result += "${nic.name}  ${addr.hostAddress}"
                }
            }
        }
        // Sorts whole strings, so order follows the interface name first; any exception during
        // enumeration yields an empty list.
        result.sorted()
    }.getOrDefault(emptyList())
}
