/*
 * The outcome of sending a reply: success, or failure with the thrown error.
 */
package com.melvinia.beacon.internal.presentation.ui.reply

sealed class ReplyResult {
    object Success : ReplyResult()
    data class Failure(val error: Throwable) : ReplyResult()
}
