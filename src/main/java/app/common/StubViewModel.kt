/*
 * A ViewModelBase without a reducer: both streams are created empty and never written, and actions
 * and lifecycle attachment are ignored, so observers receive nothing.
 */
package app.common

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import com.melvinia.common.lifecycle.Event

class StubViewModel : ViewModelBase() {

    private val stateLiveData = MediatorLiveData<ViewState>()
    private val eventLiveData = MediatorLiveData<Event<*>>()

    override fun getEventLiveData(): MediatorLiveData<Event<*>> {
        return eventLiveData
    }

    override fun getStateLiveData(): MediatorLiveData<ViewState> {
        return stateLiveData
    }

    override fun dispatchAction(action: Action) {
        // no-op
    }

    override fun attach(lifecycleOwner: LifecycleOwner) {
        // no-op
    }
}
