/*
 * Carries the HTTP status and an API error code along with the message.
 */
package dev.poca.android

class ApiException(
    val httpStatus: Int,
    val apiCode: String,
    override val message: String
) : Exception(message)
