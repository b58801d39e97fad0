package com.melvinia.beacon.internal.presentation.ui.message

import app.strings.BeaconActivity

/**
 * Stand-in for the contact form screen (issue 13): referenced by the back navigation policy.
 */
class SendMessageActivity : BeaconActivity() {
    override fun initView() = Unit
}
