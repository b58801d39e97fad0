/*
 * Shows one customer's jobs in a list and opens JobAddEditFragment to add or edit a job.
 * onActivityCreated sets up the action bar, the adapter, the click handlers and an empty view with
 * an add button. onResume then starts the load through a loader built from the customer id in the
 * arguments. When the last opened edit screen reports an update, the load is restarted instead of
 * reused. onLoadFinished moves the "jobs" array of a 200 response into the adapter. A long press
 * starts an action mode whose tag carries the row id.
 */
package com.bridenor.android.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bridenor.android.R;
import com.bridenor.android.activities.CustomerActions;
import com.bridenor.android.activities.BridenorBaseActivity;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.Response;
import com.bridenor.android.loaders.JobsLoader;
import com.bridenor.android.widget.PressedEffectStateListDrawable;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Response>,
		AdapterView.OnItemClickListener {

	public static final String ARG_CUSTOMER_ID = "customer_id";
	public static final String ARG_CUSTOMER_NAME = "cust_name";

	/**
	 * Menu item ids matched in onOptionsItemSelected.
	 */
	private static final int ID_REFRESH = 10;
	private static final int ID_ADD_NEW = 11;

	private static final int LOADER_ID = 1;

	private ListAdapter adapter;
	/**
	 * The add/edit screen opened last; onResume asks it whether anything changed, to decide
	 * between a cached and a fresh load.
	 */
	private JobAddEditFragment addEditFragment;
	protected ActionMode mMode;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The arguments bundle is required here and must hold ARG_CUSTOMER_NAME and
		// ARG_CUSTOMER_ID; a null bundle would throw on the next lines.
		Bundle extras = getArguments();

		ActionBar mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		mActionBar.setTitle(getString(R.string.label_jobs));
		mActionBar.setSubtitle(extras.getString(ARG_CUSTOMER_NAME));
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		setHasOptionsMenu(true);

		// The adapter is created empty and is attached to the list only in onLoadFinished, once
		// jobs arrive.
		adapter = new ListAdapter(getActivity());

		getListView().setOnItemClickListener(this);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Title and subtitle are copied from the pressed row's text views rather than from
				// the adapter data.
				String item1 = ((TextView) view.findViewById(R.id.item1)).getText().toString();
				String item2 = ((TextView) view.findViewById(R.id.item2)).getText().toString();
				mMode = ((AppCompatActivity) getActivity())
						.startSupportActionMode(new CustomerActions(
								(BridenorBaseActivity) getActivity(), "JOBS"));
				mMode.setTitle(item1);
				mMode.setSubtitle(item2);
				HashMap<String, String> tag = new HashMap<String, String>(1);
				// The id is the adapter's row id, the job's "id" field or 0 when it can't be read,
				// stored as a string under "obj_id" for the action callback.
				tag.put("obj_id", String.valueOf(id));
				mMode.setTag(tag);
				return true;
			}
		});

		// empty view with a button for adding a new job
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View emptyView = inflater.inflate(R.layout.empty_list_view, null);
		ImageView imageView = emptyView.findViewById(R.id.fab);
		PressedEffectStateListDrawable stateDrawable = new PressedEffectStateListDrawable(getResources()
				.getDrawable(R.drawable.map_add), getResources().getColor(
				R.color.body_background_color_dark));
		imageView.setImageDrawable(stateDrawable);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				newJob();
			}
		});
		// empty view is null at default
		((ViewGroup) getListView().getParent()).addView(emptyView);
		getListView().setEmptyView(emptyView);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Header rows occupy list positions, so they are subtracted to get the adapter index; with
		// one header, tapped position 3 is item 2.
		JSONObject data = (JSONObject) adapter.getItem(position
				- getListView().getHeaderViewsCount());

		addEditFragment = new JobAddEditFragment();
		// Copying the list's arguments passes the customer id and name on; "data" carries the
		// tapped job as JSON, which newJob leaves out.
		Bundle args = new Bundle(getArguments());
		args.putBoolean("from_list_screen", true);
		args.putString("data", data.toString());
		addEditFragment.setArguments(args);

		// Putting the replace on the back stack lets Back return here, which runs onResume and the
		// reload check again.
		getFragmentManager().beginTransaction()
				.replace(R.id.container, addEditFragment)
				.addToBackStack(null)
				.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (addEditFragment != null && addEditFragment.isUpdated()) {
			load(true);
		} else {
			load(false);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		MenuItemCompat.setShowAsAction(
				menu.add(Menu.NONE, ID_REFRESH, Menu.NONE, getString(R.string.action_refresh))
						.setIcon(R.drawable.refresh), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		MenuItemCompat.setShowAsAction(
				menu.add(Menu.NONE, ID_ADD_NEW, Menu.NONE, getString(R.string.action_add_new))
						.setIcon(R.drawable.new_filled), MenuItemCompat.SHOW_AS_ACTION_ALWAYS
						| MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case ID_ADD_NEW:
				newJob();
				break;
			case ID_REFRESH:
				load(true);
				break;
		}

		// The super result is returned even for the two items handled above.
		return super.onOptionsItemSelected(item);
	}

	public void newJob() {
		addEditFragment = new JobAddEditFragment();
		Bundle args = new Bundle(getArguments());
		args.putBoolean("from_list_screen", true);
		addEditFragment.setArguments(args);

		getFragmentManager().beginTransaction()
				.replace(R.id.container, addEditFragment)
				.addToBackStack(null)
				.commit();
	}

	@Override
	public Loader<Response> onCreateLoader(int id, Bundle args) {
		String customerId = getArguments().getString(ARG_CUSTOMER_ID);
		return new JobsLoader(getActivity(), customerId);
	}

	@Override
	public void onLoadFinished(Loader<Response> loader, Response data) {
		// The progress state ends on any response; for a code other than 200 the list keeps
		// whatever it showed before.
		setListShown(true);

		if (data.getCode() == 200) {
			try {
				JSONArray serverData = data.getData().optJSONArray("jobs");
				// Only a non-empty array attaches the adapter; a missing or empty array just
				// replaces the adapter's list with an empty one.
				if (serverData != null && serverData.length() > 0) {
					adapter.setList(serverData);
					setListAdapter(adapter);
				} else {
					adapter.setList(new JSONArray());
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Response> loader) {
		// Not needed.
	}

	private void load(boolean restart) {
		// The list stays hidden behind the progress indicator until onLoadFinished calls
		// setListShown(true).
		setListShown(false);

		// initLoader reuses an existing loader and redelivers its last result, while restartLoader
		// drops it and fetches again.
		if (restart) {
			getLoaderManager().restartLoader(LOADER_ID, null, this);
		} else {
			getLoaderManager().initLoader(LOADER_ID, null, this);
		}
	}

	private class ListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		/**
		 * Starts empty, so getCount is 0 until setList is called.
		 */
		private JSONArray list = new JSONArray();

		public ListAdapter(Context ctx) {
			inflater = LayoutInflater.from(ctx);
		}

		public void setList(JSONArray list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.length();
		}

		@Override
		public Object getItem(int position) {
			try {
				// Returns null when the index is out of range.
				return list.get(position);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			try {
				// optLong gives 0 when "id" is missing, and any failure to read the entry also
				// gives 0.
				return list.getJSONObject(position).optLong("id");

			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View v = convertView;
			JSONObject data = null;
			try {
				// data stays null when the entry isn't a JSON object, and the text setting below
				// is then skipped.
				data = list.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Rows are reused: a new row is inflated only when no recycled view is passed in, and
			// its holder is kept in the tag to skip repeated lookups.
			if (v == null) {
				holder = new ViewHolder();
				v = inflater.inflate(R.layout.two_line_single_choice_list_item, null);
				holder.item1 = v.findViewById(R.id.item1);
				holder.item2 = v.findViewById(R.id.item2);
				v.setTag(holder);

			} else {
				holder = (ViewHolder) v.getTag();
			}

			if (data != null) {
				try {
					String item1Text = data.optString("name");
					holder.item1.setText(item1Text);
					// A missing "active" field is read as "1"; active jobs show in black, the
					// others in gray.
					if (CommonsDAO.toBoolean(data.optString("active", "1"))) {
						holder.item1.setTextColor(Color.BLACK);
					} else {
						holder.item1.setTextColor(Color.GRAY);
					}

					// The second line joins address, city and state with ", ", skipping empty
					// parts after the first; address "12 Main", city "", state "TX" gives "12
					// Main, TX".
					StringBuilder item2Text = new StringBuilder();

					String attr = data.optString("adr");
					if (attr != null && attr.length() > 0) {
						item2Text.append(attr);
					}

					attr = data.optString("city");
					if (attr != null && attr.length() > 0) {
						item2Text.append(", ").append(attr);
					}

					attr = data.optString("state");
					if (attr != null && attr.length() > 0) {
						item2Text.append(", ").append(attr);
					}
					holder.item2.setText(item2Text.toString());
				} catch (Exception e) {
				}

			}

			return v;
		}

		private class ViewHolder {
			TextView item1;
			TextView item2;
		}
	}
}
