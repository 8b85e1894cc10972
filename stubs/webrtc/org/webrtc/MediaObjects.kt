// Stand-in for the native WebRTC engine (org.webrtc): media objects with no device behind them.
package org.webrtc

class MediaConstraints

open class MediaStreamTrack internal constructor(private val trackId: String) {
    private var disposed = false

    fun id(): String = trackId

    /** No microphone stands behind the track, so muting only checks that it is still alive. */
    fun setEnabled(enable: Boolean): Boolean {
        check(!disposed) { "MediaStreamTrack has been disposed." }
        return true
    }

    open fun dispose() {
        disposed = true
    }

    internal fun isDisposed(): Boolean = disposed
}

class AudioSource internal constructor() {
    fun dispose() = Unit
}

class AudioTrack internal constructor(id: String, val source: AudioSource) : MediaStreamTrack(id)

class RtpSender internal constructor(val track: MediaStreamTrack, val streamIds: List<String>)

class RtpReceiver

class MediaStream

class DataChannel

class CandidatePairChangeEvent internal constructor(val local: IceCandidate, val remote: IceCandidate, val reason: String)
