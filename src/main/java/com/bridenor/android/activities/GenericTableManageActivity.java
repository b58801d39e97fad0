/*
 * Lists ten lookup tables by their localized names and, when one is tapped, opens
 * GenericTableListActivity for it. The tap's list position is turned into a short table code, and
 * the code and the visible label are passed on together. The MENU_ constants and the order of the
 * genericTables array must agree, because the position is the only link between a row and its
 * code.
 */
package com.bridenor.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bridenor.android.R;

public class GenericTableManageActivity extends BridenorBaseActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Each constant is a row index in genericTables, not a menu id. They are declared out of
	 * order, but their values match the array order exactly, for example MENU_DISCOUNT 8 is the
	 * ninth label, invoice_disc.
	 */
	private static final int MENU_PRICE_LEVEL = 1;
	private static final int MENU_TERMS = 0;
	private static final int MENU_CATEGORY = 2;
	private static final int MENU_PAYMENT_STATUS = 3;
	private static final int MENU_DISCOUNT = 8;
	private static final int MENU_INVOICE_STATUS = 4;
	private static final int MENU_PAYMENT_METHODS = 7;
	private static final int MENU_REFERRED = 6;
	private static final int MENU_CUSTOMER_STATUS = 5;
	private static final int MENU_TAX = 9;
	/**
	 * Built once in onCreate and read again in onItemClick, so the label passed to the list screen
	 * is the same string the user tapped.
	 */
	private String genericTables[];

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBackButton(true);
		setTitle(R.string.title_manage_tables);
		View rootView = setActivityLayout(R.layout.get_list);
		ListView list = rootView.findViewById(R.id.list_view);

		// The order here defines the positions that onItemClick switches on. Inserting or
		// reordering a label means renumbering the MENU_ constants, or taps will open the wrong
		// table.
		genericTables = new String[] { getString(R.string.menu_terms),
				getString(R.string.menu_price_level),
				getString(R.string.menu_cat), getString(R.string.menu_pay_st),
				getString(R.string.menu_inv_st),
				getString(R.string.menu_cus_st),
				getString(R.string.menu_ref_source),
				getString(R.string.menu_payment_methods),
				getString(R.string.invoice_disc),
				getString(R.string.menu_taxes), };
		list.setAdapter(new ArrayAdapter<String>(this,
				R.layout.list_row_custom, genericTables));
		list.setOnItemClickListener(this);
	}

	public boolean onBackButtonClick() {
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Each case sends a table code plus the tapped label as the title. A position with no
		// case, which cannot occur with these ten rows, would start nothing.
		switch (position) {
		case MENU_PRICE_LEVEL:
			startActivity(GenericTableListActivity.getIntent(this,
					"PRILE", genericTables[position]));
			break;
		case MENU_TERMS:
			startActivity(GenericTableListActivity.getIntent(this,
					"TERMS", genericTables[position]));
			break;
		case MENU_CATEGORY:
			startActivity(GenericTableListActivity.getIntent(this,
					"CAT", genericTables[position]));
			break;
		case MENU_PAYMENT_STATUS:
			startActivity(GenericTableListActivity.getIntent(this,
					"PAYMS", genericTables[position]));
			break;
		case MENU_PAYMENT_METHODS:
			startActivity(GenericTableListActivity.getIntent(this,
					"PAYM", genericTables[position]));
			break;
		case MENU_INVOICE_STATUS:
			startActivity(GenericTableListActivity.getIntent(this,
					"INVHS", genericTables[position]));
			break;
		case MENU_CUSTOMER_STATUS:
			startActivity(GenericTableListActivity.getIntent(this,
					"CUSTS", genericTables[position]));
			break;
		case MENU_REFERRED:
			startActivity(GenericTableListActivity.getIntent(this,
					"CUREF",
					genericTables[position]));
			break;
		case MENU_DISCOUNT:
			startActivity(GenericTableListActivity.getIntent(this,
					"DISC", genericTables[position]));
			break;
		case MENU_TAX:
			startActivity(GenericTableListActivity.getIntent(this,
					"TAX", genericTables[position]));
			break;
		}
	}
}
