package com.melvinia.common.mvi

import kotlin.coroutines.CoroutineContext

/**
 * Receives what a reducer's background work throws, with the reducer's name.
 */
interface MviCoroutineExceptionHandler {
    fun handleException(reducer: String, coroutineContext: CoroutineContext, exception: Throwable)
}
