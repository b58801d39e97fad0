/*
 * Applies paired slide animations when switching activities, and must be called right after
 * startActivity or finish to take effect.
 */
package ui

import android.app.Activity
import com.melvinia.beacon.ui.R

object ActivityTransitions {

    /**
     * The first resource animates the entering activity and the second animates the exiting one.
     */
    fun slideInFromRight(activity: Activity) {
        activity.overridePendingTransition(R.anim.hs_beacon_ask_from_right_in, R.anim.hs_beacon_ask_from_left_out)
    }

    fun slideInFromLeft(activity: Activity) {
        activity.overridePendingTransition(R.anim.hs_beacon_ask_from_left_in, R.anim.hs_beacon_ask_from_right_out)
    }
}
