/*
 * Shows a dialog of ascending and descending buttons for sorting an invoice list by customer,
 * date, invoice number, amount or balance. show() packs the current sort key, order and
 * transaction type into the arguments. onCreateDialog inflates the layout into v.
 * onActivityCreated then wires the buttons and marks the active one. A click reports a fixed
 * sort-key and order pair to the host activity through OnSortListener and closes the dialog.
 */
package com.bridenor.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.bridenor.android.R;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.util.Constants;
import com.bridenor.android.util.Constants.DB.SortOrder;

public class InvoiceSortDialog extends DialogFragment implements View.OnClickListener {
    private static final String TAG = "InvoiceSortDialog";
	public final static String SORT_INVOICE_NO = "INVH_Invoice_No";
	/**
	 * Sort key for customer: trims the customer name joined with the company and compares them
	 * case-insensitively, so keys are SQL ORDER BY fragments rather than plain column names.
	 */
	private static final String SORT_CUSTOMER = "trim(CustomerName||' '||CUST_Company) COLLATE NOCASE";
    /**
     * Two-key fragment: rows are first grouped by INVH_Paid ascending, then by balance.
     */
    private static final String SORT_BALANCE = "INVH_Paid ASC, INVH_Balance";

	private OnSortListener onSortListener;
	/**
	 * Dialog content view. It is inflated in onCreateDialog and read in onActivityCreated, so it
	 * is only usable after the dialog has been created.
	 */
	private View v;
	
	/**
	 * sortBy must be one of the keys used in onClick for a button to show as active. transType is
	 * only used to build the title.
	 */
	public static void show(FragmentActivity activity, String sortBy, Constants.DB.SortOrder sortOrder, String transType) {
		InvoiceSortDialog df = new InvoiceSortDialog();
		Bundle args = new Bundle();
		args.putString("arg_sort_by", sortBy);
		args.putSerializable("arg_sort_order", sortOrder);
		args.putString("arg_trans_type", transType);
		df.setArguments(args);
		df.show(activity.getSupportFragmentManager(), TAG);
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The host activity must implement OnSortListener. A failed cast is printed and leaves
			// onSortListener unset.
			onSortListener = (OnSortListener) getActivity();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateDialog has assigned v, which is why the buttons are wired here rather
        // than in onAttach.
        v.findViewById(R.id.btn_customer_a_z).setOnClickListener(this);
        v.findViewById(R.id.btn_customer_z_a).setOnClickListener(this);
        v.findViewById(R.id.btn_date_a_z).setOnClickListener(this);
        v.findViewById(R.id.btn_date_z_a).setOnClickListener(this);
        v.findViewById(R.id.btn_no_a_z).setOnClickListener(this);
        v.findViewById(R.id.btn_no_z_a).setOnClickListener(this);
        v.findViewById(R.id.btn_amount_a_z).setOnClickListener(this);
        v.findViewById(R.id.btn_amount_z_a).setOnClickListener(this);
        v.findViewById(R.id.btn_balance_a_z).setOnClickListener(this);
        v.findViewById(R.id.btn_balance_z_a).setOnClickListener(this);

        // The title fills the format string with the value CommonsDAO returns for the transaction
        // type.
        String transType = getArguments().getString("arg_trans_type");
        ((TextView)v.findViewById(R.id.tv_title))
                .setText(getString(R.string.format_sort_by_bang, CommonsDAO.getValueByType(getContext(), transType)));

        // Only the button matching the current key and order gets its icon changed; all other
        // buttons keep their layout icons.
        updateActive(v);
    }

