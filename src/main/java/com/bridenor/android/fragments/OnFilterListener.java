/*
 * Single callback telling a listener that filtering was requested.
 */
package com.bridenor.android.fragments;

public interface OnFilterListener {

	public void onFilter();
}
