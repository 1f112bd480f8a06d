/*
 * Detects a USB tethering link by listing java.net network interfaces and judging each by name and
 * IPv4 address, with no Android connectivity APIs. A usb or rndis name prefix counts on its own.
 * Otherwise isLikelyTetherInterface accepts an up, non-loopback interface that has a private IPv4
 * address and no known non-USB prefix. isConnected applies both checks while enumerating.
 * listInterfaces builds a snapshot of up interfaces, which matchedInterfaceName then scans. If
 * reading one interface fails, that value becomes false or null, so the failure does not stop the
 * scan.
 */
package com.quavono.app.net

import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * 通过枚举网络网口名探测 USB 绑定。<br/>
 * 不依赖 [android.net.ConnectivityManager] / [android.net.Network]。<br/>
 *
 * USB tethering 的网口名通常带 `usb` 或 `rndis` 前缀；Wi-Fi 热点则是 `wlan`、`ap` 之类。<br/>
 *
 * **不含任何日志**。
 */
object UsbTetherDetector {

    /** 典型 USB tethering / USB RNDIS 网口名前缀。不区分大小写匹配。 */
    private val usbPrefixes = listOf("rndis", "usb")

    /** Wi-Fi / 热点 / 移动数据 / VPN 等常见**非 USB** 前缀（黑名单，便于快速排除）。 */
    private val knownNonUsbPrefixes = listOf(
        "wlan", "ap", "p2p", "rmnet", "ccmni", "clat",
        "dummy", "sit", "ip6tnl", "tun", "tap", "ppp",
        "wwan", "v4-", "bridge", "lo",
    )

    /**
     * 对单个网口名判定是否像 USB tethering。
     */
    fun isUsbInterfaceName(name: String?): Boolean {
        // After the blank check, only the start of the name is compared, so usb0 and RNDIS0 match
        // but swlan0 does not.
        if (name.isNullOrBlank()) return false
        return usbPrefixes.any { name.startsWith(it, ignoreCase = true) }
    }

    /**
     * 推测网口是 USB tethering 的"候选"——名字不在非 USB 黑名单中，且 IPv4 属于私有网段。
     *
     * @param name        网口名（如 `rndis0`、`usb0`、`swlan0`、`wlan0`）
     * @param isLoopback  是否 loopback
     * @param isUp        是否已 up
     * @param ipv4        已挂载的 IPv4 地址字面量（如 `172.20.10.2`）或 `null`
     */
    fun isLikelyTetherInterface(
        name: String?,
        isLoopback: Boolean,
        isUp: Boolean,
        ipv4: String?,
    ): Boolean {
        if (name.isNullOrBlank() || isLoopback || !isUp) return false
        // 有 IPv4 且是典型 RFC1918 / Android tethering 段，才算
        if (ipv4.isNullOrBlank()) return false
        val lower = name.lowercase()
        // The name is lowercased once, so the list entries must stay lowercase. swlan0 passes here
        // because it starts with s.
        if (knownNonUsbPrefixes.any { lower.startsWith(it) }) return false
        return isPrivateIpv4(ipv4)
    }

    private fun isPrivateIpv4(address: String): Boolean {
        val parts = address.split('.')
        if (parts.size != 4) return false
        val first = parts[0].toIntOrNull() ?: return false
        val second = parts[1].toIntOrNull() ?: return false
        return first == 10 ||
            (first == 172 && second in 16..31) ||
            (first == 192 && second == 168)
    }

    /** 单条网口探测结果，供 UI 展示。 */
    data class InterfaceInfo(val name: String, val ipv4: String?, val isUsb: Boolean)

    /**
     * 枚举网口，返回所有**已开启**的网口。
     * 不在调用方线程循环抛错。
     */
    fun listInterfaces(): List<InterfaceInfo> {
        val result = mutableListOf<InterfaceInfo>()
        try {
            // A null enumeration yields an empty list. The outer catch returns whatever was
            // collected before a failure.
            val en = NetworkInterface.getNetworkInterfaces() ?: return result
            for (ni in en) {
                // If isUp throws, the interface is treated as down and skipped.
                val up = try {
                    ni.isUp
                } catch (_: Throwable) {
                    false
                }
                if (!up) continue
                // The first non-loopback IPv4 address is kept. An interface with only IPv6
                // addresses, or whose address query throws, is still listed with a null ipv4.
                val ipv4 = try {
                    ni.inetAddresses.toList()
                        .filterIsInstance<Inet4Address>()
                        .firstOrNull { !it.isLoopbackAddress }
                        ?.hostAddress
                } catch (_: Throwable) {
                    null
                }
                result.add(
                    InterfaceInfo(
                        name = ni.name,
                        ipv4 = ipv4,
                        isUsb = isUsbInterfaceName(ni.name),
                    )
                )
            }
        } catch (_: Throwable) {
            // 枚举 call 本身的 exception 也吞掉；策略对异常不做反馈
        }
        return result
    }

    /** 全设备是否有 USB tethering 命中的网口。 */
    fun isConnected(): Boolean {
        val en = NetworkInterface.getNetworkInterfaces() ?: return false
        try {
            for (ni in en) {
                val up = try {
                    ni.isUp
                } catch (_: Throwable) {
                    false
                }
                if (!up) continue
                // The name alone suffices, so a usb-named interface with no address still counts.
                if (isUsbInterfaceName(ni.name)) return true
                val ipv4 = try {
                    ni.inetAddresses.toList()
                        .filterIsInstance<Inet4Address>()
                        .firstOrNull { !it.isLoopbackAddress }
                        ?.hostAddress
                } catch (_: Throwable) {
                    null
                }
                // If isLoopback throws, it is read as false, and the decision is left to the name
                // and address checks.
                val loopback = try {
                    ni.isLoopback
                } catch (_: Throwable) {
                    false
                }
                if (isLikelyTetherInterface(ni.name, loopback, up, ipv4)) return true
            }
        } catch (_: Throwable) {
            // swallow — 我们的"策略"不在这里出声
        }
        return false
    }

    /** 返回匹配到的网口名，未命中返回 null（用于 UI 展示）。 */
    fun matchedInterfaceName(): String? {
        // A usb or rndis name is preferred even when a heuristic match comes earlier in the list.
        // Entries are already up, and InterfaceInfo has no loopback flag, so true and false are
        // passed for those arguments.
        val list = listInterfaces()
        return list.firstOrNull { it.isUsb }?.name
            ?: list.firstOrNull { isLikelyTetherInterface(it.name, false, true, it.ipv4) }?.name
    }
}
