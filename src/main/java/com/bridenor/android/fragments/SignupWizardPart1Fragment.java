/*
 * Collects name, company and mobile phone for the first step of the sign-up wizard. newInstance
 * stores a previously filled contact as a JSON string, and onActivityCreated binds the fields and
 * refills them on first creation. isCompleted checks the required fields and focuses the first one
 * missing. loadJson copies the trimmed values into the wizard's shared contact object.
 */
package com.bridenor.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bridenor.android.R;
import com.bridenor.android.activities.SignupWizardActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupWizardPart1Fragment extends Fragment implements SignupWizardActivity.Wizard {
    private EditText editFirstName;
    private EditText editLastName;
    private EditText editCompany;
    private EditText editPhoneMobile;
    private TextView toBefocused;

    public SignupWizardPart1Fragment() {
        // Required empty public constructor
    }

    public static SignupWizardPart1Fragment newInstance(JSONObject contact) {
        SignupWizardPart1Fragment fragment = new SignupWizardPart1Fragment();
        if (contact != null) {
            Bundle bundle = new Bundle();
            // Stored as a string because a Bundle cannot hold a JSONObject; onActivityCreated
            // reads back the keys fn, ln, co and tel.
            bundle.putString("saved_data", contact.toString());
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signupwizard_part1, null);
    }

    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        setRetainInstance(true);
        View view = getView();
        editFirstName = view.findViewById(R.id.editFirstName);
        editLastName = view.findViewById(R.id.editLastName);
        editCompany = view.findViewById(R.id.editCompany);
        editPhoneMobile = view.findViewById(R.id.editPhoneMobile);
        // Refills only on first creation; with a saved state the views restore their own text,
        // which the argument values would otherwise overwrite.
        if (bundle == null) {
            try {
                Bundle arguments = getArguments();
                if (arguments != null && arguments.containsKey("saved_data")) {
                    JSONObject jsonObject = new JSONObject(arguments.getString("saved_data"));
                    editFirstName.setText(jsonObject.optString("fn"));
                    editLastName.setText(jsonObject.optString("ln"));
                    editCompany.setText(jsonObject.optString("co"));
                    editPhoneMobile.setText(jsonObject.optString("tel"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public boolean isCompleted() {
        // Before onActivityCreated the fields are null, and the step counts as complete.
        if (editFirstName != null) {
            boolean validate = true;

            // && stops at the first failure, so only the first empty field gets an error: with the
            // first name filled and the last name blank, last name is marked and company is not
            // checked.
            validate = validate && validatedRequire(editFirstName);
            validate = validate && validatedRequire(editLastName);
            validate = validate && validatedRequire(editCompany);

            if (!validate && toBefocused != null)
                toBefocused.requestFocus();
            // Cleared so the next call chooses its focus target afresh.
            toBefocused = null;

            return validate;
        }
        return true;
    }

    private boolean validatedRequire(EditText editText) {

        // Whitespace-only input counts as empty; isCompleted does not pass the phone field here,
        // so it may be left blank.
        if (editText.getText().toString().trim().length() == 0) {
            editText.setError(getString(R.string.err_required));
            if (toBefocused == null)
                toBefocused = editText;
            return false;
        }
        return true;
    }

    @Override
    public void loadJson(JSONObject contact) {
        try {
            // Writes into the caller's object in place, using the same keys that onActivityCreated
            // reads back.
            contact.put("fn", editFirstName.getText().toString().trim())
                    .put("ln", editLastName.getText().toString().trim())
                    .put("co", editCompany.getText().toString().trim())
                    .put("tel", editPhoneMobile.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
