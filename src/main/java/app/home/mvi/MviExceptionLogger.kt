/*
 * Reports reducer failures from MVI coroutines by logging them through Timber at error level,
 * naming the reducer and the exception.
 */
package app.home.mvi

import com.melvinia.common.mvi.MviCoroutineExceptionHandler
import kotlin.coroutines.CoroutineContext
import timber.log.Timber

class MviExceptionLogger : MviCoroutineExceptionHandler {

    override fun handleException(
        reducer: String,
        coroutineContext: CoroutineContext,
        exception: Throwable
    ) {
        Timber.e(exception, "Reducer \"$reducer\" threw exception: $exception")
    }
}
