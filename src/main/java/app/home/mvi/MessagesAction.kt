/*
 * Message actions: show a numbered page, or show messages with no payload.
 */
package app.home.mvi

import app.common.Action

sealed class MessagesAction : Action {

    class ShowPage(val page : Int) : MessagesAction()
    data object ShowMessages : MessagesAction()
}
