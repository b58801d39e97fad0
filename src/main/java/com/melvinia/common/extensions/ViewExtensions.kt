/*
 * Gives any View a LayoutInflater built from that view's own context.
 */
package com.melvinia.common.extensions

import android.view.LayoutInflater
import android.view.View

val View.layoutInflater: LayoutInflater
    get() = LayoutInflater.from(context)
