package dev.poca.android

/** Delivery status of an outgoing message. */
enum class MessageStatus { Sending, Sent, Delivered, Received, Failed }
