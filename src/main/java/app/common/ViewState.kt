/*
 * Defines the states a view can show: four stateless singletons and an Error wrapper around a
 * throwable.
 */
package app.common

import com.melvinia.beacon.SDKInitException
import timber.log.Timber

/**
 * ViewState represents the different visual appearances
 */
interface ViewState {

    object Idle : ViewState

    object Loading : ViewState

    object Empty : ViewState

    object Ready : ViewState

    /**
     * Logging runs in init, so each Error or UnhandledError logs once when constructed, even if it
     * is never dispatched.
     */
    open class Error(val exception: Throwable) : ViewState {
        init {
            Timber.e(exception)
        }

        fun isSdkInitError(): Boolean = exception is SDKInitException
    }

    class UnhandledError(error: Throwable) : Error(error)
}
