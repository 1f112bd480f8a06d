/*
 * Watches for audio output changes through AudioDeviceCallback and headset plug broadcasts, and
 * reports each one to onRouteChanged with a short reason string. Device callbacks compare a sorted
 * list of output device ids with the last list seen, and they raise at most one notice per two
 * seconds. Headset broadcasts always notify, except the sticky one that registering replays at
 * once with the current state. The started flag makes start and stop idempotent, and stop must
 * follow start so that both registrations are released.
 */
package com.quavono.app.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.SystemClock
import androidx.core.content.ContextCompat

class AudioRouteMonitor(
    private val context: Context,
    private val onRouteChanged: (String) -> Unit,
) {
    /**
     * When the service is unavailable, no device callback is registered and the output signature
     * is always empty.
     */
    private val audioManager: AudioManager? = context.getSystemService(AudioManager::class.java)
    private var started = false
    private var lastSignature = ""
    private var lastNotifyMs = 0L

    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            onDevicesChanged("接入")
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            onDevicesChanged("移除")
        }
    }

    private val headsetReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // The replayed sticky broadcast is the state at start, not a change.
            if (isInitialStickyBroadcast) return
            // A missing intent or extra gives -1, which counts as unplugged.
            val plugged = intent?.getIntExtra("state", -1) == 1
            // Clearing the signature makes the next device callback count as a change even if the
            // set of outputs is unchanged.
            lastSignature = ""
            notify(if (plugged) "耳机插入" else "耳机拔出")
        }
    }

    fun start() {
        if (started) return
        started = true
        // Seeding the signature and the notice time keeps devices present at start from being
        // reported. Changes in the first two seconds only update the signature.
        lastSignature = outputSignature()
        lastNotifyMs = SystemClock.elapsedRealtime()
        audioManager?.registerAudioDeviceCallback(deviceCallback, null)
        runCatching {
            ContextCompat.registerReceiver(
                context,
                headsetReceiver,
                IntentFilter(Intent.ACTION_HEADSET_PLUG),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
        }
    }

    fun stop() {
        if (!started) return
        started = false
        runCatching { audioManager?.unregisterAudioDeviceCallback(deviceCallback) }
        runCatching { context.unregisterReceiver(headsetReceiver) }
    }

    private fun onDevicesChanged(kind: String) {
        val signature = outputSignature()
        if (signature == lastSignature) return
        // 节流：窗口期内只更新签名，不通知。
        val now = SystemClock.elapsedRealtime()
        // For example, a change 1500 ms after the last notice updates lastSignature silently. If
        // the outputs then stay the same, that change is never reported.
        if (now - lastNotifyMs < DEBOUNCE_MS) {
            lastSignature = signature
            return
        }
        lastSignature = signature
        notify("音频设备$kind（输出 ${signature.ifEmpty { "空" }}）")
    }

    private fun notify(reason: String) {
        lastNotifyMs = SystemClock.elapsedRealtime()
        onRouteChanged(reason)
    }

    private fun outputSignature(): String = runCatching {
        // Ids are sorted so the same set of outputs gives the same string whatever order
        // getDevices returns; any failure yields an empty string.
        audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)?.map { it.id }?.sorted()?.joinToString(",") ?: ""
    }.getOrDefault("")

    private companion object {
        const val DEBOUNCE_MS = 2000L
    }
}
