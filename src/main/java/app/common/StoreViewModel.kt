/*
 * Connects a Reducer to the view layer by copying every state and event the reducer publishes into
 * this ViewModel's own MediatorLiveData streams, which the view observes. Actions go to reduce
 * together with the last relayed state. As with any MediatorLiveData, sources are only observed
 * while these streams have active observers.
 */
package app.common

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import com.melvinia.common.lifecycle.Event

class StoreViewModel(private val reducer: Reducer) : ViewModelBase() {

    private val stateLiveData = MediatorLiveData<ViewState>()
    private val eventLiveData = MediatorLiveData<Event<*>>()

    init {
        // Seeded before any source is added, so the state stream holds a value from construction
        // on.
        stateLiveData.value = reducer.initialState()
        stateLiveData.addSource(reducer.subscribeToViewStates()) { relayState(it) }
        eventLiveData.addSource(reducer.subscribeToEvents().event) { relayEvent(it) }
    }

    override fun getEventLiveData(): MediatorLiveData<Event<*>> {
        return eventLiveData
    }

    override fun getStateLiveData(): MediatorLiveData<ViewState> {
        return stateLiveData
    }

    override fun dispatchAction(action: Action) {
        // The !! relies on the value seeded in init; relayState only ever writes non-null states,
        // so it stays set.
        reducer.reduce(action, stateLiveData.value!!)
    }

    override fun attach(lifecycleOwner: LifecycleOwner) {
        // the reducer follows the owner's lifecycle
        lifecycleOwner.lifecycle.addObserver(reducer)
    }

    private fun relayState(state: ViewState) {
        // SDK init errors are rethrown instead of being relayed as a state;
        // LiveData observers run on the main thread
        if (state is ViewState.Error && state.isSdkInitError()) {
            throw state.exception
        }

        stateLiveData.value = state
    }

    private fun relayEvent(event: Event<*>) {
        eventLiveData.value = event
    }
}
