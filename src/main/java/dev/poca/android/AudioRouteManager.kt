/*
 * Switches device audio to communication mode with the speaker off for a call, and saves the prior
 * mode and speaker state so that stop can put them back.
 */
package dev.poca.android

import android.content.Context
import android.media.AudioManager

class AudioRouteManager(context: Context) : CallAudioRoute {
    private val audioManager = context.applicationContext.getSystemService(AudioManager::class.java)
    private var previousMode: Int? = null
    private var previousSpeaker: Boolean? = null

    override fun start() {
        // A saved mode marks an active route, so a second start keeps the state saved first.
        if (previousMode != null) return
        previousMode = audioManager.mode
        previousSpeaker = audioManager.isSpeakerphoneOn
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isSpeakerphoneOn = false
    }

    override fun setSpeaker(enabled: Boolean) {
        // Saves the prior state before the first speaker change.
        if (previousMode == null) start()
        audioManager.isSpeakerphoneOn = enabled
    }

    override fun stop() {
        val mode = previousMode ?: return
        audioManager.isSpeakerphoneOn = previousSpeaker ?: false
        audioManager.mode = mode
        previousMode = null
        previousSpeaker = null
    }
}
