/*
 * Lets the user pick a print format from a list for one kind of printed object, can save the
 * choice as that kind's default, and reports it to the host activity. The object type and an
 * action code chosen by the caller travel in the arguments. The list comes from setList or,
 * without one, from PrintFormatsDAO. A click stores the default if asked, notifies the activity
 * and then dismisses.
 */
package com.bridenor.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.DialogFragment;

import com.bridenor.android.R;
import com.bridenor.android.dao.PrintFormatsDAO;
import com.bridenor.android.storage.SharedPreferenceUtil;

import java.util.HashMap;
import java.util.List;

public class SelectPrintFormatFragment extends DialogFragment {
    private static final String ARG_PRINT_OBJECT_TYPE = "object";
    private static final String ARG_PRINT_ACTION = "action";
    public static final String TAG = "SelectPrintFormatFragment";

    /**
     * Each row is a map: "Name" and "Size" fill the row views, and "_id" is the format ID returned
     * on click.
     */
    private List<HashMap<String, String>> list;
    private CheckBox cbDefault;
    private String printObject;

    public static SelectPrintFormatFragment newInstance(String printObject, int action) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_PRINT_OBJECT_TYPE, printObject);
        bundle.putInt(ARG_PRINT_ACTION, action);
        SelectPrintFormatFragment fragment = new SelectPrintFormatFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        View view = getActivity().getLayoutInflater()
                .inflate(R.layout.select_print_format, null);
        ListView listView = view.findViewById(R.id.listview);
        cbDefault = view.findViewById(R.id.cb_default);
        // The arguments must be set, as newInstance does; otherwise this line throws.
        printObject = arguments.getString(ARG_PRINT_OBJECT_TYPE);
        // A list given through setList before the dialog is built takes precedence and skips the
        // DAO lookup.
        if (list == null)
            list = PrintFormatsDAO.getPrintForamts(printObject);
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), list, R.layout.select_print_format_row, new String[]{"Name", "Size"}, new int[]{R.id.format_name, R.id.format_size});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> hashMap = (HashMap<String, String>) parent.getAdapter().getItem(position);
                // A row without "_id" yields the string "null" here.
                String formatID = String.valueOf(hashMap.get("_id"));
                if (cbDefault.isChecked()) {
                    // The default key depends on the object type: INVH, PAYH and STM each have
                    // their own key, and any other type stores nothing, though save still runs.
                    if ("INVH".equals(printObject))
                        SharedPreferenceUtil.putValue("print_format_invoice_default", formatID);
                    else if ("PAYH".equals(printObject))
                        SharedPreferenceUtil.putValue("print_format_payment_default", formatID);
                    else if ("STM".equals(printObject))
                        SharedPreferenceUtil.putValue("print_format_stmt_default", formatID);
                    SharedPreferenceUtil.save();
                }
                if (getActivity() instanceof OnSelectPrintFormatListener) {
                    OnSelectPrintFormatListener listener = (OnSelectPrintFormatListener) getActivity();
                    // The action from newInstance is handed back unchanged so the activity knows
                    // what the format is for; an activity that does not implement the listener
                    // gets no callback.
                    listener.onPrintFormatSelected(getArguments().getInt(ARG_PRINT_ACTION), formatID);
                }
                getDialog().dismiss();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        // The positive button is labelled as cancel and has no listener, so it only closes the
        // dialog without a selection.
        builder.setTitle(getString(R.string.txt_select_print_template)).setPositiveButton(getString(R.string.i_e_cancel), null);

        return builder.create();
    }

    public interface OnSelectPrintFormatListener {
        public void onPrintFormatSelected(int action, String formatID);
    }

    public void setList(List<HashMap<String, String>> list) {
        this.list = list;
    }
}
