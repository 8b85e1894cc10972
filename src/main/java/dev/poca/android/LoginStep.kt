package dev.poca.android

/**
 * Top-level private, so these steps are visible only inside this file.
 */
private enum class LoginStep { Phone, Code, Success }
