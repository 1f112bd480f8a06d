/*
 * Lists the phone's audio output devices ("ports"): start() scans AudioManager's outputs into
 * ports, which the main screen's playback section shows.
 */
package com.quavono.app

import android.content.Context
import android.media.AudioManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object DiscoveryStore {
    data class Port(val id: Int, val type: Int, val name: String)

    private val mutablePorts = MutableStateFlow<List<Port>>(emptyList())
    val ports: StateFlow<List<Port>> = mutablePorts

    fun start(context: Context) {
        val audioManager = context.getSystemService(AudioManager::class.java) ?: return
        mutablePorts.value = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .map { Port(it.id, it.type, it.productName?.toString().orEmpty()) }
    }
}
