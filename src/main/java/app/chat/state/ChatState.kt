/*
 * Tracks the chat's lifecycle in two places at once. Each transition method writes a ChatStatus
 * (and, for reset and finish, a ChatStateReason) to ChatDatastore, then posts a matching Update to
 * a LiveData that observers read through getState. isStarted and isActive read the persisted
 * status rather than the LiveData, so they see a transition as soon as its method returns.
 */
package app.chat.state

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.chat.state.ChatState.ChatStateReason.NOT_FINISHED
import app.chat.state.ChatState.ChatStatus.AWAITING_AGENT
import app.chat.state.ChatState.ChatStatus.CREATED
import app.chat.state.ChatState.ChatStatus.FINISHED
import app.chat.state.ChatState.ChatStatus.IDLE
import app.chat.state.ChatState.ChatStatus.INITIAL
import app.chat.state.ChatState.ChatStatus.MISSING_EMAIL
import app.chat.state.ChatState.ChatStatus.STARTED
import app.chat.store.ChatDatastore
import com.melvinia.beacon.internal.data.remote.chat.UserApi

class ChatState(private val chatDatastore: ChatDatastore) {

    /**
     * postValue lets the transition methods run on any thread; if several are posted before the
     * main thread dispatches, observers may only see the last one.
     */
    private val state = MutableLiveData<Update>()

    /**
     * The reason is reset to NOT_FINISHED as well, so a new chat does not keep an earlier finish
     * reason.
     */
    fun reset() {
        chatDatastore.saveState(INITIAL)
        chatDatastore.saveReason(NOT_FINISHED)
        state.postValue(Update.InitialState)
    }

    fun requireEmail() {
        chatDatastore.saveState(MISSING_EMAIL)
        state.postValue(Update.MissingEmailState)
    }

    fun awaitAgent() {
        chatDatastore.saveState(AWAITING_AGENT)
        state.postValue(Update.AwaitingAgentState)
    }

    fun idle() {
        chatDatastore.saveState(IDLE)
        state.postValue(Update.IdleState)
    }

    fun create() {
        chatDatastore.saveState(CREATED)
        state.postValue(Update.CreatedState)
    }

    fun startWithAgent(agent: UserApi) {
        chatDatastore.saveState(STARTED)
        state.postValue(Update.Started(agent))
    }

    /**
     * The only transition that stores a caller-supplied reason; the same reason travels in the
     * Finished update.
     */
    fun finish(reason: ChatStateReason) {
        chatDatastore.saveState(FINISHED)
        chatDatastore.saveReason(reason)
        state.postValue(Update.Finished(reason))
    }

    /**
     * Exposed as the read-only LiveData type so callers cannot post updates themselves.
     */
    fun getState(): LiveData<Update> = state

    /**
     * States posted to observers when the chat status changes
     */
    sealed class Update {
        object InitialState : Update()
        object MissingEmailState : Update()
        object CreatedState : Update()
        object AwaitingAgentState : Update()
        data class Finished(val reason: ChatStateReason) : Update()
        data class Started(val agent: UserApi) : Update()
        object IdleState : Update()
    }

    /**
     * Enum used to keep track of the Chat's state
     */
    enum class ChatStatus {
        IDLE,
        INITIAL,
        MISSING_EMAIL,
        CREATED,
        AWAITING_AGENT,
        STARTED,
        FINISHED
    }

    /**
     * Enum used to keep track of the reason behind
     * having the [ChatStatus] set to [ChatStatus.FINISHED]
     */
    enum class ChatStateReason {
        USER_END_CHAT,
        USER_END_CHAT_UNASSIGNED,
        AGENT_END_CHAT,
        STALE_UNASSIGNED,
        STALE_USER_ACTIVITY,
        NOT_FINISHED,
        NO_AGENTS_AVAILABLE,
    }

    private companion object {
        /**
         * IDLE, INITIAL, MISSING_EMAIL and FINISHED are left out, so isActive is false for them.
         */
        private val activeStatuses = arrayOf(CREATED, STARTED, AWAITING_AGENT)
    }

    fun isStarted(): Boolean = chatDatastore.loadState() == STARTED

    /**
     * For example, after awaitAgent the stored status is AWAITING_AGENT and this returns true,
     * while isStarted returns false.
     */
    fun isActive(): Boolean = activeStatuses.contains(chatDatastore.loadState())
}
