/*
 * Handles the second sign-up step: email, email confirmation and password. Leaving the email field
 * starts a server check through SignUpWizardViewModel, which remembers the last checked email so
 * the same address is not checked twice, and any edit clears that memory. The observer shows the
 * outcome as a field error, as an alert whose retry re-checks with the second flag set, or as a
 * toast on failure. isCompleted enforces required fields, email format, no pending email error,
 * matching confirmation and password length, and loadJson writes the values into the shared
 * contact object.
 */
package com.bridenor.android.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.textfield.TextInputLayout;
import com.bridenor.android.R;
import com.bridenor.android.activities.AlertModel;
import com.bridenor.android.activities.BridenorBaseActivity;
import com.bridenor.android.activities.SignupWizardActivity;
import com.bridenor.android.dao.Response;
import com.bridenor.android.util.CommonUtils;
import com.bridenor.android.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupWizardPart2Fragment extends Fragment implements SignupWizardActivity.Wizard {
    private EditText editSignupEmail;
    private EditText editSignupEmailConfirm;
    private EditText editSignupPassword;
    private ProgressBar verifyEmailProgress;
    private TextInputLayout inputSignupPassword;
    private TextInputLayout inputSignupEmail;
    private TextInputLayout inputSignupEmailConfirm;

    /**
     * Holds the first field found invalid during a validation pass; it gets focus and is then
     * cleared.
     */
    private EditText toBefocused;

    public SignupWizardPart2Fragment() {
        // Required empty public constructor
    }

    public static SignupWizardPart2Fragment newInstance(JSONObject contact) {
        SignupWizardPart2Fragment fragment = new SignupWizardPart2Fragment();
        if (contact != null) {
            Bundle bundle = new Bundle();
            // The keys em and p in this string are read back in onActivityCreated.
            bundle.putString("saved_data", contact.toString());
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signupwizard_part2, null);
    }

    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        setRetainInstance(true);
        View view = getView();

        editSignupEmail = view.findViewById(R.id.editSignupEmail);
        verifyEmailProgress = view.findViewById(R.id.verifyEmailProgress);
        editSignupEmailConfirm = view.findViewById(R.id.editSignupEmailConfirm);
        editSignupPassword = view.findViewById(R.id.editSignupPassword);
        inputSignupPassword = view.findViewById(R.id.inputSignupPassword);
        inputSignupEmail = view.findViewById(R.id.inputSignupEmail);
        inputSignupEmailConfirm = view.findViewById(R.id.inputSignupEmailConfirm);
        // Runs only when the field loses focus. An invalid address gets an error and no server
        // call, and a valid one is sent only when it differs from the email last verified, so
        // leaving the field again without edits does not repeat the request.
        editSignupEmail.setOnFocusChangeListener((v, hasfocus) -> {
            if (hasfocus)
                return;

            String email = editSignupEmail.getText().toString().trim();
            if (email.length() > 0) {
                if (!StringUtil.validateEmail(email)) {
                    editSignupEmail.setError(getString(R.string.err_invalid_email));
                    return;
                }

                if (TextUtils.isEmpty(signUpVm.getEmail()) || !email.equals(signUpVm.getEmail())) {
                    verifyEmailOnServer(email, false);
                }
            }
        });

        editSignupEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any keystroke forgets the verified email, so the next blur checks again even if
                // the text ends up the same as before.
                signUpVm.resetEmail();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editSignupEmailConfirm.setOnFocusChangeListener((v, hasfocus) -> {
            if (hasfocus)
                return;
            // Compares trimmed values and sets an error on a mismatch; this listener does not
            // clear it.
            if (!editSignupEmail.getText().toString().trim().equals(editSignupEmailConfirm.getText().toString().trim())) {
                editSignupEmailConfirm.setError(getString(R.string.err_invalid_email_confirm));
                return;
            }
        });
        // Assigned here, but only read by listeners that fire later, once this method has
        // returned.
        signUpVm = ViewModelProviders.of(SignupWizardPart2Fragment.this).get(SignUpWizardViewModel.class);

        // Same first-creation rule as before; the saved email fills both the email and the
        // confirmation.
        if (bundle == null) {
            try {
                Bundle arguments = getArguments();
                if (arguments != null && arguments.containsKey("saved_data")) {
                    JSONObject jsonObject = new JSONObject(arguments.getString("saved_data"));
                    editSignupEmail.setText(jsonObject.optString("em"));
                    editSignupEmailConfirm.setText(jsonObject.optString("em"));
                    editSignupPassword.setText(jsonObject.optString("p"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Tied to the view lifecycle, so results that arrive after the view is destroyed are not
        // delivered; both progress indicators are hidden first, whatever the outcome.
        signUpVm.verifyEmail().observe(getViewLifecycleOwner(), response -> {
            hideProgress();
            verifyEmailProgress.setVisibility(View.GONE);
            // A null value means the request returned no data; the ViewModel posts non-null values
            // only when they carry data, so getData is not null below.
            if (response != null) {
                if (response.getData().optString("res_code").equals("DUP_EMAIL")) {
                    // This error also blocks isCompleted, which refuses while the email field has
                    // an error.
                    editSignupEmail.setError(getString(R.string.email_in_use_msg));
                    if (getActivity() != null)
                        ((BridenorBaseActivity) getActivity()).showAlert(new AlertModel().setMessage(response.getData().optString("res_desc"))
                                .setPositiveLabel(getString(R.string.i_s_retry))
                                .setCancelable(true).setAction(() -> {
                                    // The retry re-sends the last verified email with the second
                                    // flag true, which also shows the blocking progress dialog.
                                    verifyEmailOnServer(signUpVm.getEmail(), true);
                                })
                        );
                } else if (response.getData().optString("res_code").equals("DUP_EMAIL_SENT")) {
                    if (getActivity() != null)
                        ((BridenorBaseActivity) getActivity()).showAlert(new AlertModel().setMessage(response.getData().optString("res_desc")));
                }
            } else {
                CommonUtils.showToast(getContext(), getString(R.string.txt_err_occured));
            }
        });
    }

    protected void verifyEmailOnServer(String email, boolean verifyEmailAgain) {
        verifyEmailProgress.setVisibility(View.VISIBLE);
        editSignupEmail.setError(null);
        signUpVm.verify(email, verifyEmailAgain);
        // Only the retry path shows the progress dialog; hideProgress finds it by the same tag
        // when the result arrives.
        if (verifyEmailAgain)
            MyProgressDialogFragment.getInstance(null, getString(R.string.txt_registering), false)
                    .show(getFragmentManager(), "tag_common_progress");
    }

    private void hideProgress() {
        try {
            if (getFragmentManager() != null) {
                MyProgressDialogFragment progressDialogFragment = (MyProgressDialogFragment) getFragmentManager().findFragmentByTag("tag_common_progress");
                if (progressDialogFragment != null) {
                    // dismissAllowingStateLoss does not throw when the fragment manager has
                    // already saved its state.
                    progressDialogFragment.dismissAllowingStateLoss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        editSignupEmail.requestFocus();
    }

    @Override
    public boolean isCompleted() {
        // Returns true before the views are bound.
        if (editSignupEmail != null) {
            boolean validate = true;

            // These checks short-circuit, so only the first empty field gets an error, and the
            // checks below run only when all three fields are filled.
            validate = validate && validatedRequire(editSignupEmail, inputSignupEmail);
            validate = validate && validatedRequire(editSignupEmailConfirm, inputSignupEmailConfirm);
            validate = validate && validatedRequire(editSignupPassword, inputSignupPassword);

            if (validate) {

                String email = editSignupEmail.getText().toString().trim();
                String emailConf = editSignupEmailConfirm.getText().toString().trim();
                // The rules from here on are chained, so only the first failing one reports:
                // format, then any error left on the email field such as a duplicate found by the
                // server, then the confirmation match, then password length.
                if (!StringUtil.validateEmail(email)) {
                    editSignupEmail.setError(getString(R.string.err_invalid_email));
                    if (toBefocused == null)
                        toBefocused = editSignupEmail;
                    validate = false;
                } else if (editSignupEmail.getError() != null) {
                    if (toBefocused == null)
                        toBefocused = editSignupEmail;
                    validate = false;
                } else if (!email.equals(emailConf)) {
                    editSignupEmailConfirm.setError(getString(R.string.err_invalid_email_confirm));
                    if (toBefocused == null)
                        toBefocused = editSignupEmailConfirm;
                    validate = false;
                } else {

                    String password = editSignupPassword.getText().toString().trim();
                    // An empty password passes this test but was already rejected above, so in
                    // effect 1 to 7 characters fail: "abc1234" is too short, and "abcd1234"
                    // passes.
                    if (password.length() > 0 && password.length() < 8) {
                        editSignupPassword.setError(getString(R.string.err_password_short));
                        if (toBefocused == null)
                            toBefocused = editSignupPassword;
                        validate = false;
                    }
                }
            }

            if (!validate && toBefocused != null)
                toBefocused.requestFocus();
            // Reset for the next validation pass.
            toBefocused = null;

            return validate;
        }
        return true;
    }

    private boolean validatedRequire(EditText editText, TextInputLayout inputLayout) {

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
            String email = editSignupEmail.getText().toString().trim();
            // The email goes under both "u" and "em"; restoration reads "em".
            contact.put("u", email)
                    .put("em", email)
                    .put("p", editSignupPassword.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private SignUpWizardViewModel signUpVm;

}
