package com.melvinia.beacon.internal.presentation.ui.home

import android.content.Context
import android.content.Intent
import app.strings.BeaconActivity

/**
 * Stand-in for the Beacon home screen (issue 13): only what navigation and notifications
 * reference.
 */
class HomeActivity : BeaconActivity() {

    override fun initView() = Unit

    companion object {
        /**
         * The intent that opens the home screen for the user with [signature].
         */
        @JvmStatic
        fun b(context: Context, signature: String): Intent =
            Intent(context, HomeActivity::class.java).putExtra(EXTRA_SIGNATURE, signature)

        const val EXTRA_SIGNATURE = "com.melvinia.beacon.ui.EXTRA_SIGNATURE"
    }
}
