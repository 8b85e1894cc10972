/*
 * Hosts the whole app UI in one Compose tree: PocaApp reads the stored session and shows either
 * the three-step login flow or the main screen. MainScreen owns all shared state as remembered
 * MutableState objects (chats, one message list for every chat, contacts, devices, call log, the
 * realtime client). It passes those objects into top-level helpers, which launch coroutines in its
 * scope and write results back, so every view recomposes from the same state. While the call
 * manager reports any phase other than Idle, the call screen replaces everything else. The
 * realtime listener, ICE provider and call manager are rebuilt whenever the session token changes.
 */
package dev.poca.android

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * onCreate runs again when the activity is recreated, so a new SessionStore is built and PocaApp
 * reloads the session from it rather than from memory.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn behind the system bars, which is why the screens below apply
        // systemBarsPadding themselves.
        enableEdgeToEdge()
        val store = SessionStore(this)
        setContent {
            PocaTheme {
                PocaApp(store)
            }
        }
    }
}

/**
 * These colors are internal so other files in the module can use them; the two bubble colors below
 * are private to this file.
 */
internal val LoginTextPrimary = Color(0xFF1C1C1E)
internal val LoginTextSecondary = Color(0xFF6D6D72)
internal val LoginBlue = Color(0xFF1E88E5)
internal val ContactTextPrimary = Color(0xFF111111)
internal val ContactTextSecondary = Color(0xFF707579)
internal val ContactDivider = Color(0xFFE3E4E8)
private val OwnBubble = Color(0xFFD9ECFF)
private val PeerBubble = Color(0xFFF1F1F4)

/** The peer's typing shows in the chat list row of this chat. */
private val LocalTypingChatId = compositionLocalOf<String?> { null }

/**
 * Uses only a light scheme, with LoginBlue as both primary and secondary; every other role keeps
 * the default from lightColorScheme.
 */
@Composable
fun PocaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = LoginBlue, onPrimary = Color.White, secondary = LoginBlue),
        content = content,
    )
}

/** The text shown to the user for a failed request: the server's own message, else a plain reason. */
internal fun Throwable.toUiMessage(): String = when (this) {
    is ApiException -> message
    is IOException -> "Нет соединения с сервером"
    else -> message?.takeIf { it.isNotBlank() } ?: "Что-то пошло не так"
}

/**
 * Reads the grant at call time, so a permission granted meanwhile in system settings is seen on
 * the next check.
 */
private fun Context.hasPermission(permission: String): Boolean =
    checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

/**
 * Instant.parse needs an ISO-8601 instant with a zone, and null, blank or malformed input all
 * throw inside runCatching, so they give "". For example, an instant at 10:05 UTC shown on a
 * device in a UTC+3 zone formats as "13:05".
 */
private fun formatTime(value: String?, pattern: String = "HH:mm"): String = runCatching {
    Instant.parse(value).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern(pattern))
}.getOrDefault("")

/**
 * The session is loaded from storage once per composition, and a null session means the login
 * screen is shown.
 */
@Composable
fun PocaApp(store: SessionStore) {
    var session by remember { mutableStateOf(store.loadSession()) }
    // Copying the delegated state into a local val lets Kotlin smart-cast it to non-null for
    // MainScreen, which it cannot do on a by-delegated property.
    val current = session
    Surface(Modifier.fillMaxSize(), color = Color.White) {
        if (current == null) {
            // By the time this callback runs, the login flow has already saved the session in the
            // store, so only the in-memory state changes here.
            LoginScreen(store) { session = it }
        } else {
            // On logout the store is cleared before the state, so the next launch's loadSession
            // finds no session.
            MainScreen(
                store = store,
                session = current,
                onSessionChanged = { session = it },
                onLogout = {
                    store.clearSession()
                    session = null
                },
            )
        }
    }
}

/**
 * The whole flow state uses remember, not rememberSaveable, so it survives recomposition but
 * restarts at the phone step when the activity is recreated.
 */
