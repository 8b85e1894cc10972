/*
 * The declaration order follows a call's media lifecycle: ICE config loading, factory and peer
 * connection creation, adding the track, the offer/answer SDP exchange, candidate gathering,
 * connection and teardown. Failed comes last. Both signalling roles share the enum, with separate
 * values for offer and answer.
 */
package dev.poca.android

/** Phases of call media setup and teardown, each with its wire value. */
enum class MediaPhaseDiagnostic(val wireValue: String) {
    Idle("idle"),
    IceLoading("ice_loading"),
    IceLoaded("ice_loaded"),
    FactoryStart("factory_start"),
    FactoryDone("factory_done"),
    PeerConnectionStart("peer_connection_start"),
    PeerConnectionDone("peer_connection_done"),
    AddTrack("add_track"),
    CreateOfferCalled("create_offer_called"),
    CreateOfferCallback("create_offer_callback"),
    SettingLocalDescription("setting_local_description"),
    LocalSdpSet("local_sdp_set"),
    SettingRemoteOffer("setting_remote_offer"),
    SettingRemoteAnswer("setting_remote_answer"),
    RemoteOfferSet("remote_offer_set"),
    RemoteAnswerSet("remote_answer_set"),
    CreateAnswerCalled("create_answer_called"),
    CreateAnswerCallback("create_answer_callback"),
    Gathering("gathering"),
    FirstCandidate("first_candidate"),
    Connected("connected"),
    TeardownStart("teardown_start"),
    TeardownDone("teardown_done"),
    Failed("failed"),
}
