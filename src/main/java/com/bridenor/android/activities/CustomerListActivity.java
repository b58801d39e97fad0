/*
 * Shows a searchable, sortable list of customers from a Loader-supplied cursor, in one of three
 * modes set by intent extras: browsing (a tap opens the detail screen), picking one customer to
 * return to the caller, or picking several with checkboxes. onCreate reads the mode flags, wires
 * the views and listeners, then calls load(false); onCreateLoader builds the query from the search
 * text, the active-only filter and the sort mode, and onLoadFinished records column indexes before
 * handing the cursor to the adapter. Balances are fetched on a network thread into
 * custBalanceTable, and a posted LiveData value makes the list rebind with them. The sort choice
 * and the active-only choice are kept in shared preferences.
 */
package com.bridenor.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.bridenor.android.R;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.dao.CustomerDAO;
import com.bridenor.android.dao.Response;
import com.bridenor.android.dao.StreetInvoiceAPI;
import com.bridenor.android.storage.SharedPreferenceUtil;
import com.bridenor.android.util.AppExecutors;
import com.bridenor.android.util.CommonUtils;
import com.bridenor.android.util.NumberUtil;
import com.woozzu.android.widget.IndexableListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerListActivity extends BridenorBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Keys for the intent extras read in onCreate; RESULT_SELECTED carries the map of selected ids
	 * back to the caller in multi-select mode.
	 */
	public static final String IS_SELECT_MODE = "is_select_mode";
	public static final String IS_NO_ADD_MODE = "is_not_add_mode";
	public static final String MULTI_SELECT_MODE = "multi_select_mode";
	public static final String ARG_SELECTED_ID = "arg_selected_id";
	public static final String RESULT_SELECTED = "result_selected_ids";
	/**
	 * Action mode started by a long click; the next ordinary item click finishes it and clears
	 * this field.
	 */
	protected ActionMode mMode;

	/**
	 * Column index of CUST_Active in the current cursor, set in onLoadFinished and read by the
	 * view binder to grey out inactive customers; being static, it is shared by every instance of
	 * this screen.
	 */
	protected static int IDX_ACTIVE;

	private static final String KEY_IS_SHOWING_ALL = "is_showing_all_customers";
	private static final String KEY_SORTING = "key_cust_sorting"; // default sorted by last name

	/**
	 * These ids serve as menu item ids, as the value saved under KEY_SORTING, and as the sort
	 * argument passed to getCustomerCursor.
	 */
	public static final int ID_SORT_FIRST_NAME = 50;
	public static final int ID_SORT_LAST_NAME = 51;
	public static final int ID_SORT_COMPANY_NAME = 52;

	/**
	 * ID_DETAIL and ID_ADD are request codes checked in onActivityResult; ID_BALANCE and
	 * ID_ALL_OR_ACTIVE are only menu item ids.
	 */
	private static final int ID_DETAIL = 101;
	private static final int ID_ADD = 1;
	private static final int ID_BALANCE = 2;
	private static final int ID_ALL_OR_ACTIVE = 3;

	private static final int LOADER_ID = 2;

	private IndexableListView listView;
	private ProgressBar progressView;
	private EditText txtSearch;

	private boolean isSelectMode, isNoAddMode, multiSelect, isShowingAllCustomer;
	private SimpleCursorAdapter adapter;
	/**
	 * Written on the network thread in showBalance and read on the main thread by the view binder;
	 * it stays null until one balance load succeeds, and balance views are only touched once it is
	 * set.
	 */
	private volatile HashMap<String, JSONObject> custBalanceTable;
	/**
	 * Maps a customer id to its display name; multi-select clicks toggle entries, and the whole
	 * map is returned on confirm.
	 */
	private HashMap<String, String> selected;
	private int currentSortMode = ID_SORT_LAST_NAME;
	/**
	 * Index of CUST_Company in the current cursor, set in onLoadFinished; used to tag address
	 * views with the company name.
	 */
	private int customerColumnIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View v = setActivityLayout(R.layout.customer_list); // set content of Activity

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			isSelectMode = bundle.getBoolean(IS_SELECT_MODE);
			isNoAddMode = bundle.getBoolean(IS_NO_ADD_MODE);
			multiSelect = bundle.getBoolean(MULTI_SELECT_MODE, false);
			if (multiSelect) {
				if (bundle.containsKey(ARG_SELECTED_ID)) {
					selected = (HashMap<String, String>) bundle.getSerializable(ARG_SELECTED_ID);
				}
			}
		}
		// Guarantees a non-null map, because the binder and the click handler use it without
		// checks.
		if (selected == null)
			selected = new HashMap<>();

		setTitle(R.string.customers);

		AppBarLayout appBarLayout = findViewById(R.id.appbar);
		appBarLayout.setTargetElevation(0f);

		showBackButton(true);

		// In multi-select mode the button confirms the selection even when adding is disabled;
		// otherwise it opens the add screen.
		if (!isNoAddMode || multiSelect) {
			final FloatingActionButton addButton = findViewById(R.id.btn_add_fab);
			addButton.show();
			if (multiSelect) {
				addButton.setImageResource(R.drawable.ic_action_navigation_check);
			} else {
				addButton.setImageResource(R.drawable.ic_action_content_add_black);
			}
			addButton.setOnClickListener(view -> {
				if (multiSelect) {
					Intent result = new Intent();
					result.putExtra(RESULT_SELECTED, selected);
					setResult(Activity.RESULT_OK, result);
					finish();
				} else {
					Intent intent = new Intent(this, CustomerAddEditActivity.class);
					intent.putExtra("_id", -1L);
					intent.putExtra("select_mode", isSelectMode);
					startActivityForResult(intent, ID_ADD);
				}
			});
		}

		// Select mode always starts with active customers only and ignores the saved preference.
		if (isSelectMode) {
			isShowingAllCustomer = false;
			if (!isNoAddMode) {
				findViewById(R.id.topDetailPane).setVisibility(View.VISIBLE);
			} else {
				final ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.setSubtitle(getString(R.string.select_customer));
				}
			}
		} else {
			isShowingAllCustomer = SharedPreferenceUtil.getBoolean(KEY_IS_SHOWING_ALL, false);
		}

		currentSortMode = SharedPreferenceUtil.getInt(KEY_SORTING, ID_SORT_LAST_NAME);

		listView = v.findViewById(R.id.list);
		listView.setFastScrollEnabled(true);
		// Fast scroll letters come from the adapter's SectionIndexer methods, backed by its
		// AlphabetIndexer.
		listView.showIndexer();

		progressView = v.findViewById(R.id.progress);
		txtSearch = v.findViewById(R.id.txt_search);
		// Each text change restarts the loader, so onCreateLoader reads the new search text.
		txtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				load(true);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		final int layoutId = R.layout.listitem_customer;
		// Starts with no cursor; the columns Name, Detail and _id are bound to the name, address
		// and checkbox views.
		adapter = new CustomerAdapter(this, layoutId, null,
				new String[] { "Name", "Detail", "_id" },
				new int[] { R.id.cust_name, R.id.cust_addr, R.id.checkBox });
		// Returning true means the view was set here; false lets SimpleCursorAdapter apply its
		// default text binding.
		adapter.setViewBinder((final View view, final Cursor cursor, final int columnIndex) -> {
			switch (view.getId()) {
			// Bound to the _id column; the box is ticked when that id is a key in selected.
			case R.id.checkBox:
				if (!multiSelect) {
					view.setVisibility(View.GONE);
				} else {
					view.setVisibility(View.VISIBLE);
					String id = cursor.getString(columnIndex);
					((AppCompatCheckBox) view).setChecked(selected.containsKey(id));
				}
				return true;
			case R.id.cust_name: {
				TextView txt = (TextView) view;
				txt.setText(cursor.getString(columnIndex));

				int idx = CustomerListActivity.IDX_ACTIVE;
				String active = cursor.getString(idx);
				if (!CommonsDAO.toBoolean(active))
					txt.setTextColor(Color.GRAY);
				else
					txt.setTextColor(Color.BLACK);

				// Balances are keyed by the string in cursor column 0, which must match the
				// cust_id values from the balance response.
				if (custBalanceTable != null) {
					JSONObject customerBalance = custBalanceTable.get(cursor.getString(0));
					// The balance views sit in the row layout two levels above the name view, or
					// one level if there is no grandparent.
					LinearLayout group = (LinearLayout) view.getParent().getParent();
					if (group == null) {
						group = (LinearLayout) view.getParent();
					}
					TextView balLabel = group.findViewById(R.id.balance);
					View label = group.findViewById(R.id.lbl_bal);
					TextView overdue = group.findViewById(R.id.redAmt);
					if (customerBalance != null) {
						String bal = customerBalance.optString("bal");
						String currencySymbol = NumberUtil.currencySymbol;
						balLabel.setText(String.format("%s %s", currencySymbol, bal));
						label.setVisibility(View.VISIBLE);
						group.findViewById(R.id.group_lbl_bal).setVisibility(View.VISIBLE);
						// A "red" entry colours the balance red and shows its value as the overdue
						// amount.
						if (customerBalance.has("red")) {
							balLabel.setTextColor(Color.RED);
							overdue.setText(customerBalance.optString("red"));
						} else {
							overdue.setText("");
							balLabel.setTextColor(Color.BLACK);
						}
					} else {
						balLabel.setText("");
						balLabel.setTextColor(Color.BLACK);
						label.setVisibility(View.GONE);
						overdue.setText("");
						group.findViewById(R.id.group_lbl_bal).setVisibility(View.GONE);
					}
				}

				// When column 1 is null or one character after trimming, column 4 is shown
				// instead; a leading ", " is dropped, so ", Acme" shows as "Acme".
				String last = cursor.getString(1);
				if (last == null || last.trim().length() == 1) {
					// Use account name instead
					String name = cursor.getString(4);
					txt.setText(name);
					return true;
				} else if (last.startsWith(", ")) {
					last = last.replaceFirst(", ", "");
					txt.setText(last);
					return true;
				}
				// Falling through to return false lets the default binding set the Name text.
				break;
			}
			case R.id.cust_addr: {
				TextView txt = (TextView) view;
				final String first = cursor.getString(1);
				// The company name kept in the tag is used by the click handlers when the
				// displayed name is blank or just ",".
				txt.setTag(cursor.getString(customerColumnIndex));	// company name, fallback for the display name
				if (first == null || first.trim().length() == 1) {
					// Use account name instead
					final String name = cursor.getString(4);
					final String addr = cursor.getString(columnIndex);
					if (addr != null) {
						// Strips the leading name from the address value, e.g. name "Acme" and
						// address "Acme 12 Main St" gives "12 Main St".
						txt.setText(addr.substring(name.length()).trim());
						return true;
					}
				}
				break;
			}
			}
			return false;
		});

		listView.setAdapter(adapter);
		// A long click opens the customer action mode; its tag map carries the id under both
		// cust_id and obj_id, plus the display name.
		listView.setOnItemLongClickListener(
				(final AdapterView<?> parent, final View itemView, final int position, final long id) -> {
					String name = ((TextView) itemView.findViewById(R.id.cust_name)).getText().toString();
					if ((name.trim().length() == 0) || name.trim().equals(",")) {
						name = String.valueOf(itemView.findViewById(R.id.cust_addr).getTag());
					}
					mMode = startSupportActionMode(new CustomerActions(CustomerListActivity.this, "CUST"));
					final HashMap<String, String> aMap = new HashMap<>(3);
					aMap.put("cust_id", String.valueOf(id));
					aMap.put("obj_id", String.valueOf(id));
					aMap.put("cust_name", name);

					if (mMode != null) {
						mMode.setTitle(name);
						mMode.setTag(aMap);
					}

					return true;
				});

		listView.setOnItemClickListener((final AdapterView<?> parent, final View itemView, final int position, final long id) -> {

			// Any open action mode is closed first, so it never stays bound to an earlier row.
			if (mMode != null) {
				mMode.finish();
				mMode = null;
			}

			if (!isSelectMode) {
				final Intent intent = new Intent(CustomerListActivity.this, CustomerDetailActivity.class);
				intent.putExtra("cust_id", id);
				startActivityForResult(intent, ID_DETAIL);
			} else {
				if (multiSelect) {
					final String aKey = String.valueOf(id);
					String aName = ((TextView) itemView.findViewById(R.id.cust_name)).getText().toString();
					if (aName.trim().length() == 0 || aName.trim().equals(",")) {
						aName = String.valueOf(itemView.findViewById(R.id.cust_addr).getTag());
					}
					// Tapping a row again removes it, so each click toggles that customer's
					// selection.
					if (selected.containsKey(aKey)) {
						selected.remove(aKey);
					} else {
						selected.put(aKey, aName);
					}
					System.out.println(selected);
					// Rebinding refreshes the checkboxes to match selected.
					adapter.notifyDataSetChanged();

				} else {
					final Intent intent = new Intent();
					// Single select returns the customer id and its detail JSON, or an empty
					// object when no detail is found, and stores the same object in
					// baseCustomerJsonObject.
					JSONObject customer = CustomerDAO.getCustomerDetail(String.valueOf(id), true);
					if (customer == null)
						customer = new JSONObject();
					baseCustomerJsonObject = customer;
					intent.putExtra("cust_id", String.valueOf(id));
					intent.putExtra("jsonCustomer", customer.toString());
					setResult(RESULT_OK, intent);
					finish();

				}
			}
		});

		load(false);
	}

	/**
	 * Shows progress, fetches all balances off the main thread, then rebinds the list on success
	 * or shows a server error.
	 */
	protected void showBalance() {
		progressView.setVisibility(View.VISIBLE);
		Snackbar.make(listView, getString(R.string.loading_balance), Snackbar.LENGTH_SHORT).show();
		final MutableLiveData<Response> sendData = new MutableLiveData<>();
		// LiveData observers run on the main thread, so the network result can update views here.
		sendData.observe(this, response -> {

			progressView.setVisibility(View.INVISIBLE);
			if (response == null || response.getCode() != 200) {
				CommonUtils.showServerError(this, response);
				return;
			} else {
				adapter.notifyDataSetChanged();
			}
		});
		AppExecutors.getInstance().networkIO().execute(() -> {

			final Response response = StreetInvoiceAPI.getCustomerBalance("0");
			if (response != null && response.getCode() == 200) {
				try {
					JSONArray customerBalances = response.getData().getJSONArray("cust_bal");
					// The table is replaced only when the response has entries; an empty or failed
					// response keeps the previous table.
					if (customerBalances != null && customerBalances.length() > 0) {
						final HashMap<String, JSONObject> table = new HashMap<>(customerBalances.length());
						for (int i = 0; i < customerBalances.length(); i++) {
							final JSONObject cust = (JSONObject) customerBalances.get(i);
							table.put(cust.getString("cust_id"), cust);
						}
						// The map is fully built before this single assignment, so the binder
						// never sees a partly filled table.
						custBalanceTable = table;
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
			// Posted whether the call succeeded or not, so the progress bar is always hidden
			// again.
			sendData.postValue(response);
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, ID_BALANCE, Menu.NONE, getString(R.string.show_balance))
				.setIcon(R.drawable.ic_menu_money_grey).setShowAsAction(isSelectMode ? Menu.NONE
						: MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		final SubMenu sort = menu.addSubMenu(Menu.NONE, Menu.NONE, Menu.NONE, R.string.sort)
				.setIcon(R.drawable.ic_content_sort);
		sort.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		sort.add(Menu.NONE, ID_SORT_LAST_NAME, Menu.NONE, getString(R.string.last_name)).setCheckable(true)
				.setChecked(currentSortMode == ID_SORT_LAST_NAME);
		sort.add(Menu.NONE, ID_SORT_FIRST_NAME, Menu.NONE, getString(R.string.first_name)).setCheckable(true)
				.setChecked(currentSortMode == ID_SORT_FIRST_NAME);
		sort.add(Menu.NONE, ID_SORT_COMPANY_NAME, Menu.NONE, getString(R.string.company)).setCheckable(true)
				.setChecked(currentSortMode == ID_SORT_COMPANY_NAME);

		// The check reflects the inverse of isShowingAllCustomer, so a ticked box means active
		// customers only.
		sort.add(Menu.NONE, ID_ALL_OR_ACTIVE, Menu.NONE, getString(R.string.active_only)).setCheckable(true)
				.setChecked(!isShowingAllCustomer);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case ID_SORT_FIRST_NAME:
		case ID_SORT_LAST_NAME:
		case ID_SORT_COMPANY_NAME:
			// set sorting mode
			currentSortMode = item.getItemId();
			SharedPreferenceUtil.putValue(KEY_SORTING, item.getItemId());
			SharedPreferenceUtil.save();
			supportInvalidateOptionsMenu();
			load(true);
			break;

		case ID_ADD:
			final Intent intent = new Intent(this, CustomerAddEditActivity.class);
			intent.putExtra("_id", -1L);
			intent.putExtra("select_mode", isSelectMode);
			startActivityForResult(intent, ID_ADD);
			break;
		case ID_ALL_OR_ACTIVE:
			// Flips the filter, saves it, and reloads; this happens in select mode too, so the
			// choice is saved there as well.
			isShowingAllCustomer = !isShowingAllCustomer;
			SharedPreferenceUtil.putValue(KEY_IS_SHOWING_ALL, isShowingAllCustomer);
			SharedPreferenceUtil.save();
			supportInvalidateOptionsMenu();
			if (isShowingAllCustomer) {
				Snackbar.make(listView, getString(R.string.menu_show_all_customers), Snackbar.LENGTH_SHORT).show();
			} else {
				Snackbar.make(listView, getString(R.string.menu_show_active_customers), Snackbar.LENGTH_SHORT).show();
			}

			load(true);
			break;
		case ID_BALANCE:
			showBalance();
			break;
		}

		// The parent handler still runs for every item, including the ones handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// RESULT_UPDATED from the add screen means a customer was created; in select mode that
		// new customer is returned straight to the caller together with its details.
		if (isSelectMode && requestCode == ID_ADD && resultCode == CustomerAddEditActivity.RESULT_UPDATED) {
			// If building the result fails, the screen stays open and no result is set.
			try {
				final Bundle bundle = intent.getExtras();
				if (bundle != null) {
					final String id = bundle.getString("cust_id");
					JSONObject jsonObject = CustomerDAO.getCustomerDetail(id, true);
					if (jsonObject == null)
						jsonObject = new JSONObject();
					jsonObject.put("CUST_Customer_ID", id);
					intent.putExtra("jsonCustomer", jsonObject.toString());
				}
				setResult(Activity.RESULT_OK, intent);
				finish();
			} catch (Exception e) {
				return;
			}
		} else if (!isSelectMode && (requestCode == ID_DETAIL || requestCode == ID_ADD)
				&& (resultCode == Activity.RESULT_OK || requestCode == ID_ADD)) {
			// In browse mode the list reloads after the detail screen returns RESULT_OK, or after
			// the add screen returns with any result.
			load(true);
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the cached balances so a later binder call finds no table.
		if (custBalanceTable != null)  {
			custBalanceTable.clear();
			custBalanceTable = null;
		}
		super.onDestroy();
	}

	@Override
	public void onDelete() {
		try {
			final Loader<Cursor> mgr = LoaderManager.getInstance(this).getLoader(LOADER_ID);
			if (mgr != null) {
				mgr.onContentChanged();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * restartLoader drops the current loader and queries again with the current search, filter and
	 * sort; initLoader reuses an existing loader and its data if there is one.
	 */
	private void load(boolean restart) {
		if (restart)
			LoaderManager.getInstance(this).restartLoader(LOADER_ID, null, this);
		else
			LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this);

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// add the search text
		final String search = txtSearch.getText().toString().trim();
		return CustomerDAO.getCustomerCursor(this, search, isShowingAllCustomer, currentSortMode);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (adapter != null) {
			adapter.changeCursor(null);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor dataCursor) {

		// The indexes must be set before changeCursor, because binding the new rows reads them.
		IDX_ACTIVE = dataCursor.getColumnIndex("CUST_Active");
		customerColumnIndex	= dataCursor.getColumnIndex("CUST_Company");
		adapter.changeCursor(dataCursor);
	}

	@Override
	public boolean onBackButtonClick() {
		return true;
	}


	/**
	 * Adds alphabetic section indexing for the list's fast scroll.
	 */
	public class CustomerAdapter extends SimpleCursorAdapter implements SectionIndexer {

		AlphabetIndexer alphaIndexer;

		CustomerAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to, 0);
			// The constructor gets no cursor, so this first indexer has no data until changeCursor
			// supplies one.
			alphaIndexer = new AlphabetIndexer(c, 1, "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			return alphaIndexer.getPositionForSection(sectionIndex);
		}

		@Override
		public int getSectionForPosition(int position) {
			return alphaIndexer.getSectionForPosition(position);
		}

		@Override
		public Object[] getSections() {
			return alphaIndexer.getSections();
		}

		@Override
		public void changeCursor(Cursor cursor) {
			// The indexer is rebuilt on column 1 for each new cursor, or on CUST_Company when
			// sorting by company, so the scroll letters follow the sort; a null cursor keeps the
			// old indexer.
			if (cursor != null) {
				int column = 1;
				if (currentSortMode == ID_SORT_COMPANY_NAME) {
					column = cursor.getColumnIndex("CUST_Company");
				} 
				alphaIndexer = new AlphabetIndexer(cursor, column, "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			}
			super.changeCursor(cursor);
		}
	}

}
