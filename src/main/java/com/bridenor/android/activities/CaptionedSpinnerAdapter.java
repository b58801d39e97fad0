/*
 * Binds each map's "label" value to a spinner row and adds the fieldName caption to the closed
 * view only. Dropdown rows hide the caption and pad the text instead.
 */
package com.bridenor.android.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bridenor.android.R;
import java.util.HashMap;
import java.util.List;

public class CaptionedSpinnerAdapter extends SimpleAdapter {
	
	/**
	 * These are used only to build the superclass; makeView binds the row itself.
	 */
	static String[] from = new String[] { "label" };
	static int resource = R.layout.listitem_simpleitem1;
	static int [] to = new int[]{R.id.txtName};
	
	private LayoutInflater inflater;
	private String fieldName;

	Context context;
	List<HashMap<String, String>> data;
	private int padding;

	public CaptionedSpinnerAdapter(Context context,
			List<HashMap<String, String>> data, String fieldName) {
		super(context, data, resource, from, to);
		this.context = context;
		this.data = data;
		this.fieldName = fieldName;
		inflater = LayoutInflater.from(context);
		// Padding applied only to dropdown rows.
		padding = context.getResources().getDimensionPixelOffset(R.dimen.padding_vertical_default);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return makeView(position, convertView, true);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		return makeView(position, convertView, false);
	}

	/**
	 * Inflates and tags a holder only when there is no convertView to reuse. The caption is set
	 * once because it is the same for every row. Visibility and padding are reset on every call
	 * because a reused view may come from the other mode.
	 */
	private View makeView(int position, View convertView, boolean dropdown) {
		ViewHolder holder;
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(resource, null);
			holder = new ViewHolder();
			holder.view = v.findViewById(to[0]);
			holder.label = v.findViewById(R.id.lbl);
			holder.label.setText(fieldName);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		HashMap<String, String> item = data.get(position);
		holder.view.setText(item.get("label"));

		if(dropdown){
			holder.label.setVisibility(View.GONE);
			holder.view.setPadding(padding, padding, padding, padding);
			return v;
		}
		holder.label.setVisibility(View.VISIBLE);
		holder.view.setPadding(0, 0, 0, 0);
		return v;
	}

	static class ViewHolder {
		private TextView label;
		private TextView view;
	}

}
