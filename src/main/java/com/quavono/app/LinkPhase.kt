/*
 * The phases of the audio link, as ReceiverState and AudioEngineController move through them.
 */
package com.quavono.app

enum class LinkPhase { STOPPED, LISTENING, STREAMING, REOPENING, FAULT }