@Composable
private fun LoginScreen(store: SessionStore, onLoggedIn: (Session) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var step by remember { mutableStateOf(LoginStep.Phone) }
    var phone by remember { mutableStateOf("") }
    // Starts from the stored server address; edits are written back to the store only when a code
    // is requested.
    var baseUrl by remember { mutableStateOf(store.loadBaseUrl()) }
    var code by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var codeResult by remember { mutableStateOf<CodeRequestResult?>(null) }
    var verified by remember { mutableStateOf<Session?>(null) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val phoneTransformation = remember { RuPhoneTransformation() }
    // Keyed on baseUrl, so each edit of the address field builds a new ApiClient, and each request
    // uses the client that was current when it was launched.
    val api = remember(baseUrl) { ApiClient(baseUrl) }

    // Runs once while the login screen is in composition. It switches the window to ADJUST_RESIZE
    // so the keyboard shrinks the layout, and it keeps the previous mode for the disposal object.
    // A context that is not an Activity gets a no-op disposal.
    DisposableEffect(Unit) {
        val window = (context as? Activity)?.window ?: return@DisposableEffect LoginScreenNoopDispose()
        val previous = window.attributes.softInputMode
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        LoginScreenRestoreSoftInput(window, previous)
    }

    // Sets loading and clears the old error before launching, then turns any failure into error
    // text. A CancellationException is rethrown so that leaving composition cancels the scope and
    // is not shown as an error. loading is reset after both success and an ordinary failure.
    fun launchRequest(block: suspend () -> Unit) {
        loading = true
        error = null
        scope.launch {
            runCatching { block() }.onFailure { e ->
                if (e is CancellationException) throw e
                error = e.toUiMessage()
            }
            loading = false
        }
    }

    // phone holds exactly 10 digits, and the "+7" prefix completes the number: "9001234567"
    // becomes "+79001234567". Clearing code matters for a resend, which also goes through here and
    // stays on the Code step.
    suspend fun requestCode() {
        codeResult = api.requestCode("+7$phone")
        code = ""
        step = LoginStep.Code
    }

    // The contacts sync runs before onLoggedIn, so a failed sync leaves the user on the Success
    // step with the error shown and does not log in.
    fun finish(session: Session, syncContacts: Boolean) = launchRequest {
        if (syncContacts) ContactsRepository(api).syncDeviceContacts(context, session.token)
        onLoggedIn(session)
    }

    // Login continues whether or not the permission is granted; a refusal only skips the phone
    // book sync. It does nothing if no verified session exists.
    val contactsPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        verified?.let { finish(it, granted) }
    }

    Column(
        Modifier.fillMaxSize().systemBarsPadding().imePadding().padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(32.dp))
        when (step) {
            LoginStep.Phone -> {
                LoginTitle("Ваш телефон", "Проверьте код страны и введите свой номер телефона.")
                ComposableSingletons.countryRow()
                // Input keeps only digits, capped at 10, so pasting "(900) 123-45-67" stores
                // "9001234567". The visual transformation handles the display formatting, while
                // the state stays as bare digits.
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it.filter(Char::isDigit).take(10) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Номер телефона") },
                    singleLine = true,
                    visualTransformation = phoneTransformation,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    trailingIcon = if (phone.isEmpty()) null else {
                        { IconButton(onClick = { phone = "" }) { ComposableSingletons.closeIcon() } }
                    },
                )
                Spacer(Modifier.height(12.dp))
                // Any text is accepted here; whether it is a reachable server shows up only when
                // the health check runs on submit.
                OutlinedTextField(
                    value = baseUrl,
                    onValueChange = { baseUrl = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Адрес сервера") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                )
                LoginError(error)
                // Only a 10-digit number passes. The request then saves the address, checks
                // health, and only after that asks for a code, so a failed step leaves the screen
                // on the phone step with its error.
                Button(
                    onClick = {
                        if (phone.length != 10) {
                            error = "Введите номер телефона полностью"
                        } else launchRequest {
                            store.saveBaseUrl(baseUrl)
                            // check throws IllegalStateException with this message, which
                            // toUiMessage shows as is; an IOException thrown by health() shows the
                            // no-connection text instead.
                            check(api.health()) { "Сервер недоступен" }
                            requestCode()
                        }
                    },
                    enabled = !loading,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                ) { Text("Получить код") }
            }
            LoginStep.Code -> {
                // The number reported by the server wins unless it is null or blank, in which case
                // the locally built "+7" number is shown.
                val sentTo = codeResult?.phone?.ifBlank { null } ?: "+7$phone"
                LoginTitle("Введите код", "Мы отправили код на номер $sentTo")
                // The login code is shown on screen only when the server's response includes
                // devCode.
                codeResult?.devCode?.let { Text("Код для входа: $it", color = LoginBlue, modifier = Modifier.padding(bottom = 12.dp)) }
                // Only digits are kept, with no length limit; the server decides whether the code
                // is valid.
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Код") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                Spacer(Modifier.height(12.dp))
                // The name is optional: at verification it is trimmed, and a blank result is sent
                // as null.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Имя (необязательно)") },
                    singleLine = true,
                )
                LoginError(error)
                Button(
                    onClick = {
                        if (code.isBlank()) {
                            error = "Введите код"
                        } else launchRequest {
                            // The session is saved to the store before moving to Success, so it is
                            // persisted even if the user then stays on the contacts step. A
                            // recreated activity would find it and open the main screen directly.
                            val session = api.verifyCode("+7$phone", code, name.trim().ifBlank { null })
                            store.saveSession(session)
                            verified = session
                            step = LoginStep.Success
                        }
                    },
                    enabled = !loading,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                ) { Text("Войти") }
                // Resending reuses requestCode, which clears the typed code; like the buttons, it
                // is disabled while a request runs.
                Box(Modifier.fillMaxWidth().clickable(enabled = !loading) { launchRequest { requestCode() } }) {
                    ComposableSingletons.resendCodeText()
                }
                // No support channel stands behind this button yet.
                TextButton(onClick = {}, content = ComposableSingletons.supportButtonText)
            }
            LoginStep.Success -> {
                LoginTitle("Доступ к контактам", "Разрешите доступ к контактам, чтобы найти друзей, которые уже в Poca.")
                LoginError(error)
                // With READ_CONTACTS already granted, the sync starts at once; otherwise the
                // launcher asks, and its result continues at the permission callback above.
                Button(
                    onClick = {
                        val session = verified ?: return@Button
                        if (context.hasPermission(Manifest.permission.READ_CONTACTS)) {
                            finish(session, true)
                        } else {
                            contactsPermission.launch(Manifest.permission.READ_CONTACTS)
                        }
                    },
                    enabled = !loading,
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletons.allowButtonText,
                )
                // Skipping hands over the verified session without any contacts sync.
                TextButton(
                    onClick = { verified?.let(onLoggedIn) },
                    enabled = !loading,
                    content = ComposableSingletons.skipButtonText,
                )
            }
        }
        // The progress bar follows the shared loading flag, which launchRequest sets for every
        // request on every step.
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 16.dp))
    }
}

@Composable
private fun LoginTitle(title: String, subtitle: String) {
    Text(title, color = LoginTextPrimary, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
    Text(
        subtitle,
        color = LoginTextSecondary,
        textAlign = TextAlign.Center,
        modifier = Modifier.padding(top = 8.dp, bottom = 16.dp),
    )
}

/**
 * Draws nothing while the error is null, so it takes no space in the layout.
 */
@Composable
private fun LoginError(error: String?) {
    if (error != null) Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 8.dp))
}

/**
 * Creates all main-screen state once and wires it into the realtime listener, the call manager and
 * the tab helpers. State is keyed by the session token where a new token must rebuild it.
 */
