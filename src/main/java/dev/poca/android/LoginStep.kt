package dev.poca.android

/**
 * Internal, so these steps are visible only inside this module.
 */
internal enum class LoginStep { Phone, Code, Success }
