package app.common;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.ViewModel;
import com.melvinia.common.lifecycle.Event;

/**
 * What a Beacon screen observes: the view states and the one-time events of its reducer, and the
 * entry for its actions.
 */
public abstract class ViewModelBase extends ViewModel {

    public abstract MediatorLiveData<ViewState> getStateLiveData();

    public abstract MediatorLiveData<Event<?>> getEventLiveData();

    public abstract void dispatchAction(Action action);

    public abstract void attach(LifecycleOwner lifecycleOwner);
}
