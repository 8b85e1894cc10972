/*
 * Result of a code request: the phone, plus a nullable devCode and expiresAt.
 */
package dev.poca.android

data class CodeRequestResult(
    val phone: String,
    val devCode: String?,
    val expiresAt: String?,
)