@Composable
private fun MainScreen(
    store: SessionStore,
    session: Session,
    onSessionChanged: (Session) -> Unit,
    onLogout: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once, with no key, so an address saved later takes effect only when MainScreen enters
    // composition again.
    val baseUrl = remember { store.loadBaseUrl() }
    val api = remember { ApiClient(baseUrl) }
    val contactsRepository = remember(api) { ContactsRepository(api) }
    // The app opens on the Chats tab, whatever tab was shown before.
    val selectedTab = remember { mutableStateOf(MainTab.Chats) }
    val loading = remember { mutableStateOf(false) }
    val banner = remember { mutableStateOf<String?>(null) }
    val wsConnected = remember { mutableStateOf(false) }
    // Set to true after the first successful phone book sync, so refreshContactsAndChats syncs at
    // most once while this screen stays composed.
    val deviceContactsSynced = remember { mutableStateOf(false) }
    val contacts = remember { mutableStateOf<List<ContactItem>>(emptyList()) }
    val chats = remember { mutableStateOf<List<ChatSummary>>(emptyList()) }
    val selectedChatId = remember { mutableStateOf<String?>(null) }
    val selectedChatTitle = remember { mutableStateOf<String?>(null) }
    // One list holds the messages of every chat. ChatScreen filters it by chat id, and openChat
    // replaces it with the opened chat's history.
    val messages = remember { mutableStateListOf<ChatMessage>() }
    // Holds the client made by the token effect below, so sendSignal and ChatScreen always read
    // the current client at call time.
    val realtime = remember { mutableStateOf<RealtimeClient?>(null) }
    val typingChatId = remember { mutableStateOf<String?>(null) }
    val devices = remember { mutableStateOf<List<DeviceItem>>(emptyList()) }
    val callHistory = remember { mutableStateOf<List<CallHistoryItem>>(emptyList()) }
    // Holds an outgoing call while microphone permission is asked for. When it is null at the
    // permission result, the request came from accepting an incoming call.
    val pendingOutgoing = remember { mutableStateOf<PendingOutgoingCall?>(null) }

    // Only an ApiException switches to the built-in STUN config; network errors propagate through
    // IceServerProvider.get() to its caller.
    val iceServerProvider = remember(session.token) {
        IceServerProvider(fetch = {
            // A server that gives no usable ICE settings leaves the built-in STUN server.
            try {
                api.iceServers(session.token)
            } catch (e: ApiException) {
                IceConfig.stunFallback(BuildConfig.FALLBACK_STUN_SERVER)
            }
        })
    }
    // sendSignal reports success only when a realtime client exists and its sendCall returns true,
    // so a signal sent before the socket client is set reports false.
    val callManager = remember(session.token) {
        CallManager(
            context = context,
            scope = scope,
            loadIceConfig = { iceServerProvider.get() },
            transportPolicy = IceTransportPolicy.from(BuildConfig.ICE_TRANSPORT_POLICY),
            sendSignal = { signal -> realtime.value?.sendCall(signal) == true },
        )
    }
    // When the call manager is replaced by a new token or the screen leaves, both the manager and
    // its ICE provider are handed to CallManagerDisposable.
    DisposableEffect(callManager) { CallManagerDisposable(callManager, iceServerProvider) }
    // Each token gets a fresh realtime client. It is published to realtime before connect(), so
    // events arriving at once can already reach the shared state the listener was given.
    DisposableEffect(session.token) {
        val client = RealtimeClient(
            baseUrl,
            session.token,
            MainScreenRealtimeListener(
                scope, callManager, wsConnected, loading, banner, context, contactsRepository, session, api,
                deviceContactsSynced, contacts, chats, selectedChatId, messages, realtime, typingChatId,
            ),
        )
        realtime.value = client
        client.connect()
        RealtimeDisposable(client, realtime)
    }
    // Refreshes the profile for each token and stores it only when it differs, which avoids a
    // needless save and recomposition. A 401 logs out; any other failure appears in the banner.
    LaunchedEffect(session.token) {
        runCatching { api.me(session.token) }.onSuccess { user ->
            if (user != session.user) {
                val refreshed = session.copy(user = user)
                store.saveSession(refreshed)
                onSessionChanged(refreshed)
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            // A revoked or unknown token ends the session.
            if (error is ApiException && error.httpStatus == 401) onLogout() else banner.value = error.toUiMessage()
        }
    }
    // Diagnostics are collected for the whole life of the manager, but they are logged only while
    // a call is in progress.
    LaunchedEffect(callManager) {
        callManager.diagnostics.collect { diagnostics ->
            if (callManager.state.value.phase != CallPhase.Idle) Log.i("PocaCall", diagnostics.asLogLine())
        }
    }

    val callState by callManager.state.collectAsState()
    // The result is shared by incoming accepts and outgoing starts. The parked call is cleared
    // before branching so a later result cannot reuse it. No parked call means accept (granted or
    // not); a grant starts the parked call; a refusal reports the denied outgoing call.
    val microphone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val pending = pendingOutgoing.value
        pendingOutgoing.value = null
        when {
            pending == null -> callManager.acceptIncoming(granted)
            granted -> callManager.startCall(pending.chatId, pending.peerId, pending.peerName)
            else -> callManager.microphoneDeniedBeforeOutgoing()
        }
    }
    // With the permission granted, the call starts at once; otherwise it is parked and the
    // permission result above starts it.
    val startCall: (PendingOutgoingCall) -> Unit = { call ->
        if (context.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            callManager.startCall(call.chatId, call.peerId, call.peerName)
        } else {
            pendingOutgoing.value = call
            microphone.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    // The user-triggered refresh always shows the progress bar.
    val refresh = {
        refreshContactsAndChats(
            scope, loading, banner, context, contactsRepository, session, api, deviceContactsSynced, contacts, chats, showLoading = true,
        )
    }

    // The early return leaves the tabs and chat out of composition during a call. Their remembered
    // state is dropped, and effects such as the call log refresh run again when the call ends.
    if (callState.phase != CallPhase.Idle) {
        CallScreen(
            state = callState,
            callManager = callManager,
            onAccept = {
                if (context.hasPermission(Manifest.permission.RECORD_AUDIO)) {
                    callManager.acceptIncoming(true)
                } else {
                    microphone.launch(Manifest.permission.RECORD_AUDIO)
                }
            },
        )
        return
    }

    val openChatId = selectedChatId.value
    // Back is intercepted only while a chat is open and returns to the tab; otherwise the system
    // handles it.
    BackHandler(enabled = openChatId != null) {
        selectedChatId.value = null
        selectedChatTitle.value = null
    }
    Column(Modifier.fillMaxSize().systemBarsPadding().imePadding()) {
        if (openChatId == null) {
            // The top bar is hidden inside a chat, because ChatScreen draws its own header.
            MainTopBar(selectedTab.value.title, wsConnected.value, refresh, onLogout)
        }
        // The banner stays until it is closed or replaced; several helpers also clear it when they
        // start a request.
        banner.value?.let { message ->
            Row(
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.errorContainer).padding(start = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(message, Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer)
                IconButton(onClick = { banner.value = null }) { ComposableSingletons.closeIcon() }
            }
        }
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        Box(Modifier.weight(1f)) {
            if (openChatId != null) {
                // The peer comes from the loaded chat list. If openChatId is not in that list,
                // peer is null, the title falls back to the stored title or "", and the call
                // buttons do nothing.
                val peer = chats.value.firstOrNull { it.chatId == openChatId }?.otherUser
                ChatScreen(
                    chatId = openChatId,
                    title = selectedChatTitle.value ?: peer?.name.orEmpty(),
                    session = session,
                    messages = messages,
                    chats = chats,
                    realtime = realtime.value,
                    peerTyping = typingChatId.value == openChatId,
                    onBack = {
                        selectedChatId.value = null
                        selectedChatTitle.value = null
                    },
                    onCall = {
                        if (peer != null) startCall(PendingOutgoingCall(openChatId, peer.id, selectedChatTitle.value ?: peer.name))
                    },
                )
            } else {
                when (selectedTab.value) {
                    MainTab.Contacts -> ContactsTab(
                        contacts = contacts.value,
                        onRequestRefresh = refresh,
                        onAddContact = { phone, name ->
                            scope.launch { syncContacts(loading, banner, api, session, phone, name, contacts) }
                        },
                        onOpenChat = { contact ->
                            val userId = contact.userId
                            if (userId != null) scope.launch {
                                createChatAndOpen(
                                    loading, banner, api, session, userId, contact, chats, scope,
                                    selectedTab, selectedChatId, selectedChatTitle, messages,
                                )
                            }
                        },
                    )
                    MainTab.Calls -> CallsTab(
                        calls = callHistory.value,
                        onRefresh = RefreshCallHistoryFunction(scope, api, session, callHistory, selectedTab, banner),
                    )
                    // The typing chat id is provided through a composition local, so ChatRow reads
                    // it without ChatsTab having to pass it along.
                    MainTab.Chats -> CompositionLocalProvider(LocalTypingChatId provides typingChatId.value) {
                        ChatsTab(chats.value) { chat ->
                            openChat(
                                scope, selectedTab, selectedChatId, selectedChatTitle, loading, banner, messages,
                                api, session, chat.chatId, chat.otherUser.name,
                            )
                        }
                    }
                    MainTab.Settings -> SettingsTab(
                        session = session,
                        devices = devices.value,
                        onRefreshDevices = RefreshDevicesAction(scope, api, session, devices, selectedTab, banner),
                        onRevokeDevice = RevokeDeviceFunction(scope, loading, banner, api, session, devices),
                        onLinkDevice = { payload ->
                            scope.launch {
                                loading.value = true
                                banner.value = null
                                runCatching {
                                    val device = api.linkDevice(session.token, payload)
                                    devices.value = devices.value.filter { it.id != device.id } + device
                                }.onFailure { error ->
                                    if (error is CancellationException) throw error
                                    banner.value = error.toUiMessage()
                                }
                                loading.value = false
                            }
                        },
                        onLogout = onLogout,
                    )
                }
            }
        }
        // Hidden while a chat is open, so leaving the chat goes through its back button or the
        // system back.
        if (openChatId == null) {
            NavigationBar(containerColor = Color.White) {
                // The bar shows the tabs in MainTab's declaration order.
                MainTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = selectedTab.value == tab,
                        onClick = { selectedTab.value = tab },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(tab.title) },
                    )
                }
            }
        }
    }
}

