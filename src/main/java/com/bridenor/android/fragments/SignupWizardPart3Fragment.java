/*
 * Third step of a signup wizard: it collects an industry, an employee-count range and a referral
 * name, checks them, and writes them into a JSON object. The industry choices are built on a
 * disk-IO thread from the "industry_list" JSON in shared preferences. A "choose" entry is put at
 * index 0 and an "other" entry at the end, and the adapter is then set on the main thread.
 * Choosing the last entry shows a free-text field for another industry. isCompleted and loadJson
 * read the widgets found in onActivityCreated, so they rely on it having run first.
 */
package com.bridenor.android.fragments;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bridenor.android.R;
import com.bridenor.android.activities.SignupWizardActivity;
import com.bridenor.android.dao.CommonsDAO;
import com.bridenor.android.storage.SharedPreferenceUtil;
import com.bridenor.android.util.AppExecutors;
import com.bridenor.android.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupWizardPart3Fragment extends Fragment implements SignupWizardActivity.Wizard {

    private View baseView;
    private Spinner spinnerIndustry, spinnerNoOfEmployees;
    private EditText textOtherIndustry, editReferredBy;
    private SignupWizardActivity activity;
    private ArrayList<HashMap<String, String>> list;

    public SignupWizardPart3Fragment() {
    }

    /**
     * The arguments Bundle is attached only when json is non-null, so a null json leaves the
     * fragment with no arguments at all.
     */
    public static SignupWizardPart3Fragment newInstance(JSONObject json) {
        SignupWizardPart3Fragment fragment = new SignupWizardPart3Fragment();
        if (json != null) {
            Bundle args = new Bundle();
            args.putString("saved_data", json.toString());
            fragment.setArguments(args);
        }
        return fragment;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        // The layout is inflated with a null parent, so layout params from the container are not
        // applied to its root.
        return inflater.inflate(R.layout.signup_wizard_part_3_activity, null);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this fragment instance, and the fields it holds, across configuration changes of
        // the host activity.
        setRetainInstance(true);

        this.activity = (SignupWizardActivity) getActivity();
        baseView = getView();

        TextView txtDisclaimer = baseView.findViewById(R.id.txtDisclaimer2);
        txtDisclaimer.setMovementMethod(LinkMovementMethod.getInstance());

        txtDisclaimer.setText(CommonUtils.fromHtml("<font color='black' size='6'>By clicking Sign Up you agree to the </font>"
                + "<a href='http://www.company.example/terms.html'>Terms of Service</a>"
                + "<font color='black' size='6'>&nbsp;&nbsp;and&nbsp;&nbsp;</font>"
                + "<a href='http://www.company.example/privacy.html'>Privacy Policy</a>"));

        spinnerIndustry = baseView.findViewById(R.id.spinnerIndustry);

        textOtherIndustry = baseView.findViewById(R.id.textOtherIndustry);
        setIndustryList();
        spinnerIndustry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The last position is always the "other" entry that setIndustryList appends, so
                // choosing it reveals and focuses the extra text field.
                if (position == spinnerIndustry.getCount() - 1) {
                    //show other industry textbox
                    baseView.findViewById(R.id.layoutIndustryOther).setVisibility(View.VISIBLE);
                    textOtherIndustry.requestFocus();
                } else {
                    baseView.findViewById(R.id.layoutIndustryOther).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spinnerNoOfEmployees = baseView.findViewById(R.id.spinnerNoEmployees);
        ArrayAdapter<String> employeeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, getResources().getStringArray(R.array.array_id_no_of_employees));
        spinnerNoOfEmployees.setAdapter(employeeAdapter);
        editReferredBy = baseView.findViewById(R.id.editReferredBy);
    }

    /**
     * Builds label/value maps in the background. For example, a stored
     * {"Industry":[{"id":"5","desc":"Retail"}]} gives choose(-1), Retail(5), other(0), so the
     * count is 3 and "other" is at position 2.
     */
    private void setIndustryList() {
        // The labels are read here while the fragment is attached, so the background task needs no
        // Context.
        final String chooseLabel = getString(R.string.choose);
        final String otherLabel = getString(R.string.spinner_other);
        AppExecutors.getInstance().diskIO().execute(() -> {
            String data = SharedPreferenceUtil.getString("industry_list", "");
            list = new ArrayList<>(20);
            HashMap<String, String> item = new HashMap<>(2);
            item.put("label", chooseLabel);
            item.put("value", "-1");
            list.add(item);
            // If the stored text does not parse as a JSON object, or has no "Industry" array, the
            // list keeps only the choose and other entries.
            try {
                JSONArray datas = new JSONObject(data).optJSONArray("Industry");
                JSONObject rec;
                if (datas != null && datas.length() > 0) {
                    for (int i = 0; i < datas.length(); i++) {
                        rec = datas.optJSONObject(i);
                        item = new HashMap<>(2);
                        item.put("label", rec.optString("desc"));
                        item.put("value", rec.optString("id"));
                        list.add(item);
                    }
                }
            } catch (Exception e) {
            }
            item = new HashMap<>(2);
            item.put("label", otherLabel);
            item.put("value", "0");
            list.add(item);
            // The adapter must be built on the main thread, so the finished list is handed to
            // updateIndustryList there.
            AppExecutors.getInstance().mainThread().execute(this::updateIndustryList);
        });
    }

    private void updateIndustryList() {
        // The fragment may be detached by the time the background work finishes; the list is then
        // not shown.
        if (getContext() != null) {
            int selected = spinnerIndustry.getSelectedItemPosition();
            SimpleAdapter adapter = new SimpleAdapter(getContext(), list, android.R.layout.simple_spinner_dropdown_item,
                    new String[]{"label", "type"}, new int[]{android.R.id.text1, R.id.viewShadow});
            spinnerIndustry.setAdapter(adapter);

            // A new adapter resets the selection, so the earlier position is restored without
            // firing the listener's animation.
            if (selected != AdapterView.INVALID_POSITION) {
                spinnerIndustry.setSelection(selected, false);
            }
        }
    }


    @Override
    public boolean isCompleted() {
        // Before the view exists, this returns true without checking anything.
        if (spinnerIndustry != null) {
            // The "other" entry needs non-blank trimmed text in the extra field.
            if ((spinnerIndustry.getSelectedItemPosition() == spinnerIndustry.getCount() - 1)) { // Other industry option
                String industry = textOtherIndustry.getText().toString().trim();
                if (industry.length() == 0) {
                    textOtherIndustry.setError(getString(R.string.error_field_required));
                    textOtherIndustry.requestFocus();
                    return false;
                }
            } else if (spinnerIndustry.getSelectedItemPosition() <= 0) {
                activity.showMessage(getString(R.string.error_select_industry));
                spinnerIndustry.requestFocus();
                return false;
            }
        }

        return true;
    }

    @Override
    public void loadJson(JSONObject json) {
        try {
            String no_of_employee = "";
            // Position 0 of the employee array is treated as a placeholder and sends an empty
            // string.
            if (spinnerNoOfEmployees.getSelectedItemPosition() > 0) {
                no_of_employee = spinnerNoOfEmployees.getSelectedItem().toString();
            }
            // "inds" is written from the other-industry field whatever industry is selected.
            json.put("ind", CommonsDAO.getSpinnerValue(spinnerIndustry))
                    .put("inds", textOtherIndustry.getText().toString().trim())
                    .put("emp", no_of_employee)
                    .put("ref", editReferredBy.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
