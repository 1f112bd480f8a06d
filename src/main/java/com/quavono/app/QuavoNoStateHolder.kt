/*
 * The one place the screens, the service and the engine controller meet: the current
 * ReceiverState as a StateFlow the screens collect, and the live settings that any thread reads.
 * A change of settings also reaches the running service's controller.
 */
package com.quavono.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object QuavoNoStateHolder {
    private val mutableState = MutableStateFlow(ReceiverState())
    val state: StateFlow<ReceiverState> = mutableState

    @Volatile var liveSettings: ReceiverSettings = ReceiverSettings()
        private set

    // Log lines published before the last clearLog; a later publish leaves them out.
    private var clearedLog: Set<String> = emptySet()

    fun updateSettings(settings: ReceiverSettings) {
        val changed = settings != liveSettings
        liveSettings = settings
        mutableState.value = mutableState.value.copy(settings = settings)
        if (changed) AudioReceiverService.controller?.updateSettings(settings)
    }

    @Synchronized
    fun publish(newState: ReceiverState) {
        mutableState.value = newState.copy(log = newState.log.filterNot { it in clearedLog })
    }

    @Synchronized
    fun clearLog() {
        clearedLog = clearedLog + mutableState.value.log
        mutableState.value = mutableState.value.copy(log = emptyList())
    }

    fun setUpdate(text: String, latestVersion: String?) {
        mutableState.value = mutableState.value.copy(updateCheckText = text, latestVersion = latestVersion)
    }
}