/**
 * The status line reflects the realtime connection flag that the listener maintains.
 */
@Composable
private fun MainTopBar(title: String, connected: Boolean, onRefresh: () -> Unit, onLogout: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleLarge, color = ContactTextPrimary)
            Text(
                if (connected) "В сети" else "Соединение…",
                style = MaterialTheme.typography.bodySmall,
                color = if (connected) LoginBlue else ContactTextSecondary,
            )
        }
        IconButton(onClick = onRefresh, content = ComposableSingletons.refreshIcon)
        IconButton(onClick = onLogout, content = ComposableSingletons.logoutIcon)
    }
}

/**
 * Shows a header, then either the empty state or one row per chat, then a bottom spacer. Rows are
 * keyed by chatId, which must be unique within the list, as LazyColumn requires.
 */
@Composable
private fun ChatsTab(chats: List<ChatSummary>, onOpenChat: (ChatSummary) -> Unit) {
    val itemContent = rememberComposableLambda(-1228852933, true, ChatsTabChatItem(chats, onOpenChat))
    LazyColumn(Modifier.fillMaxSize()) {
        item(content = ComposableSingletons.chatsHeader)
        if (chats.isEmpty()) {
            item(content = ComposableSingletons.noChatsState)
        } else {
            items(
                count = chats.size,
                key = ChatsTabKeyFunction({ (it as ChatSummary).chatId }, chats),
                contentType = ChatsTabContentTypeFunction(ChatsTabNullContentType, chats),
                itemContent = itemContent.asComposable(),
            )
        }
        item(content = ComposableSingletons.listBottomSpacer)
    }
}

