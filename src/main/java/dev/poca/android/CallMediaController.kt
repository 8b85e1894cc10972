/*
 * Drives media sessions by key: start one, feed it remote SDP offers, answers and ICE candidates,
 * toggle mute and speaker, and release it.
 */
package dev.poca.android

interface CallMediaController {
    fun start(request: CallMediaStart)
    fun setRemoteOffer(key: MediaSessionKey, sdp: String)
    fun setRemoteAnswer(key: MediaSessionKey, sdp: String)
    fun addIceCandidate(key: MediaSessionKey, candidate: String, sdpMid: String?, sdpMLineIndex: Int?)
    fun setMuted(key: MediaSessionKey, muted: Boolean)
    fun setSpeaker(key: MediaSessionKey, enabled: Boolean)
    fun release(key: MediaSessionKey)
}
