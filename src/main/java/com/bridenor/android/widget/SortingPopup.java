/*
 * Shows a dropdown PopupWindow listing strings, with a marker visible on one row. The constructors
 * store the list and call init, which inflates the layout and sizes the popup. The adapter is
 * created lazily on the first show and bound to the list view. SORTING_POSITION is shared state:
 * each show method writes it, and the adapter's getView reads it to decide which row shows the
 * marker.
 */
package com.bridenor.android.widget;

import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bridenor.android.R;

import java.util.ArrayList;
import java.util.Arrays;

public class SortingPopup {
	private LayoutInflater inflater;
	private Context context;
	private ListView categoryPopupList;

	/**
	 * Index of the marked row, 0 until a show method sets it; showPopup(View) reuses the last
	 * value.
	 */
	private int SORTING_POSITION;

	/**
	 * Stays null when the array constructor is given null, unless setList runs before the first
	 * show.
	 */
	private ArrayList<String> list;
	private PopupWindow popupWindow;
	private ItemAdapter adapter;

	public SortingPopup(Context context, ArrayList<String> list) {
		this.context = context;
		this.list = list;
		init();
	}

	public SortingPopup(Context context, String[] list) {
		this.context = context;
		if(list != null){
			// Copies into an ArrayList so later changes never touch the caller's array.
			this.list = new ArrayList<String>(Arrays.asList(list));
		}
		init();
	}
	
	

	public void setList(String[] list) {
		this.list = new ArrayList<String>(Arrays.asList(list));
		if (adapter != null) {
			// The adapter keeps its own reference, so it must be repointed; before the first show
			// the adapter is null and picks up this.list when created.
			adapter.list = this.list;
			adapter.notifyDataSetChanged();
		}
	}
	
	public void setList(ArrayList<String> list) {
		// Stored without copying, so the caller's later edits appear after the next
		// notifyDataSetChanged.
		this.list =list;
		if (adapter != null) {
			adapter.list = this.list;
			adapter.notifyDataSetChanged();
		}
	}

	private void init() {
		inflater = LayoutInflater.from(context);
		View menuView = inflater.inflate(R.layout.sorting_popup_layout, null);
		popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.ic_ic_menu_sorting));
		categoryPopupList = menuView.findViewById(R.id.categoryPopupList);
		// A transparent cache colour hint stops ListView filling its scroll cache with a solid
		// colour over the popup background.
		categoryPopupList.setCacheColorHint(0);
		// Both measure specs are 0, which is MeasureSpec.UNSPECIFIED with size 0.
		categoryPopupList.measure(0, 0);

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// Popup takes half the screen width
		popupWindow.setWidth(display.getWidth() / 2);
		// Example: a 1080 px wide display gives a 540 px popup, unless setWidth overrides it
		// later.
		popupWindow.setContentView(menuView);
	}

	public void showPopup(View view) {
		showSortingPopup(view, SORTING_POSITION);
	}
	
	public void showPopup(View view,int position) {
		showSortingPopup(view, position);
	}
	
	/**
	 * paddingLeft and paddingRight become the x and y offsets of showAsDropDown, and y gets 2
	 * more; for example (v, 10, 4, 1) marks row 1 and shows at x 10, y 6.
	 */
	public void showPopup(View view,int paddingLeft,int paddingRight,int position) {
		SORTING_POSITION = position;
		if(adapter==null){
			adapter = new ItemAdapter(list);
			categoryPopupList.setAdapter(adapter);
		}
		
		 if (categoryPopupList != null) {
			 categoryPopupList.setSelection(position);
		 }
		// Rows already bound are redrawn, so the marker moves to the new SORTING_POSITION.
		adapter.notifyDataSetChanged();
		popupWindow.showAsDropDown(view, paddingLeft, paddingRight+2);
	}
	
	public void setWidth(int width){
		this.popupWindow.setWidth(width);
	}
	
	/**
	 * Same steps as the four-argument showPopup, with fixed offsets 0 and 2.
	 */
	private void showSortingPopup(View view,int position) {
		SORTING_POSITION = position;
		if(adapter==null){
			adapter = new ItemAdapter(list);
			categoryPopupList.setAdapter(adapter);
		}
		
		 if (categoryPopupList != null) {
			 categoryPopupList.setSelection(position);
		 }
		adapter.notifyDataSetChanged();
		popupWindow.showAsDropDown(view, 0, 2);
	}

	public void hidePopup() {
		popupWindow.dismiss();
	}
	
	public PopupWindow getPopupWindow(){
		return popupWindow;
	}
	
	public ListView getSortingListview()
	{
		return categoryPopupList;
	}


	private class ItemAdapter extends BaseAdapter {
		ArrayList<String> list;

		public ItemAdapter(ArrayList<String> list) {
			this.list = list;
		}

		@Override
		public int getCount() {

			return list.size();
		}

		@Override
		public String getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {

			// The id is just the row position, so it changes whenever the list order changes.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled: a new row is inflated only when no convertView is offered, and
			// its holder is cached in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.sorting_popup_item, null);
				holder.txtCategoryName = convertView.findViewById(R.id.txtCategoryName);
				holder.viewSelected=convertView.findViewById(R.id.viewSelected);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.txtCategoryName.setText(list.get(position));
			// INVISIBLE rather than GONE keeps the marker's space, so text stays aligned across
			// rows.
			if(position==SORTING_POSITION)
				holder.viewSelected.setVisibility(View.VISIBLE);
			else
				holder.viewSelected.setVisibility(View.INVISIBLE);
			return convertView;
		}

		private class ViewHolder {
			TextView txtCategoryName;
			View viewSelected;

		}

	}

}