@Composable
internal fun ChatRow(chat: ChatSummary, onClick: () -> Unit) {
    // True only for the one chat whose id MainScreen currently provides as typing.
    val typing = LocalTypingChatId.current == chat.chatId
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(chat.otherUser.name)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(chat.otherUser.name, color = ContactTextPrimary, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // In the else branch, the elvis applies only to the last message, so a typing peer
            // always shows the typing text and a chat with no messages shows the placeholder.
            Text(
                if (typing) "печатает…" else chat.lastMessage?.text ?: "Нет сообщений",
                color = if (typing) LoginBlue else ContactTextSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Without a last message, formatTime gets null and returns "", so no time is shown.
        Text(formatTime(chat.lastMessage?.createdAt), color = ContactTextSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun Avatar(name: String) {
    Box(Modifier.size(48.dp).background(LoginBlue, CircleShape), contentAlignment = Alignment.Center) {
        // Shows the first character of the trimmed name; a blank name leaves the circle empty.
        Text(name.trim().take(1).uppercase(), color = Color.White, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun ChatScreen(
    chatId: String,
    title: String,
    session: Session,
    messages: SnapshotStateList<ChatMessage>,
    chats: MutableState<List<ChatSummary>>,
    realtime: RealtimeClient?,
    peerTyping: Boolean,
    onBack: () -> Unit,
    onCall: () -> Unit,
) {
    // Both are keyed by chatId, so switching chats starts with an empty draft and a reset typing
    // throttle.
    var input by remember(chatId) { mutableStateOf("") }
    var lastTypingSent by remember(chatId) { mutableStateOf(0L) }
    // Live messages of other chats wait in the list until their chat is opened and reloaded; a
    // reload that races a live message must not show it twice.
    val visible = messages.filter { it.chatId == chatId }.distinctBy { it.localId }
    val listState = rememberLazyListState()
    val itemContent = rememberComposableLambda(-988368511, true, ChatsTabMessageItem(visible, session.user.id))
    // Item 0 is the date header, so index visible.size is the last message. Keying on the size
    // scrolls when a message is added, but not when a status changes in place.
    LaunchedEffect(visible.size) {
        if (visible.isNotEmpty()) listState.scrollToItem(visible.size)
    }

    // Blank input is ignored. With no client, or when sendMessage returns null, the message gets a
    // random local id and Failed status; otherwise its id is the returned clientMsgId and it
    // starts as Sending. It goes into the shared list and the chat preview at once, without
    // waiting for the server.
    fun send() {
        val text = input.trim()
        if (text.isEmpty()) return
        val clientMsgId = realtime?.sendMessage(chatId, text)
        val message = ChatMessage(
            localId = clientMsgId ?: UUID.randomUUID().toString(),
            chatId = chatId,
            senderId = session.user.id,
            text = text,
            createdAt = Instant.now().toString(),
            status = if (clientMsgId != null) MessageStatus.Sending else MessageStatus.Failed,
            clientMsgId = clientMsgId,
        )
        messages.add(message)
        // Only an existing chat entry gets the new preview; a chat missing from the list is not
        // added.
        chats.value = chats.value.map { if (it.chatId == chatId) it.copy(lastMessage = message) else it }
        input = ""
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletons.backIcon)
            Column(Modifier.weight(1f)) {
                Text(title, color = ContactTextPrimary, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (peerTyping) Text("печатает…", color = LoginBlue, style = MaterialTheme.typography.bodySmall)
            }
            // The media code is audio-only, so the video icon starts the same call.
            IconButton(onClick = onCall, content = ComposableSingletons.videoCallIcon)
            IconButton(onClick = onCall, content = ComposableSingletons.audioCallIcon)
        }
        HorizontalDivider(color = ContactDivider)
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
            if (visible.isEmpty()) {
                item(content = ComposableSingletons.noMessagesState)
            } else {
                item(content = ComposableSingletons.chatDateHeader)
                items(
                    count = visible.size,
                    key = ChatsTabKeyFunction({ (it as ChatMessage).localId }, visible),
                    contentType = ChatsTabContentTypeFunction(ChatsTabNullContentType, visible),
                    itemContent = itemContent.asComposable(),
                )
            }
        }
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Attachments and voice messages have nothing behind them yet.
            IconButton(onClick = {}, content = ComposableSingletons.attachIcon)
            // At most one typing event goes out per 2000 ms while the text is non-blank. The first
            // keystroke sends, since lastTypingSent starts at 0; one 1500 ms later is skipped, and
            // one 2100 ms after the first sends again.
            OutlinedTextField(
                value = input,
                onValueChange = { value ->
                    input = value
                    val now = System.currentTimeMillis()
                    if (value.isNotBlank() && now - lastTypingSent > 2_000) {
                        lastTypingSent = now
                        realtime?.typing(chatId)
                    }
                },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Сообщение") },
                maxLines = 4,
            )
            // The send button appears only for non-blank input, matching send()'s own blank check.
            if (input.isBlank()) {
                IconButton(onClick = {}, content = ComposableSingletons.voiceMessageIcon)
            } else {
                IconButton(onClick = ::send, content = ComposableSingletons.sendIcon)
            }
        }
    }
}

/**
 * The status suffix appears only on the user's own messages. Received maps to null and is never
 * shown, and Failed is drawn in the error color.
 */
@Composable
internal fun MessageBubble(message: ChatMessage, isMine: Boolean) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
    ) {
        Column(
            Modifier.widthIn(max = 280.dp)
                .background(if (isMine) OwnBubble else PeerBubble, RoundedCornerShape(16.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            Text(message.text, color = ContactTextPrimary)
            Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                Text(formatTime(message.createdAt), color = ContactTextSecondary, style = MaterialTheme.typography.labelSmall)
                val status = when (message.status) {
                    MessageStatus.Sending -> "Отправляется"
                    MessageStatus.Sent -> "Отправлено"
                    MessageStatus.Delivered -> "Доставлено"
                    MessageStatus.Failed -> "Не отправлено"
                    MessageStatus.Received -> null
                }
                if (isMine && status != null) {
                    Text(
                        " · $status",
                        color = if (message.status == MessageStatus.Failed) MaterialTheme.colorScheme.error else ContactTextSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

@Composable
internal fun ChatDateSeparator(text: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        Text(
            text,
            modifier = Modifier.background(PeerBubble, RoundedCornerShape(12.dp)).padding(horizontal = 10.dp, vertical = 3.dp),
            color = ContactTextSecondary,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
internal fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = ContactTextPrimary,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
internal fun EmptyState(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 40.dp),
        color = ContactTextSecondary,
        textAlign = TextAlign.Center,
    )
}

@Composable
internal fun ContactEmptyState(text: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
        Text(text, color = ContactTextSecondary, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Filters, sorts and splits the contacts into registered and unregistered sections, and shows a
 * permission card that follows the current READ_CONTACTS state.
 */
@Composable
private fun ContactsTab(
    contacts: List<ContactItem>,
    onRequestRefresh: () -> Unit,
    onAddContact: (String, String?) -> Unit,
    onOpenChat: (ContactItem) -> Unit,
) {
    val context = LocalContext.current
    // The initial state is read only on first composition. A grant made later in system settings
    // shows up only when the tab is composed anew.
    var access by remember {
        mutableStateOf(
            if (context.hasPermission(Manifest.permission.READ_CONTACTS)) ContactsAccessState.Granted else ContactsAccessState.NeedPermission,
        )
    }
    // A grant gives Granted and triggers a refresh, which runs the once-per-session sync. A
    // refusal with a rationale allowed gives Denied; any other refusal gives PermanentlyDenied,
    // whose card links to settings.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        access = when {
            granted -> ContactsAccessState.Granted
            (context as? Activity)?.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS) == true ->
                ContactsAccessState.Denied
            else -> ContactsAccessState.PermanentlyDenied
        }
        // The phone book is synced once per session by the refresh.
        if (granted) onRequestRefresh()
    }
    var searching by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var sort by remember { mutableStateOf(ContactSort.NameAsc) }
    var sortMenu by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }

    // Phone search compares digits only: the query "900 12" becomes "90012" and matches any
    // contact whose phone digits contain it. Names are matched against the trimmed query, ignoring
    // case.
    val digits = query.filter(Char::isDigit)
    // A blank query shows every contact.
    val shown = contacts.filter {
        query.isBlank() || it.name.contains(query.trim(), ignoreCase = true) ||
            (digits.isNotEmpty() && it.phone.filter(Char::isDigit).contains(digits))
    }
    // A local extension named sorted; inside this function it takes precedence over the standard
    // library's sorted(). It compares lowercased names in the chosen direction.
    fun List<ContactItem>.sorted() = when (sort) {
        ContactSort.NameAsc -> sortedBy { it.name.lowercase() }
        ContactSort.NameDesc -> sortedByDescending { it.name.lowercase() }
    }
    // Registered contacts first, as the server list gives them, each section in the chosen order.
    val registered = shown.filter { it.isRegistered }.sorted()
    val others = shown.filter { !it.isRegistered }.sorted()
    val registeredContent = rememberComposableLambda(-1603972284, true, ContactsTabContactItem(registered, onOpenChat, registered))
    val othersContent = rememberComposableLambda(-1603972285, true, ContactsTabContactItem(others, onOpenChat, others))

    Column(Modifier.fillMaxSize()) {
        if (searching) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Поиск") },
                    leadingIcon = ComposableSingletons.searchIcon,
                    trailingIcon = if (query.isEmpty()) null else {
                        { IconButton(onClick = { query = "" }, content = ComposableSingletons.clearSearchIcon) }
                    },
                    singleLine = true,
                )
                // Cancel clears the query as well as leaving search, so the full list comes back.
                TextButton(
                    onClick = {
                        query = ""
                        searching = false
                    },
                    content = ComposableSingletons.cancelSearchText,
                )
            }
        } else {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box {
                    TextButton(onClick = { sortMenu = true }, content = ComposableSingletons.sortButtonText)
                    DropdownMenu(expanded = sortMenu, onDismissRequest = { sortMenu = false }) {
                        ContactSort.entries.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(option.label) },
                                onClick = {
                                    sort = option
                                    sortMenu = false
                                },
                            )
                        }
                    }
                }
                Text(sort.label, Modifier.weight(1f), color = ContactTextSecondary, style = MaterialTheme.typography.bodySmall)
                IconButton(onClick = { searching = true }, content = ComposableSingletons.searchIcon)
                IconButton(onClick = { adding = true }, content = ComposableSingletons.addContactIcon)
            }
        }
        // Granted shows no card; each other state offers the action that can still change it.
        when (access) {
            ContactsAccessState.Granted -> Unit
            ContactsAccessState.NeedPermission -> AccessCard("Разрешите доступ к контактам, чтобы найти друзей в Poca.", "Разрешить") {
                permission.launch(Manifest.permission.READ_CONTACTS)
            }
            ContactsAccessState.Denied -> AccessCard("Без доступа к контактам друзей можно добавить только вручную.", "Запросить снова") {
                permission.launch(Manifest.permission.READ_CONTACTS)
            }
            // Opens this app's details page in system settings; FLAG_ACTIVITY_NEW_TASK lets the
            // start work from a non-Activity context.
            ContactsAccessState.PermanentlyDenied -> AccessCard("Доступ к контактам запрещён. Его можно включить в настройках.", "Открыть настройки") {
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
        // Both sections are keyed by phone, so each phone must appear only once in the list.
        LazyColumn(Modifier.fillMaxSize()) {
            item(content = ComposableSingletons.listTopSpacer)
            if (shown.isEmpty()) {
                item { ContactEmptyState(if (query.isBlank()) "Контактов пока нет" else "Ничего не найдено") }
            }
            if (registered.isNotEmpty()) {
                item { SectionTitle("Контакты в Poca") }
                items(
                    count = registered.size,
                    key = ContactsTabKeyFunction({ (it as ContactItem).phone }, registered),
                    contentType = ContactsTabContentTypeFunction(ContactsTabNullContentType, registered),
                    itemContent = registeredContent.asComposable(),
                )
            }
            if (others.isNotEmpty()) {
                item { SectionTitle("Пригласить в Poca") }
                items(
                    count = others.size,
                    key = ContactsTabKeyFunction({ (it as ContactItem).phone }, others),
                    contentType = ContactsTabContentTypeFunction(ContactsTabNullContentType, others),
                    itemContent = othersContent.asComposable(),
                )
            }
            item(content = ComposableSingletons.listBottomSpacer)
        }
    }
    // The dialog closes before the add starts, so the add's progress and errors show in
    // MainScreen's bar and banner.
    if (adding) {
        AddContactDialog(onDismiss = { adding = false }) { phone, name ->
            adding = false
            onAddContact(phone, name)
        }
    }
}

@Composable
private fun AccessCard(text: String, action: String, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(16.dp).background(PeerBubble, RoundedCornerShape(12.dp)).padding(16.dp)) {
        Text(text, color = ContactTextPrimary)
        TextButton(onClick = onClick) { Text(action, color = LoginBlue) }
    }
}

/**
 * The phone is required and only trimmed, not checked further. A blank name becomes null.
 */
@Composable
private fun AddContactDialog(onDismiss: () -> Unit, onAdd: (String, String?) -> Unit) {
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Новый контакт") },
        text = {
            Column {
                OutlinedTextField(value = name, onValueChange = { name = it }, label = ComposableSingletons.nameLabel, singleLine = true)
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it },
                    label = ComposableSingletons.phoneLabel,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                )
                if (error != null) Text(error.orEmpty(), color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (phone.isBlank()) error = "Введите номер телефона" else onAdd(phone.trim(), name.trim().ifBlank { null })
                },
                content = ComposableSingletons.addAndSyncButtonText,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletons.cancelButtonText) },
    )
}