    private void updateActive(View v) {
        Bundle args = getArguments();
        String sortBy = args.getString("arg_sort_by");
        SortOrder sortOrder = (SortOrder) args.getSerializable("arg_sort_order");

        // A switch on a String throws on null, so arg_sort_by must be set. A key that matches no
        // case highlights nothing.
        switch (sortBy) {
            case SORT_CUSTOMER :
                if (sortOrder == SortOrder.ASC) {
                    ((ImageButton) v.findViewById(R.id.btn_customer_a_z)).setImageResource(getActiveIcon(sortOrder));
                } else {
                    ((ImageButton) v.findViewById(R.id.btn_customer_z_a)).setImageResource(getActiveIcon(sortOrder));
                }
                break;
            // These literals must match the ones sent from onClick exactly, or the current sort is
            // never highlighted.
            case "Date":
                if (sortOrder == SortOrder.ASC) {
                    ((ImageButton) v.findViewById(R.id.btn_date_a_z)).setImageResource(getActiveIcon(sortOrder));
                } else {
                    ((ImageButton) v.findViewById(R.id.btn_date_z_a)).setImageResource(getActiveIcon(sortOrder));
                }
                break;
            case SORT_INVOICE_NO :
                if (sortOrder == SortOrder.ASC) {
                    ((ImageButton) v.findViewById(R.id.btn_no_a_z)).setImageResource(getActiveIcon(sortOrder));
                } else {
                    ((ImageButton) v.findViewById(R.id.btn_no_z_a)).setImageResource(getActiveIcon(sortOrder));
                }
                break;
            case "INVH_Grand_Total" :
                if (sortOrder == SortOrder.ASC) {
                    ((ImageButton) v.findViewById(R.id.btn_amount_a_z)).setImageResource(getActiveIcon(sortOrder));
                } else {
                    ((ImageButton) v.findViewById(R.id.btn_amount_z_a)).setImageResource(getActiveIcon(sortOrder));
                }
                break;
            case SORT_BALANCE :
                if (sortOrder == SortOrder.ASC) {
                    ((ImageButton) v.findViewById(R.id.btn_balance_a_z)).setImageResource(getActiveIcon(sortOrder));
                } else {
                    ((ImageButton) v.findViewById(R.id.btn_balance_z_a)).setImageResource(getActiveIcon(sortOrder));
                }
                break;
        }
    }

    /**
     * Maps ASC to the ascending drawable; DESC and any other value fall through to the descending
     * one.
     */
    private int getActiveIcon(SortOrder sortOrder) {
        if (sortOrder == SortOrder.ASC) {
            return R.drawable.ic_asc;
        } else {
            return R.drawable.ic_desc;
        }
    }

	/**
	 * Every button sends a fixed (key, order) pair, for example btn_amount_z_a sends
	 * ("INVH_Grand_Total", DESC). dismiss() runs after any click, even one from an unmatched id.
	 */
	@Override
	public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_customer_a_z) {
            onSortListener.onSort(SORT_CUSTOMER, SortOrder.ASC);
        } else if (id == R.id.btn_customer_z_a) {
            onSortListener.onSort(SORT_CUSTOMER, SortOrder.DESC);
        } else if (id == R.id.btn_date_a_z) {
            onSortListener.onSort("Date", SortOrder.ASC);
        } else if (id == R.id.btn_date_z_a) {
            onSortListener.onSort("Date", SortOrder.DESC);
        } else if (id == R.id.btn_no_a_z) {
            onSortListener.onSort(SORT_INVOICE_NO, SortOrder.ASC);
        } else if (id == R.id.btn_no_z_a) {
            onSortListener.onSort(SORT_INVOICE_NO, SortOrder.DESC);
        } else if (id == R.id.btn_amount_a_z) {
            onSortListener.onSort("INVH_Grand_Total", SortOrder.ASC);
        } else if (id == R.id.btn_amount_z_a) {
            onSortListener.onSort("INVH_Grand_Total", SortOrder.DESC);
        } else if (id == R.id.btn_balance_a_z) {
            onSortListener.onSort(SORT_BALANCE, SortOrder.ASC);
        } else if (id == R.id.btn_balance_z_a) {
            onSortListener.onSort(SORT_BALANCE, SortOrder.DESC);
        }
        dismiss();
    }

	/**
	 * Without an activity the default dialog is returned and v stays unassigned.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setCancelable(false);
		Activity a = getActivity();
		if(a == null)
			return super.onCreateDialog(savedInstanceState);
		
		v = a.getLayoutInflater().inflate(R.layout.dialog_invoice_sort, null);
		// The OK button has no listener, so it only closes the dialog. setCancelable(false) blocks
		// dismissal by back press or by touching outside.
		return new AlertDialog.Builder(a)
		.setTitle(R.string.sort_by)
		.setPositiveButton(R.string.btn_ok, null)
		.setCancelable(false)
		.setView(v)
		.create();
	}
}
