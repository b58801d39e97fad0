/*
 * Turns conversation-list actions into background jobs that post ViewState results. reduce maps
 * three actions to jobs that each post an interim state, await a fetch or an email submission,
 * then post the returned state. Any Exception inside a job goes to that job's failure callback,
 * which posts an error state. Other throwables reach ErrorHandler.
 */
package conversations

import app.common.Action
import app.common.BaseReducer
import app.common.ViewState
import app.conversation.ConversationFetcher
import app.home.mvi.LoginAction
import app.home.mvi.MessagesAction
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import reply.SubmitEmailUseCase
import timber.log.Timber

internal class ConversationsViewModel(
    private val conversationFetcher: ConversationFetcher,
    private val setEmailForConversationsUseCase: SubmitEmailUseCase,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseReducer() {

    /**
     * Registered under CoroutineExceptionHandler's Key, which is where coroutines look up an
     * uncaught-exception handler in their context.
     */
    private val exceptionHandler = ErrorHandler(CoroutineExceptionHandler, this)

    /**
     * Jobs live in GlobalScope, so nothing here cancels them; each job carries the exception
     * handler.
     */
    private val scope = GlobalScope + exceptionHandler

    override fun reduce(action: Action, previousState: ViewState) {
        // Any other action is ignored, and previousState is not read.
        when (action) {
            is MessagesAction.ShowMessages -> {
                loadPreviousMessages()
            }
            is MessagesAction.ShowPage -> loadPreviousMessagesPage(page = action.page)
            is LoginAction.Login -> setEmail(action.email)
        }
    }

    /**
     * Posts Empty before fetching the first page, then posts the state the fetcher returns; a
     * failure posts Error.
     */
    private fun loadPreviousMessages() {
        launch(
            uiBlock = {
                postState(ViewState.Empty)
                val communicationState = conversationFetcher.fetchConversations()
                postState(communicationState)
            },
            ioBlock = { emitLoadFailure(it) }
        )
    }

    /**
     * Posts Ready instead of Empty and reports failure as UnhandledError, which keeps a page
     * failure distinct from a first-load failure.
     */
    private fun loadPreviousMessagesPage(page: Int) {
        launch(
            uiBlock = {
                postState(ViewState.Ready)
                val communicationState = conversationFetcher.fetchConversations(page = page)
                postState(communicationState)
            },
            ioBlock = { emitPageFailure(it) }
        )
    }

    /**
     * Same shape as the first load: Empty, then the submission result, or Error on failure.
     */
    private fun setEmail(email: String) {
        launch(
            uiBlock = {
                postState(ViewState.Empty)
                val communicationState = setEmailForConversationsUseCase.submitEmail(email)
                postState(communicationState)
            },
            ioBlock = { emitEmailFailure(it) }
        )
    }

    private fun emitEmailFailure(error: Exception) {
        postState(ViewState.Error(error))
    }

    private fun emitPageFailure(error: Exception) {
        postState(ViewState.UnhandledError(error))
    }

    private fun emitLoadFailure(error: Exception) {
        postState(ViewState.Error(error))
    }

    private fun launch(
        uiBlock: suspend () -> Unit,
        ioBlock: (Exception) -> Unit
    ) {
        // Both the work and the failure callback run on ioContext, so postState is called from
        // that context.
        scope.launch(ioContext) {
            try {
                uiBlock()
            } catch (e: Exception) {
                ioBlock(e)
            }
        }
    }

    internal class ErrorHandler(
        key: CoroutineContext.Key<*>,
        private val viewModel: ConversationsViewModel
    ) :
        AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

        /**
         * Last resort for throwables the job did not catch: logs them, then posts Error.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Timber.e(exception, "CoRoutineExceptionHandler Caught $exception")
            viewModel.postState(ViewState.Error(exception))
        }
    }
}
