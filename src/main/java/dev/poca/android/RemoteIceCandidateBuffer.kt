/*
 * Queues values until markReady(), then hands each one to the caller's consume callback. markReady
 * drains the queue in order, and clear() returns the buffer to queueing.
 */
package dev.poca.android

// Holds values until markReady() is called, then passes them through directly.
class RemoteIceCandidateBuffer<T> {
    private val pending = ArrayDeque<T>()
    private var ready = false

    fun submit(value: T, consume: (T) -> Boolean): Boolean {
        if (!ready) {
            pending.addLast(value)
            return true
        }
        return consume(value)
    }

    fun markReady(consume: (T) -> Boolean): Boolean {
        if (ready) return true
        ready = true
        while (pending.isNotEmpty()) {
            // If consume returns false, the rest of the queue is dropped and false is reported.
            // Later submits still go straight to consume.
            if (!consume(pending.removeFirst())) {
                pending.clear()
                return false
            }
        }
        return true
    }

    fun clear() {
        pending.clear()
        ready = false
    }

    fun size(): Int = pending.size
}
