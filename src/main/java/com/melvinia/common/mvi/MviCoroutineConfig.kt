package com.melvinia.common.mvi

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/**
 * Where reducers run their async work and who hears about its failures.
 */
class MviCoroutineConfig(
    val exceptionHandler: MviCoroutineExceptionHandler,
    val asyncContext: CoroutineContext = Dispatchers.IO
)
