/*
 * Builds the settings screen as a list of JSONObject rows, each holding an id, a label and an icon
 * code, and sends a tap on a row to the action for that id. The caller's KEY_IS_LOGED_IN extra
 * decides whether the account rows appear. The wipe, help and about rows are added whenever the
 * intent has extras. The activity reports back through its result code: RESULT_CANCELED by
 * default, then RESULT_LOGOUT, RESULT_RESYNC, or RESULT_OK after a wipe. A RESULT_RESYNC from a
 * child opened with REQUEST_CHANGE_PREFERENCE is passed up the same way.
 */
package com.bridenor.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bridenor.android.R;
import com.bridenor.android.dao.User;
import com.bridenor.android.http.HttpPostRequest;
import com.bridenor.android.storage.DatabaseUtil;
import com.bridenor.android.storage.SharedPreferenceUtil;
import com.parse.ParsePush;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends BridenorBaseActivity implements OnItemClickListener {

	/**
	 * Row ids. ListAdapter.getItemId returns them and onItemClick switches on them, so each must
	 * be unique among the rows. The order rows appear in comes only from the put calls in
	 * onCreate.
	 */
	private static final int MENU_PREFERENCES = 0;
	private static final int MENU_LOGOUT = 1;
	private static final int MENU_WIPE_ALL = 2;
	private static final int MENU_ABOUT = 4;
	private static final int MENU_COMPANY = 3;
	private static final int MENU_RESYNC = 5;
	private static final int MENU_MANAGE_MY_PLAN = 6;
	private static final int MENU_NOTIFICATION_CENTER = 7;
	private static final int MENU_HELP = 8;
    private static final int MENU_MANAGE_BACKEND = 9;
    private static final int MENU_PAYMENT_SETUP = 11;
	/**
	 * Boolean extra read in onCreate. When it is absent it counts as false, and only the wipe,
	 * help and about rows are listed.
	 */
	static final String KEY_IS_LOGED_IN = "is_loged_in";
	/**
	 * Result codes returned to the caller. RESULT_RESYNC is also the code onActivityResult looks
	 * for from the children it passes results up from.
	 */
	public static final int RESULT_LOGOUT = 10;
	public static final int RESULT_RESYNC = 11;
    /**
     * One request code shared by the preferences, manage-plan and payment-setup screens, so
     * onActivityResult treats all three alike.
     */
    private static final int REQUEST_CHANGE_PREFERENCE = 10;
	/**
	 * Icon codes stored under "mr" in each row object.
	 */
	private static final int ICON_MORE = 1;
	private static final int ICON_NEXT = 2;
	private static final int ICON_NOTHING = 3;

	/**
	 * Picks the dev preference URL resource when HttpPostRequest.url contains "dev/", and the
	 * regular one otherwise, including when url is null. It then appends the user's DB version and
	 * session id: DB version 3 and sid abc add ?DB_ID=3&SID=abc. The title extra holds a string
	 * resource id, not text.
	 */
	static Intent getPreferenceIntent(Context context) {
		String preferenceUrl = HttpPostRequest.url != null && HttpPostRequest.url.contains(
				"dev/") ? context.getString(R.string.dev_url_product_preference) : context
				.getString(R.string.url_product_preference);
		Intent intent = new Intent(context, WebviewActivity.class);
		intent.putExtra("title", R.string.setting_product_preference);
		User user = User.getInstance();
		preferenceUrl += "?DB_ID=" + user.getDbVer() + "&SID=" + user.getSid();
		intent.putExtra("url", preferenceUrl);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBackButton(true);
		setTitle(R.string.title_settings);

		ListView listView = (ListView) setActivityLayout(R.layout.activity_settings)
				.findViewById(R.id.listView);

		Bundle extras = getIntent().getExtras();
		// With no extras the list never gets an adapter, so no rows show, and the default result
		// below is not set.
		if (extras == null) return;

		JSONArray items = new JSONArray();
		boolean isLogedIn = extras.getBoolean(KEY_IS_LOGED_IN, false);
		try {
			// Logged-in rows come first, in this fixed order, ahead of the three rows every user
			// gets.
			if (isLogedIn) {
				items.put(
						new JSONObject().put("id", MENU_PREFERENCES).put("nm", getString(R.string.setting_product_preference))
								.put("mr", ICON_NEXT));
                items.put(
                        new JSONObject().put("id", MENU_MANAGE_BACKEND).put("nm", getString(R.string.manage_backend))
                                .put("mr", ICON_NEXT));
				items.put(
						new JSONObject().put("id", MENU_COMPANY).put("nm", getString(R.string.company)).put("mr",
								ICON_NEXT));
                items.put(
                        new JSONObject().put("id", MENU_MANAGE_MY_PLAN).put("nm", getString(R.string.manage_my_plan))
                                .put("mr", ICON_NEXT));
				items.put(
						new JSONObject().put("id", MENU_RESYNC).put("nm", getString(R.string.setting_resync_title))
								.put("mr", ICON_NOTHING));
				items.put(
						new JSONObject().put("id", MENU_LOGOUT).put("nm", getString(R.string.setting_logout_title))
								.put("mr", ICON_NOTHING));
                items.put(
                        new JSONObject().put("id", MENU_NOTIFICATION_CENTER).put("nm", getString(R.string.notification_center))
                                .put("mr", ICON_NEXT));
                items.put(
                        new JSONObject().put("id", MENU_PAYMENT_SETUP).put("nm", getString(R.string.payment_gateway_setup))
                                .put("mr", ICON_NEXT));
			}

			items.put(
					new JSONObject().put("id", MENU_WIPE_ALL).put("nm", getString(R.string.wipe_all_title)).put(
							"mr", ICON_MORE));
			items.put(
					new JSONObject().put("id", MENU_HELP).put("nm", getString(R.string.setting_help_title)).put("mr",
							ICON_NEXT));
			items.put(
					new JSONObject().put("id", MENU_ABOUT).put("nm", getString(R.string.setting_about_title)).put("mr",
							ICON_NEXT));
		} catch (JSONException e) {
			// Any row object added before the exception stays in the array and is still shown.
			e.printStackTrace();
		}

		ListAdapter listAdapter = new ListAdapter(this);
		listAdapter.setList(items);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		// Default result, so backing out without choosing an action tells the caller nothing
		// changed.
		setResult(RESULT_CANCELED);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// id is the row's own "id" field returned by getItemId, not its position, so the row order
		// in onCreate can change without touching this switch.
		switch ((int) id) {

			case MENU_PREFERENCES:
				startActivityForResult(getPreferenceIntent(this), REQUEST_CHANGE_PREFERENCE);
				break;
			case MENU_LOGOUT:
				// The unsubscribe runs in the background, and the activity finishes without
				// waiting for it. The logout itself is left to the caller through RESULT_LOGOUT.
				ParsePush.unsubscribeInBackground(getString(R.string.push_subscribe_channel));
				setResult(RESULT_LOGOUT);
				finish();
				break;
			case MENU_WIPE_ALL:
				doClearLocalData();
				break;
			case MENU_ABOUT:
				startActivity(new Intent(this, AboutActivity.class));
				break;
			case MENU_COMPANY:
				startActivity(new Intent(this, CompanyListActivity.class));
				break;
			case MENU_RESYNC:
				// The stored data version is reset before finishing, so the caller receives
				// RESULT_RESYNC with the version already cleared.
				User.getInstance().resetDataVersion();
				setResult(RESULT_RESYNC);
				finish();
				break;
			case MENU_MANAGE_MY_PLAN:
				Intent intent = new Intent(this, UpgradeActivity.class);
				intent.putExtra("upgrade", true);
				startActivityForResult(intent, REQUEST_CHANGE_PREFERENCE);
				break;
			case MENU_NOTIFICATION_CENTER:
				startActivity(new Intent(this, NotificationActivity.class));
				break;
			case MENU_HELP:
				startActivity(WebviewActivity.getHelpIntent(this));
				break;
            case MENU_MANAGE_BACKEND:
                startActivity(new Intent(this, GenericTableManageActivity.class));
                break;
            case MENU_PAYMENT_SETUP:
                startActivityForResult(WebviewActivity.getPaymentGatewaySetupIntent(this, "settings"), REQUEST_CHANGE_PREFERENCE);
                break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu id 0 is matched in onOptionsItemSelected. It is a menu item id, separate from the
		// row id MENU_PREFERENCES that has the same value.
		menu.add(0, 0, 0, getString(R.string.action_bar_help)).setIcon(R.drawable.menu_help_selector)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 0) {
			startActivity(WebviewActivity.getHelpIntent(this));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Adapter over the JSONArray of row objects. list starts null, so setList must run before the
	 * list view calls getCount.
	 */
	private class ListAdapter extends BaseAdapter {

		private JSONArray list;
		private LayoutInflater inflater;
		private CharSequence loggedInAs;

		public ListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			String account = SharedPreferenceUtil.getString("key_account", "");
			String userName = SharedPreferenceUtil.getString("key_username", "");
			// The logout-row subtitle is built once here. A stored user name user and account acct
			// give the text "user (acct)" inside the formatted string, and missing values become
			// empty strings.
			loggedInAs = getString(R.string.setting_logged_in_my_customers, userName + " (" + account + ")");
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
				return list.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			try {
				// Returns the row's "id" field so clicks dispatch by menu constant. The position
				// is returned only when the row cannot be read.
				return ((JSONObject) list.getJSONObject(position)).getLong("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject item = null;
			ViewHolder cell = new ViewHolder();

			try {
				item = (JSONObject) list.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Inflates only when no recycled view is passed in. A recycled view carries its
			// ViewHolder in the tag, so the two TextViews are looked up once per view.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.cell_settings, null);
				cell.item1 = convertView.findViewById(R.id.text1);
				cell.item2 = convertView.findViewById(R.id.colorText1);
				convertView.setTag(cell);
			} else {
				cell = (ViewHolder) convertView.getTag();
			}
			cell.item1.setText(item.optString("nm"));
			int optionId = item.optInt("id");
			// Only the logout, preferences, company and manage-backend rows show a second line.
			// Every other row sets it to GONE, which also hides a subtitle left over from a
			// recycled view.
			if (optionId == MENU_LOGOUT) {
				cell.item2.setVisibility(View.VISIBLE);
				cell.item2.setText(loggedInAs);
			} else if (optionId == MENU_PREFERENCES) {
				cell.item2.setVisibility(View.VISIBLE);
				cell.item2.setText(R.string.setting_custom_fields);
			} else if (optionId == MENU_COMPANY) {
				cell.item2.setVisibility(View.VISIBLE);
				cell.item2.setText(R.string.setting_company_assets);
			} else if (optionId == MENU_MANAGE_BACKEND) {
                cell.item2.setVisibility(View.VISIBLE);
                cell.item2.setText(R.string.setting_manage_generic_tables);
            } else {
				cell.item2.setVisibility(View.GONE);
			}

			return convertView;
		}

		private class ViewHolder {
			TextView item1;
			TextView item2;
		}
	}

	/**
	 * Nothing is cleared unless the positive button is pressed, and the dialog can be cancelled.
	 */
	public void doClearLocalData() {
		showAlert(new AlertModel().setTitle(getString(R.string.wipe_all_dialog_title)).setMessage(
				getString(R.string.wipe_all_message)).setPositiveLabel(getString(R.string.yes)).setAction(
				() -> {
					// Unsubscribes from push, clears preferences, then the database, then the user
					// session. It then resets HttpPostRequest.url to the base URL resource with the
					// https string removed, and reports RESULT_OK.
					ParsePush.unsubscribeInBackground(getString(R.string.push_subscribe_channel));
					SharedPreferenceUtil.clear();
					DatabaseUtil.deleteDB();
					User.getInstance().logout();
					HttpPostRequest.url = getString(R.string.url_base).replaceAll(
							getString(R.string.https), "");
					setResult(RESULT_OK);
					finish();
				}).setCancelable(true));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a resync from a child opened with REQUEST_CHANGE_PREFERENCE closes this screen.
		// Other results leave it open.
		if (requestCode == REQUEST_CHANGE_PREFERENCE && resultCode == RESULT_RESYNC) {
			setResult(RESULT_RESYNC);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Sets the window's soft keyboard state to hidden while the activity is torn down.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		super.onDestroy();
	}

	@Override
	public boolean onBackButtonClick() {
		return true;
	}
}