@Composable
internal fun ContactRow(contact: ContactItem, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(contact.name)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(contact.name, color = ContactTextPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(contact.phone, color = ContactTextSecondary, style = MaterialTheme.typography.bodySmall)
        }
        Text(
            if (contact.isRegistered) "в Poca" else "не в Poca",
            color = if (contact.isRegistered) LoginBlue else ContactTextSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The LaunchedEffect runs each time the tab enters composition, so every switch to Calls reloads
 * the log.
 */
@Composable
private fun CallsTab(calls: List<CallHistoryItem>, onRefresh: () -> Unit) {
    LaunchedEffect(Unit) { onRefresh() }
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { SectionTitle("Журнал звонков") }
                IconButton(onClick = onRefresh, content = ComposableSingletons.refreshCallLogIcon)
            }
        }
        if (calls.isEmpty()) item(content = ComposableSingletons.noCallsState)
        // Entries are keyed by callId, which must be unique in the log.
        calls.forEach { call ->
            item(key = call.callId) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(call.otherUser.name)
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(call.otherUser.name, color = ContactTextPrimary)
                        // Any direction other than "incoming" is shown as outgoing.
                        val direction = if (call.direction == "incoming") "Входящий" else "Исходящий"
                        // Calls without a duration show no duration; 125 seconds appends " ·
                        // 2:05".
                        val duration = call.durationSeconds?.let { " · ${formatDuration(it.toLong())}" }.orEmpty()
                        Text("$direction · ${callStatusText(call.status)}$duration", color = ContactTextSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                    Text(formatTime(call.createdAt, "dd.MM HH:mm"), color = ContactTextSecondary, style = MaterialTheme.typography.bodySmall)
                }
                // The 78 dp inset is the 16 dp row padding plus the 48 dp avatar plus the 14 dp
                // spacer, so the divider starts under the text.
                HorizontalDivider(Modifier.padding(start = 78.dp), color = ContactDivider)
            }
        }
        item(content = ComposableSingletons.listBottomSpacer)
    }
}

