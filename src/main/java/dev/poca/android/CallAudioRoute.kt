/*
 * Contract for claiming, switching and releasing call audio output.
 */
package dev.poca.android

interface CallAudioRoute {
    fun start()
    fun setSpeaker(enabled: Boolean)
    fun stop()
}
