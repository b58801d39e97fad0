/*
 * Groups one-line adapters over platform APIs: three casts of an untyped value to a listener or
 * callback type, a builder for precomputed-text parameters, a class lookup, and two calls
 * forwarded into a GNSS measurements callback. No state is kept, so the methods can be called in
 * any order.
 */
package androidx.core.util

import android.graphics.ImageDecoder
import android.location.GnssMeasurementsEvent
import android.os.OutcomeReceiver
import android.text.PrecomputedText
import android.text.TextPaint

object HalfKtExternalSyntheticApiModelOutline0 {
    /**
     * A null value throws because the return type is non-null, and a value of any other type
     * throws ClassCastException.
     */
    fun asHeaderDecodedListener(value: Any?): ImageDecoder.OnHeaderDecodedListener {
        return value as ImageDecoder.OnHeaderDecodedListener
    }
    fun asGnssMeasurementsCallback(value: Any?): GnssMeasurementsEvent.Callback {
        return value as GnssMeasurementsEvent.Callback
    }
    /**
     * Type arguments are erased, so the cast checks only the raw interface and the star
     * projections leave them unknown.
     */
    fun asOutcomeReceiver(value: Any?): OutcomeReceiver<*, *> {
        return value as OutcomeReceiver<*, *>
    }
    fun newPrecomputedTextParamsBuilder(paint: TextPaint?): PrecomputedText.Params.Builder {
        // A null paint throws NullPointerException before any builder is created.
        return PrecomputedText.Params.Builder(paint!!)
    }
    fun gnssMeasurementsCallbackClass(): Class<*> {
        return GnssMeasurementsEvent.Callback::class.java
    }
    fun notifyGnssStatusChanged(`obj`: GnssMeasurementsEvent.Callback, status: Int) {
        // @param obj the GnssMeasurementsEvent.Callback object to call on
        `obj`.onStatusChanged(status)
    }
    fun notifyGnssMeasurementsReceived(
        `obj`: GnssMeasurementsEvent.Callback,
        event: GnssMeasurementsEvent?
    ) {
        // The event may be null and is handed to the callback unchanged.
        `obj`.onGnssMeasurementsReceived(event)
    }
}
