/*
 * Collects thin helpers that each make one platform or Material Components call: constructors for
 * a class loader, a priority queue and a resources loader, a read of a text field's autofill id,
 * setters for focus, autofill, shadow-color, state-description and handwriting properties on
 * widgets, and four empty methods. Each nullable receiver is asserted with !!, so passing null
 * throws NullPointerException instead of being skipped. No state is shared, and the calls need no
 * set order.
 */
package com.google.firebase

import android.content.res.loader.ResourcesLoader
import android.view.ViewStructure
import android.view.autofill.AutofillId
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.button.MaterialButton
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.search.SearchBar
import com.google.android.material.textfield.TextInputLayout
import dalvik.system.DelegateLastClassLoader
import java.util.Comparator
import java.util.PriorityQueue

object TimestampExternalSyntheticApiModelOutline0 {
    fun newDelegateLastClassLoader(dexPath: String?, parent: ClassLoader?): DelegateLastClassLoader {
        // The dex path must be non-null, while the parent loader may be null and is forwarded
        // unchanged.
        return DelegateLastClassLoader(dexPath!!, parent)
    }

    fun autofillIdOf(layout: TextInputLayout?): AutofillId? {
        return layout!!.autofillId
    }

    fun newPriorityQueue(comparator: Comparator<Any?>?): PriorityQueue<Any?> {
        // A null comparator is allowed; the queue then orders elements by their natural ordering,
        // so the elements must be Comparable.
        return PriorityQueue<Any?>(comparator)
    }

    fun noopA() {
        /* noop */
    }

    fun noopB() {
        /* noop */
    }

    fun noopC() {
        /* noop */
    }

    fun noopD() {
        /* noop */
    }

    fun newResourcesLoader(): ResourcesLoader {
        return ResourcesLoader()
    }

    fun setAppBarKeyboardCluster(
        `object`: AppBarLayout?,
        compat: Boolean
    ) {
        // When compat is true, the app bar becomes a keyboard navigation cluster; false clears
        // that flag.
        `object`!!.isKeyboardNavigationCluster = compat
    }

    fun setNavItemDefaultFocusHighlight(
        `object`: NavigationBarItemView?,
        compat: Boolean
    ) {
        `object`!!.defaultFocusHighlightEnabled = compat
    }

    fun setInputLayoutImportantForAutofill(
        `object`: TextInputLayout?,
        mode: Int
    ) {
        // The mode is not checked here; the view reads it as one of its importantForAutofill
        // constants.
        `object`!!.importantForAutofill = mode
    }

    fun provideInputLayoutAutofillStructure(
        `object`: TextInputLayout?,
        structure: ViewStructure?,
        flags: Int
    ) {
        // Both the layout and the structure must be non-null, and the flags are forwarded
        // unchanged.
        `object`!!.onProvideAutofillStructure(structure!!, flags)
    }

    fun provideInputLayoutVirtualStructure(
        `object`: TextInputLayout?,
        structure: ViewStructure?,
        flags: Int
    ) {
        // This uses the same null checks as the autofill structure call, but fills the layout's
        // virtual structure instead.
        `object`!!.onProvideAutofillVirtualStructure(structure!!, flags)
    }

    fun setBottomBarAmbientShadowColor(
        `object`: BottomAppBar?,
        color: Int
    ) {
        // The color is a packed ARGB int applied to the outline's ambient shadow.
        `object`!!.outlineAmbientShadowColor = color
    }

    fun setBottomBarSpotShadowColor(
        `object`: BottomAppBar?,
        color: Int
    ) {
        // The color is a packed ARGB int applied to the outline's spot shadow.
        `object`!!.outlineSpotShadowColor = color
    }

    fun setButtonStateDescription(
        `object`: MaterialButton?,
        stateDescription: CharSequence?
    ) {
        // The description may be null and is forwarded unchanged.
        `object`!!.stateDescription = stateDescription
    }

    fun setSearchBarHandwritingCallback(
        `object`: SearchBar?,
        callback: Runnable?
    ) {
        // The callback may be null and is stored as it is.
        `object`!!.handwritingDelegatorCallback = callback
    }

    fun setSearchBarHandwritingOffsets(
        `object`: SearchBar?,
        handwritingBoundsOffsetLeft: Float,
        handwritingBoundsOffsetTop: Float,
        handwritingBoundsOffsetRight: Float,
        handwritingBoundsOffsetBottom: Float
    ) {
        // The offsets are passed in left, top, right, bottom order, which matches the parameter
        // names.
        `object`!!.setHandwritingBoundsOffsets(
            handwritingBoundsOffsetLeft,
            handwritingBoundsOffsetTop,
            handwritingBoundsOffsetRight,
            handwritingBoundsOffsetBottom
        )
    }
}
