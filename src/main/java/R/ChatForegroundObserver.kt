/*
 * Keeps one foreground flag for whatever lifecycles it is registered on: onResume sets it, onPause
 * clears it, and it reads false until the first resume arrives.
 */
package R

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import timber.log.Timber

// Tracks whether the chat screen is currently resumed.
class ChatForegroundObserver : DefaultLifecycleObserver {

    private var inForeground = false

    /**
     * Until this is called, nothing ever sets the flag, so isInForeground returns false.
     */
    fun register(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycle.addObserver(this)
    }

    fun isInForeground() = inForeground

    override fun onPause(owner: LifecycleOwner) {
        inForeground = false
        Timber.i("ChatActivity in background")
    }

    override fun onResume(owner: LifecycleOwner) {
        inForeground = true
        Timber.i("ChatActivity in foreground")
    }
}
