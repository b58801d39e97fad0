/*
 * A non-cancelable dialog that lists ascending and descending sort buttons for payment number,
 * customer, date and amount. The current sort key and order come in through arguments and mark one
 * button with an active icon. A click reports the chosen ORDER BY expression and order to the
 * hosting activity through OnSortListener and closes the dialog. onCreateDialog inflates the view
 * that onActivityCreated later wires up, so that order is required.
 */
package com.bridenor.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.bridenor.android.R;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.util.Constants;

public class PaymentSortDialog extends DialogFragment implements View.OnClickListener {

    /**
     * round() orders payment numbers by numeric value in SQLite rather than as text, so "10" sorts
     * after "9".
     */
    public static final String SORT_PAYMENT_NO = "round(PAYH_Payment_No)";

    /**
     * Sorts by name and company joined by a space and trimmed, ignoring case.
     */
    private static final String SORT_CUSTOMER = "trim(CustomerName||' '||CUST_Company) COLLATE NOCASE";

    private static final String TAG = "PaymentSortDialog";

    private OnSortListener onSortListener;

    private View view;

    /**
     * The orderBy value must be one of the keys onClick produces for a button to show as active.
     */
    public static void show(FragmentActivity activity, String orderBy, Constants.DB.SortOrder sortOrder, String transType) {

        PaymentSortDialog dialog = new PaymentSortDialog();
        Bundle args = new Bundle();

        args.putString("arg_sort_by", orderBy);
        args.putSerializable("arg_sort_order", sortOrder);
        args.putString("arg_trans_type", transType);

        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        try {

            // If the host activity does not implement OnSortListener, the cast exception is
            // printed and the listener is left unset.
            onSortListener = (OnSortListener) getActivity();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        view.findViewById(R.id.id_btn_sort_customer_asc).setOnClickListener(this);
        view.findViewById(R.id.id_btn_sort_customer_desc).setOnClickListener(this);

        view.findViewById(R.id.id_btn_sort_date_asc).setOnClickListener(this);
        view.findViewById(R.id.id_btn_sort_date_desc).setOnClickListener(this);

        view.findViewById(R.id.id_btn_sort_cust_no_asc).setOnClickListener(this);
        view.findViewById(R.id.id_btn_sort_cust_no_desc).setOnClickListener(this);

        view.findViewById(R.id.id_btn_sort_total_asc).setOnClickListener(this);
        view.findViewById(R.id.id_btn_sort_total_desc).setOnClickListener(this);

        // The header text includes the display name for this payment type from CommonsDAO.
        String paymentType = getArguments().getString("arg_trans_type");

        TextView tvCustomerName = view.findViewById(R.id.id_txt_currency_rate_customer_name);
        tvCustomerName.setText(getString(R.string.text_sort_payment, CommonsDAO.getValueByType(getContext(), paymentType)));

        updateActive(view);
    }

    private void updateActive(View view) {

        Bundle args = getArguments();
        String orderBy = args.getString("arg_sort_by");
        Constants.DB.SortOrder sortOrder = (Constants.DB.SortOrder)args.getSerializable("arg_sort_order");
        ImageButton btn;
        // Only the button matching the current key and order gets the active icon; a key matching
        // no case leaves every button unchanged.
        switch(orderBy) {

            case SORT_PAYMENT_NO:
                // The "cust_no" buttons stand for the payment number sort.
                btn = view.findViewById(sortOrder == Constants.DB.SortOrder.ASC ? R.id.id_btn_sort_cust_no_asc : R.id.id_btn_sort_cust_no_desc);
                btn.setImageResource(getActiveIcon(sortOrder));
                break;
            case SORT_CUSTOMER:
                btn = view.findViewById(sortOrder == Constants.DB.SortOrder.ASC ? R.id.id_btn_sort_customer_asc : R.id.id_btn_sort_customer_desc);
                btn.setImageResource(getActiveIcon(sortOrder));
                break;
            case "Date":
                btn = view.findViewById(sortOrder == Constants.DB.SortOrder.ASC? R.id.id_btn_sort_date_asc : R.id.id_btn_sort_date_desc);
                btn.setImageResource(getActiveIcon(sortOrder));
                break;
            case "PAYH_Amount":
                btn = view.findViewById(sortOrder == Constants.DB.SortOrder.ASC? R.id.id_btn_sort_total_asc : R.id.id_btn_sort_total_desc);
                btn.setImageResource(getActiveIcon(sortOrder));
                break;
        }
    }

    private int getActiveIcon(Constants.DB.SortOrder sortOrder) {

        return sortOrder == Constants.DB.SortOrder.ASC ? R.drawable.ic_small_sort_up : R.drawable.ic_small_sort_down;
    }

    @Override
    public void onClick(View view) {

        // Each button sends a fixed key and order; the two buttons of each pair differ only in the
        // order.
        switch (view.getId()) {
            case R.id.id_btn_sort_cust_no_asc:
                onSortListener.onSort(SORT_PAYMENT_NO, Constants.DB.SortOrder.ASC);
                break;
            case R.id.id_btn_sort_cust_no_desc:
                onSortListener.onSort(SORT_PAYMENT_NO, Constants.DB.SortOrder.DESC);
                break;
            case R.id.id_btn_sort_customer_asc:
                onSortListener.onSort(SORT_CUSTOMER, Constants.DB.SortOrder.ASC);
                break;
            case R.id.id_btn_sort_customer_desc:
                onSortListener.onSort(SORT_CUSTOMER, Constants.DB.SortOrder.DESC);
                break;

            case R.id.id_btn_sort_date_asc:
                onSortListener.onSort("Date", Constants.DB.SortOrder.ASC);
                break;

            case R.id.id_btn_sort_date_desc:
                onSortListener.onSort("Date", Constants.DB.SortOrder.DESC);
                break;

            case R.id.id_btn_sort_total_asc:
                onSortListener.onSort("PAYH_Amount", Constants.DB.SortOrder.ASC);
                break;

            case R.id.id_btn_sort_total_desc:
                onSortListener.onSort("PAYH_Amount", Constants.DB.SortOrder.DESC);
                break;
        }

        // The dialog closes after any click, including on a view with no matching case.
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);

        Activity activity = getActivity();
        // Without an activity, a plain dialog without the sort layout is returned.
        if(activity == null) return super.onCreateDialog(savedInstanceState);

        LayoutInflater inflater = activity.getLayoutInflater();
        view = inflater.inflate(R.layout.dialog_sort_payments, null);

        // The Close button has no listener, so it only closes the dialog without reporting a sort.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.text_invo_list_sort_button)
                .setPositiveButton(R.string.button_close, null)
                .setCancelable(false)
                .setView(view)
                .create();
    }
}
