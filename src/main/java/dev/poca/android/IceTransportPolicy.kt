package dev.poca.android

// ICE transport policy; any value other than "relay" (case-insensitive) means All.
enum class IceTransportPolicy {
    All,
    Relay;

    companion object {
        /**
         * Unknown, empty or misspelled values fall back to All and never throw.
         */
        fun from(value: String): IceTransportPolicy =
            if (value.equals("relay", ignoreCase = true)) Relay else All
    }
}
