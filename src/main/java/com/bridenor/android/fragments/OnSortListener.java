/*
 * Callback handing a listener the chosen sort field and sort order.
 */
package com.bridenor.android.fragments;

import com.bridenor.android.util.Constants;

public interface OnSortListener {

	public void onSort(String fieldName, Constants.DB.SortOrder order);
}
