/*
 * Maps each ICE gathering state to its lowercase wireValue string.
 */
package dev.poca.android

enum class IceGatheringDiagnostic(val wireValue: String) {
    New("new"),
    Gathering("gathering"),
    Complete("complete"),
}
