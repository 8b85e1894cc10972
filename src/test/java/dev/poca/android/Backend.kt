/*
 * Sets up the fixtures shared by the Robolectric tests. Backend is a JUnit rule: before each test
 * it starts a PocaServer, grants permissions, registers PhoneBook with the given rows and stores
 * the server URL, plus a fresh login when a name is set, in SessionStore; afterwards it shuts the
 * server down. Peer logs in a second user through the same ApiClient and runs a RealtimeClient and
 * CallManager on one private thread, queueing each event so tests can wait for a given type. The
 * free functions wait for Compose text and replay a permission dialog's answer.
 */
package dev.poca.android

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import dev.poca.server.PocaServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * The shared test helper: the backend replacement in-process on a free port, the app pointed at it
 * (and logged in as [userName] when given), permissions and the device's phone book, all set before
 * MainActivity starts.
 */
class Backend(
    private val userName: String? = null,
    private val phoneBook: List<Pair<String, String>> = emptyList(),
    private val permissions: List<String> = emptyList(),
) : ExternalResource() {
    /**
     * Set in before(); touching it, or the lazy api built on it, before the rule has run throws.
     */
    lateinit var server: PocaServer
    /**
     * Only set when a userName was given; reading it otherwise throws
     * UninitializedPropertyAccessException.
     */
    lateinit var session: Session
    /**
     * Lazy so that it is built from the URL of the server started in before().
     */
    val api by lazy { ApiClient(server.url) }
    val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * A new SessionStore over the application context is built on every read.
     */
    val store get() = SessionStore(app)

    override fun before() {
        server = PocaServer().start()
        shadowOf(app).grantPermissions(*permissions.toTypedArray())
        // PhoneBook reads this companion field, so it is set before the provider is registered;
        // the value is shared by every PhoneBook instance.
        PhoneBook.rows = phoneBook
        // Registering under ContactsContract.AUTHORITY sends the app's contact queries to
        // PhoneBook.
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        store.saveBaseUrl(server.url)
        // The main user always logs in with this fixed number; peers use other numbers, and saving
        // the session means the app starts already logged in.
        if (userName != null) session = login("+79990000001", userName).also(store::saveSession)
    }

    /**
     * Stops the server after every test, whether or not it passed.
     */
    override fun after() = server.shutdown()

    /**
     * Runs both login steps synchronously: the devCode from requestCode goes straight into
     * verifyCode, and `!!` throws if the server returns none.
     */
    fun login(phone: String, name: String?): Session = runBlocking {
        api.verifyCode(phone, api.requestCode(phone).devCode!!, name)
    }

    /**
     * Each call logs in again and opens a new WebSocket; construction blocks until that socket is
     * open.
     */
    fun peer(phone: String, name: String) = Peer(this, login(phone, name))
}

/** A second user on the WebSocket, driven by the test through the app's own RealtimeClient and CallManager. */
class Peer(backend: Backend, val session: Session) : RealtimeClient.Listener {
    /**
     * Holds every realtime event in arrival order; next() consumes from it.
     */
    val events = LinkedBlockingQueue<RealtimeEvent>()
    private val opened = CountDownLatch(1)
    /**
     * The scope and the media controller share this one-thread dispatcher, so the coroutines
     * launched here run one at a time.
     */
    private val thread = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    val scope = CoroutineScope(thread)
    /**
     * Built before init runs, which connects it.
     */
    val client = RealtimeClient(backend.server.url, session.token, this)
    /**
     * Uses a fixed STUN fallback and sends its signals through the peer's own socket; NoAudioRoute
     * leaves audio untouched.
     */
    val calls = CallManager(
        scope, { IceConfig.stunFallback("stun:stun.poca.invalid") }, IceTransportPolicy.All, client::sendCall,
        SerialCallMediaController(thread, AndroidCallMediaSessionFactory(backend.app), NoAudioRoute),
    )

    init {
        client.connect()
        // Waits up to 10 seconds for onOpen; if it does not come, check throws
        // IllegalStateException and the Peer is never built.
        check(opened.await(10, TimeUnit.SECONDS)) { "peer did not connect" }
    }

    override fun onOpen() = opened.countDown()
    override fun onClosed() = Unit
    /**
     * The event is queued before CallManager handles it, and handling is launched on the peer
     * thread, so it runs after this method returns.
     */
    override fun onEvent(event: RealtimeEvent) {
        events.add(event)
        scope.launch { calls.onEvent(event) }
    }

    /**
     * Returns at once with the Job; tests then poll calls.state rather than joining.
     */
    fun call(action: CallManager.() -> Unit) = scope.launch { calls.action() }

    /**
     * Each poll waits up to 10 seconds, and a timeout raises error(); events of other types are
     * dropped, so they are lost to any later next(). It is reified so that `is T` can be checked.
     */
    inline fun <reified T : RealtimeEvent> next(): T {
        while (true) {
            val event = events.poll(10, TimeUnit.SECONDS) ?: error("no ${T::class.simpleName} arrived")
            if (event is T) return event
        }
    }
}

/**
 * A CallAudioRoute whose methods do nothing, so peer calls run with no audio routing.
 */
object NoAudioRoute : CallAudioRoute {
    override fun start() = Unit
    override fun setSpeaker(enabled: Boolean) = Unit
    override fun stop() = Unit
}

/** The device's part: the phone book behind the contacts authority. */
class PhoneBook : ContentProvider() {
    companion object {
        /**
         * Static so that the provider instance Robolectric creates sees the rows the rule set.
         */
        var rows: List<Pair<String, String>> = emptyList()
    }

    /**
     * Ignores the uri, selection, args and sort, so every query returns all rows. Columns other
     * than display name and number are null, including the default normalized number; projection
     * [NUMBER, DISPLAY_NAME] gives (number, name) for each row.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val columns = projection ?: arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER, Phone.NORMALIZED_NUMBER)
        return MatrixCursor(columns).apply {
            rows.forEach { (name, number) ->
                addRow(columns.map { if (it == Phone.DISPLAY_NAME) name else if (it == Phone.NUMBER) number else null })
            }
        }
    }

    /**
     * Returns true so the provider counts as loaded; every write method below is a no-op.
     */
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/**
 * Waits up to 15 seconds for a node with the text, matched whole unless substring is set.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntilAtLeastOneExists(hasText(text, substring = substring), 15_000)

/** Answers the app's last runtime permission request, as the system dialog would. */
fun android.app.Activity.answerPermission(granted: Boolean) {
    val request = shadowOf(this).lastRequestedPermission
    val result = if (granted) android.content.pm.PackageManager.PERMISSION_GRANTED else android.content.pm.PackageManager.PERMISSION_DENIED
    // Granting at the application level makes later permission checks agree with the answer.
    if (granted) shadowOf(application).grantPermissions(*request.requestedPermissions)
    // What the system's dispatch clears before the result, so that the next request goes through.
    ReflectionHelpers.setField(this, "mHasCurrentPermissionsRequest", false)
    // Delivers the same result for every permission in the request, under its original request
    // code.
    onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
}