/**
 * Known statuses are translated; any other status string is shown as received.
 */
private fun callStatusText(status: String): String = when (status) {
    "ringing" -> "Вызов"
    "active" -> "Идёт разговор"
    "ended" -> "Завершён"
    "rejected" -> "Отклонён"
    "cancelled" -> "Отменён"
    "busy" -> "Занято"
    "missed" -> "Пропущен"
    "failed" -> "Не состоялся"
    else -> status
}

/**
 * Hours are not split out, so 3725 seconds gives "62:05".
 */
private fun formatDuration(seconds: Long): String = "%d:%02d".format(seconds / 60, seconds % 60)

/**
 * Picks the controls by call phase. Ended and Failed stay on screen until dismissResult, because
 * MainScreen shows this screen for every phase except Idle.
 */
@Composable
private fun CallScreen(state: CallUiState, callManager: CallManager, onAccept: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(Color(0xFF17212B)).systemBarsPadding().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        if (state.phase == CallPhase.Incoming) {
            CompositionLocalProvider(LocalContentColor provides Color.White) {
                ComposableSingletons.incomingCallTitle()
            }
        }
        Text(state.peerName, color = Color.White, style = MaterialTheme.typography.headlineMedium)
        // The status line is hidden while ringing in, since the incoming title takes its place.
        if (state.phase != CallPhase.Incoming) Text(state.statusText, color = Color(0xFFB8C1CC))
        if (state.phase == CallPhase.Active) Text(formatDuration(state.durationSeconds), color = Color.White)
        state.errorText?.let { Text(it, color = Color(0xFFFF8A80), textAlign = TextAlign.Center) }
        when (state.phase) {
            CallPhase.Incoming -> Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Button(onClick = onAccept, content = ComposableSingletons.acceptCallText)
                OutlinedButton(onClick = callManager::rejectIncoming, content = ComposableSingletons.declineCallText)
            }
            CallPhase.Outgoing -> OutlinedButton(onClick = callManager::cancelOutgoing, content = ComposableSingletons.cancelCallText)
            CallPhase.Connecting, CallPhase.Active -> {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Mute is enabled only once the call is Active, while the speaker can be
                    // switched while connecting too.
                    OutlinedButton(onClick = { callManager.setMuted(!state.isMuted) }, enabled = state.phase == CallPhase.Active) {
                        Text(if (state.isMuted) "Включить микрофон" else "Выключить микрофон")
                    }
                    OutlinedButton(onClick = { callManager.setSpeaker(!state.speakerOn) }) {
                        Text(if (state.speakerOn) "Выключить динамик" else "Включить динамик")
                    }
                }
                Button(onClick = callManager::hangup, content = ComposableSingletons.endCallContent)
            }
            CallPhase.Ended, CallPhase.Failed -> Button(onClick = callManager::dismissResult, content = ComposableSingletons.closeCallText)
            CallPhase.Idle -> Unit
        }
    }
}

/**
 * Linking takes two dialogs: payload entry, then confirmation. Cancelling either one keeps the
 * typed payload for the next attempt.
 */
@Composable
private fun SettingsTab(
    session: Session,
    devices: List<DeviceItem>,
    onRefreshDevices: () -> Unit,
    onRevokeDevice: (String) -> Unit,
    onLinkDevice: (String) -> Unit,
    onLogout: () -> Unit,
) {
    var askPayload by remember { mutableStateOf(false) }
    var payload by remember { mutableStateOf("") }
    var payloadError by remember { mutableStateOf<String?>(null) }
    var confirm by remember { mutableStateOf(false) }
    // The device list reloads each time this tab enters composition.
    LaunchedEffect(Unit) { onRefreshDevices() }
    LazyColumn(Modifier.fillMaxSize()) {
        item(content = ComposableSingletons.settingsHeader)
        item {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(session.user.name)
                Spacer(Modifier.width(14.dp))
                Column {
                    Text(session.user.name, color = ContactTextPrimary, style = MaterialTheme.typography.titleMedium)
                    Text(session.user.phone, color = ContactTextSecondary)
                }
            }
        }
        item {
            Row(Modifier.padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { SectionTitle("Устройства") }
                TextButton(onClick = onRefreshDevices, content = ComposableSingletons.refreshDevicesIcon)
            }
        }
        devices.forEach { device ->
            item(key = device.id) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // A blank label falls back to the platform, so label "" on platform
                        // "android" shows "android (android)".
                        Text("${device.label.ifBlank { device.platform }} (${device.platform})", color = ContactTextPrimary)
                        Text(
                            if (device.current) "Это устройство" else "Был в сети ${formatTime(device.lastSeenAt, "dd.MM HH:mm")}",
                            color = if (device.current) LoginBlue else ContactTextSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The current device has no unlink button; only other devices can be revoked
                    // here.
                    if (!device.current) {
                        OutlinedButton(onClick = RevokeDeviceAction(onRevokeDevice, device), content = ComposableSingletons.unlinkButtonText)
                    }
                }
            }
        }
        item {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { askPayload = true }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.linkDeviceText)
                OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.logoutButtonText)
            }
        }
    }
    if (askPayload) {
        AlertDialog(
            onDismissRequest = { askPayload = false },
            title = { Text("Код web-клиента") },
            text = {
                Column {
                    Text("Вставьте данные QR-кода, показанного web-клиентом.")
                    OutlinedTextField(value = payload, onValueChange = { payload = it }, label = { Text("Данные QR-кода") })
                    payloadError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (payload.isBlank()) {
                        // A blank payload keeps the dialog open with an error; a non-blank one
                        // moves on to confirmation.
                        payloadError = "Вставьте данные QR-кода"
                    } else {
                        payloadError = null
                        askPayload = false
                        confirm = true
                    }
                }) { Text("Далее") }
            },
            dismissButton = { TextButton(onClick = { askPayload = false }, content = ComposableSingletons.cancelButtonText) },
        )
    }
    // The payload is trimmed before it is passed on, and it is cleared only after a confirmed
    // link.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = ComposableSingletons.webClientDialogTitle,
            text = ComposableSingletons.webClientDialogText,
            confirmButton = {
                TextButton(
                    onClick = {
                        confirm = false
                        onLinkDevice(payload.trim())
                        payload = ""
                    },
                    content = ComposableSingletons.connectButtonText,
                )
            },
            dismissButton = { TextButton(onClick = { confirm = false }, content = ComposableSingletons.cancelButtonText) },
        )
    }
}

