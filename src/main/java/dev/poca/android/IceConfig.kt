/*
 * Holds ICE server settings with an expiry, rejecting an empty server list or any server without
 * URLs at construction.
 */
package dev.poca.android

data class IceConfig(
    val servers: List<IceServerConfig>,
    val expiresAtEpochSeconds: Long,
    val fallback: Boolean = false,
) {
    init {
        require(servers.isNotEmpty()) { "ICE server list must not be empty" }
        servers.forEach { require(it.urls.isNotEmpty()) { "ICE server URLs must not be empty" } }
    }

    companion object {
        /**
         * Builds one never-expiring server config flagged as fallback.
         */
        fun stunFallback(url: String): IceConfig = IceConfig(
            servers = listOf(IceServerConfig(urls = listOf(url))),
            expiresAtEpochSeconds = Long.MAX_VALUE,
            fallback = true,
        )
    }
}
