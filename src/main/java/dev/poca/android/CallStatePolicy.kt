/*
 * Pure, stateless checks of which call actions a CallPhase allows, each a membership test against
 * a fixed set of phases.
 */
package dev.poca.android

object CallStatePolicy {
    fun canStart(phase: CallPhase): Boolean {
        return phase in setOf(CallPhase.Idle, CallPhase.Ended, CallPhase.Failed)
    }

    /**
     * Invites are accepted exactly where a call may start: Idle, Ended or Failed.
     */
    fun canReceiveInvite(phase: CallPhase): Boolean = canStart(phase)

    fun canControlAudio(phase: CallPhase): Boolean = phase == CallPhase.Active

    fun canHangup(phase: CallPhase): Boolean {
        return phase in setOf(CallPhase.Connecting, CallPhase.Active)
    }

    /** Phases in which a call fails at once when signaling is lost. */
    fun failImmediatelyOnSignalingLoss(phase: CallPhase): Boolean {
        return phase in setOf(
            CallPhase.Outgoing,
            CallPhase.Incoming,
            CallPhase.Connecting,
            CallPhase.Active,
        )
    }
}
