/*
 * Wraps a LiveData in a MediatorLiveData that forwards the first value unconditionally and
 * afterwards only values that differ from the last forwarded one.
 */
package com.melvinia.beacon.internal.data.extensions

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import timber.log.Timber

internal fun <T> LiveData<T>.getDistinct(): LiveData<T> {
    val distinctLiveData = MediatorLiveData<T>()
    distinctLiveData.addSource(this, object : Observer<T?> {
        private var initialized = false
        override fun onChanged(obj: T?) {
            if (!initialized) {
                initialized = true
                // The first emission always passes through
            } else {
                // The comparison uses equals, so an equal but separate instance is dropped too;
                // for emissions A, A, B only A and B reach observers.
                if (obj == null && lastObj == null || obj == lastObj) {
                    Timber.d("emission ignored as it's either null or equal to last obj")
                    return
                }
            }
            lastObj = obj
            // postValue accepts calls from any thread, but several posts before the main thread
            // runs can collapse into the last one.
            distinctLiveData.postValue(obj)
        }

        private var lastObj: T? = null
    })
    return distinctLiveData
}
