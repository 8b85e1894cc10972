/*
 * Builds the controller on the first get() from the application context only, so the caller's
 * Activity is not kept. The unlocked read returns an existing instance; creation runs under
 * synchronized with a recheck, so concurrent first callers share one controller.
 */
package dev.poca.android

import android.content.Context
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Process-wide holder of the single call media controller, created lazily
 * and backed by one daemon media thread.
 */
internal object ProcessCallMediaController {
    @Volatile
    private var instance: CallMediaController? = null

    private val dispatcher by lazy {
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "poca-webrtc-media").apply { isDaemon = true }
        }.asCoroutineDispatcher()
    }

    fun get(context: Context): CallMediaController {
        instance?.let { return it }
        return synchronized(this) {
            instance ?: SerialCallMediaController(
                dispatcher,
                AndroidCallMediaSessionFactory(context.applicationContext),
                AudioRouteManager(context.applicationContext),
            ).also { instance = it }
        }
    }
}
