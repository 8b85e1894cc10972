/*
 * Turns realtime socket callbacks into updates of the main screen's shared Compose state. Each
 * callback launches a coroutine in the supplied scope and writes to the MutableState holders and
 * the message list passed in at construction. Opening the socket marks it connected, tells the
 * call manager, refreshes contacts and chats, then reloads the selected chat. Events route as
 * follows: messages and receipts go into the message list, call signalling goes to the call
 * manager, typing goes to a short-lived indicator, and errors go either to the banner or to
 * lost-connection handling.
 */
package dev.poca.android

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class MainScreenRealtimeListener(
    private val scope: CoroutineScope,
    private val callManager: CallManager,
    private val wsConnected: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val banner: MutableState<String?>,
    private val context: Context,
    private val contactsRepository: ContactsRepository,
    private val session: Session,
    private val api: ApiClient,
    private val deviceContactsSynced: MutableState<Boolean>,
    private val contacts: MutableState<List<ContactItem>>,
    private val chats: MutableState<List<ChatSummary>>,
    private val selectedChatId: MutableState<String?>,
    private val messages: SnapshotStateList<ChatMessage>,
    private val realtime: MutableState<RealtimeClient?>,
    private val typingChatId: MutableState<String?>,
) : RealtimeClient.Listener {
    override fun onOpen() {
        scope.launch {
            wsConnected.value = true
            callManager.onSignalingConnected()
            refreshContactsAndChats(
                    scope,
                    loading,
                    banner,
                    context,
                    contactsRepository,
                    session,
                    api,
                    deviceContactsSynced,
                    contacts,
                    chats,
                    showLoading = false,
            )
            // With no chat selected, work stops after the refresh and no messages are reloaded.
            val current = selectedChatId.value ?: return@launch
            try {
                // The list is cleared before the fetch runs, so if api.messages throws, the list
                // stays empty and the error text is shown in the banner.
                messages.clear()
                messages.addAll(api.messages(session.token, current, session.user.id))
            } catch (e: Throwable) {
                banner.value = e.toUiMessage()
            }
        }
    }

    override fun onEvent(event: RealtimeEvent) {
        scope.launch {
            when (event) {
                is RealtimeEvent.Message -> {
                    // This is read before upsertIncoming receives chats, so a message for a chat
                    // not yet listed triggers the contacts and chats refresh below.
                    val isChatKnown = chats.value.any { it.chatId == event.chatId }
                    upsertIncoming(
                            messages,
                            chats,
                            ChatMessage(
                                    event.messageId,
                                    event.chatId,
                                    event.senderId,
                                    event.text,
                                    event.createdAt,
                                    MessageStatus.Received,
                                    event.messageId,
                            )
                    )
                    if (!isChatKnown) {
                        refreshContactsAndChats(
                                scope,
                                loading,
                                banner,
                                context,
                                contactsRepository,
                                session,
                                api,
                                deviceContactsSynced,
                                contacts,
                                chats,
                                showLoading = false,
                        )
                    }
                    // The ack is sent only after the message is stored; if no realtime client is
                    // set, no ack is sent.
                    realtime.value?.ack(event.messageId)
                }
                is RealtimeEvent.Receipt -> {
                    // A "sent" receipt finds the local message by its client id and swaps in the
                    // server's message id and time, keeping the local time when the receipt
                    // carries none.
                    if (event.status == "sent") {
                        replaceMessage(
                                messages = messages,
                                predicate = { it.clientMsgId == event.clientMsgId },
                                transform = {
                                    it.copy(
                                            messageId = event.messageId,
                                            createdAt = event.createdAt ?: it.createdAt,
                                            status = MessageStatus.Sent,
                                    )
                                }
                        )
                    }
                    // A "delivered" receipt matches by server message id, so it finds a message
                    // only after a "sent" receipt has set that id; any other status is ignored.
                    if (event.status == "delivered") {
                        replaceMessage(
                                messages = messages,
                                predicate = { it.messageId == event.messageId },
                                transform = { it.copy(status = MessageStatus.Delivered) }
                        )
                    }
                }
                is RealtimeEvent.CallInvite,
                is RealtimeEvent.CallRinging,
                is RealtimeEvent.CallAccepted,
                is RealtimeEvent.CallRejected,
                is RealtimeEvent.CallCancelled,
                is RealtimeEvent.CallBusy,
                is RealtimeEvent.CallOffer,
                is RealtimeEvent.CallAnswer,
                is RealtimeEvent.CallIceCandidate,
                is RealtimeEvent.CallHangup,
                is RealtimeEvent.CallFailed,
                is RealtimeEvent.CallAnsweredElsewhere -> {
                    // Every call-signalling event is forwarded unchanged for the call manager to
                    // handle.
                    callManager.onEvent(event)
                }
                is RealtimeEvent.Typing -> {
                    typingChatId.value = event.chatId
                    // The indicator is cleared only if it still shows this chat. For example, with
                    // typing in chat A at 0 ms and chat B at 1000 ms, A's coroutine sees B at 2400
                    // ms and leaves it, and B clears at 3400 ms.
                    delay(2400)
                    if (typingChatId.value == event.chatId) {
                        typingChatId.value = null
                    }
                }
                is RealtimeEvent.Error -> {
                    // Only "ws_failure" is treated as a lost connection: it clears the connected
                    // flag, tells the call manager, and refreshes without a loading indicator.
                    if (event.code == "ws_failure") {
                        wsConnected.value = false
                        callManager.onSignalingLost()
                        refreshContactsAndChats(scope, loading, banner, context, contactsRepository, session, api, deviceContactsSynced, contacts, chats, showLoading = false)
                    } else {
                        banner.value = event.message
                    }
                }
            }
        }
    }

    override fun onClosed() {
        scope.launch {
            // Closing is delegated to mainScreenOnClosed with the call manager and the connected
            // flag.
            mainScreenOnClosed(callManager, wsConnected)
        }
    }
}
