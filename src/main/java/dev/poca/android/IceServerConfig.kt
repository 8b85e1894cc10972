/*
 * One ICE server's URLs, with optional username and credential defaulting to null.
 */
package dev.poca.android

data class IceServerConfig(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