/**
 * Reloads the server contacts and the chats; the phone book is synced first, once per session,
 * when contacts access is granted.
 */
internal fun refreshContactsAndChats(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    banner: MutableState<String?>,
    context: Context,
    contactsRepository: ContactsRepository,
    session: Session,
    api: ApiClient,
    deviceContactsSynced: MutableState<Boolean>,
    contacts: MutableState<List<ContactItem>>,
    chats: MutableState<List<ChatSummary>>,
    showLoading: Boolean,
) {
    // Runs the phone book sync (at most once) before loading server contacts, so newly synced
    // numbers appear in the same refresh. The flag is set only after a successful sync, so a
    // failed sync is retried next time. Contacts are assigned before chats, so a chats failure
    // leaves the new contacts in place.
    scope.launch {
        if (showLoading) loading.value = true
        runCatching {
            if (!deviceContactsSynced.value && context.hasPermission(Manifest.permission.READ_CONTACTS)) {
                contactsRepository.syncDeviceContacts(context, session.token)
                deviceContactsSynced.value = true
            }
            contacts.value = contactsRepository.loadServerContacts(session.token)
            chats.value = api.chats(session.token)
        }.onFailure { error ->
            if (error is CancellationException) throw error
            banner.value = error.toUiMessage()
        }
        // The loading flag is reset only when this call set it, so a silent refresh never hides
        // another request's progress bar.
        if (showLoading) loading.value = false
    }
}

/** Shows the chat at once and loads its messages. */
internal fun openChat(
    scope: CoroutineScope,
    selectedTab: MutableState<MainTab>,
    selectedChatId: MutableState<String?>,
    selectedChatTitle: MutableState<String?>,
    loading: MutableState<Boolean>,
    banner: MutableState<String?>,
    messages: SnapshotStateList<ChatMessage>,
    api: ApiClient,
    session: Session,
    chatId: String,
    title: String,
) {
    // The selection changes and the old messages are cleared at once, so the chat opens
    // immediately and shows none of the previous chat's messages.
    selectedTab.value = MainTab.Chats
    selectedChatId.value = chatId
    selectedChatTitle.value = title
    messages.clear()
    scope.launch {
        loading.value = true
        banner.value = null
        runCatching {
            val loaded = api.messages(session.token, chatId, session.user.id)
            // A result that arrives after the user has moved to another chat is dropped. The list
            // is cleared again so the loaded history replaces whatever was added during the load.
            if (selectedChatId.value == chatId) {
                messages.clear()
                messages.addAll(loaded)
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            banner.value = error.toUiMessage()
        }
        loading.value = false
    }
}

/** Adds an incoming message, or replaces the copy with the same server id, and makes it its chat's last message. */
internal fun upsertIncoming(
    messages: SnapshotStateList<ChatMessage>,
    chats: MutableState<List<ChatSummary>>,
    message: ChatMessage,
) {
    // Matches only on non-null server ids, so a message without a messageId is always appended. A
    // second delivery of the same id replaces the first copy at its index. The chat's preview is
    // updated even when that chat is not open.
    val index = messages.indexOfFirst { it.messageId != null && it.messageId == message.messageId }
    if (index >= 0) messages[index] = message else messages.add(message)
    chats.value = chats.value.map { if (it.chatId == message.chatId) it.copy(lastMessage = message) else it }
}

/** Replaces the first message that matches. */
internal fun replaceMessage(
    messages: SnapshotStateList<ChatMessage>,
    predicate: (ChatMessage) -> Boolean,
    transform: (ChatMessage) -> ChatMessage,
) {
    // Only the first matching message changes; with no match, the list is left as it is.
    val index = messages.indexOfFirst(predicate)
    if (index >= 0) messages[index] = transform(messages[index])
}

/**
 * A background refresh: it shows no progress bar and does not clear the banner.
 */
internal fun refreshDevices(
    scope: CoroutineScope,
    api: ApiClient,
    session: Session,
    devices: MutableState<List<DeviceItem>>,
    selectedTab: MutableState<MainTab>,
    banner: MutableState<String?>,
) {
    scope.launch {
        runCatching { devices.value = api.devices(session.token) }.onFailure { error ->
            if (error is CancellationException) throw error
            // A failure is shown only while the user still looks at the devices.
            if (selectedTab.value == MainTab.Settings) banner.value = error.toUiMessage()
        }
    }
}

/**
 * Revokes and then reloads the whole list. If the reload fails after a successful revoke, the
 * banner shows the error and the list keeps the revoked device until the next refresh.
 */
internal fun revokeDevice(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    banner: MutableState<String?>,
    api: ApiClient,
    session: Session,
    devices: MutableState<List<DeviceItem>>,
    deviceId: String,
) {
    scope.launch {
        loading.value = true
        banner.value = null
        runCatching {
            api.revokeDevice(session.token, deviceId)
            devices.value = api.devices(session.token)
        }.onFailure { error ->
            if (error is CancellationException) throw error
            banner.value = error.toUiMessage()
        }
        loading.value = false
    }
}

/**
 * Like the device refresh, it runs without a progress bar, and an error reaches the banner only if
 * the Calls tab is still selected when the call fails.
 */
internal fun refreshCallHistory(
    scope: CoroutineScope,
    api: ApiClient,
    session: Session,
    callHistory: MutableState<List<CallHistoryItem>>,
    selectedTab: MutableState<MainTab>,
    banner: MutableState<String?>,
) {
    scope.launch {
        runCatching { callHistory.value = api.calls(session.token) }.onFailure { error ->
            if (error is CancellationException) throw error
            // A failure is shown only while the user still looks at the call log.
            if (selectedTab.value == MainTab.Calls) banner.value = error.toUiMessage()
        }
    }
}
