/*
 * Collects the recovery code and a new password typed twice, checks them locally, then posts them
 * with the stored client id and secret through AuthenticationServices.reNewPassword. On success
 * the server's message is shown and navigation returns to the onboarding root; on failure the
 * error body's error_code is looked up in the application's error table, which is fetched again
 * when not yet loaded.
 */
package com.daldaro.smartaccess.fragments.onboarding;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.SmartAccessApplication;
import com.daldaro.smartaccess.helper.FragmentHelper;
import com.daldaro.smartaccess.helper.Storage;
import com.daldaro.smartaccess.requests.AuthenticationServices;
import com.daldaro.smartaccess.requests.HttpRequestServiceQueue;
import com.daldaro.smartaccess.requests.WLJsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets a new password with the code the password recovery sent, then goes back to sign in.
 */
public class RenewPasswordFragment extends Fragment {

    private EditText mEtCode;
    private EditText mEtPassword;
    private EditText mEtConfirmPassword;

    public RenewPasswordFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.renew_password, container, false);

        mEtCode = view.findViewById(R.id.et_renew_password_code);
        mEtPassword = view.findViewById(R.id.et_renew_password_password);
        mEtConfirmPassword = view.findViewById(R.id.et_renew_password_confirm_pass);
        view.findViewById(R.id.button_renew_password).setOnClickListener(v -> {
            if (validateInputFields()) {
                renewPassword();
            }
        });
        view.findViewById(R.id.sign_in).setOnClickListener(v -> FragmentHelper.goToRoot(getActivity()));

        return view;
    }

    /**
     * Every check runs, so each bad field gets its own error, and focus goes to the last one that
     * failed. Example: an empty code and a mismatched confirmation both get errors, and focus
     * lands on the confirmation.
     */
    private boolean validateInputFields() {
        boolean cancel = false;
        View focusView = null;
        String password = mEtPassword.getText().toString();
        String confirmPassword = mEtConfirmPassword.getText().toString();

        if (TextUtils.isEmpty(mEtCode.getText().toString())) {
            mEtCode.setError(getString(R.string.code_empty_edit_text_error));
            focusView = mEtCode;
            cancel = true;
        }
        if (TextUtils.isEmpty(password)) {
            mEtPassword.setError(getString(R.string.password_empty_edit_text_error));
            focusView = mEtPassword;
            cancel = true;
        } else if (password.contains(" ")) {
            mEtPassword.setError(getString(R.string.password_blank_spaces_edit_text_error));
            focusView = mEtPassword;
            cancel = true;
        }
        // Compared exactly, with no trimming; an empty confirmation matches an empty password
        // here, but the empty-password check above has already failed.
        if (!confirmPassword.equals(password)) {
            mEtConfirmPassword.setError(getString(R.string.confirm_password_mismatch_edit_text_error));
            focusView = mEtConfirmPassword;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
            return false;
        }
        return true;
    }

    private void renewPassword() {
        JSONObject json = new JSONObject();
        try {
            // Only the code is trimmed; the password has already passed the no-space check.
            json.put("code", mEtCode.getText().toString().trim());
            json.put("password", mEtPassword.getText().toString());
            json.put("client_id", Storage.getString("client_id", ""));
            json.put("client_secret", Storage.getString("client_secret", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WLJsonRequest request = AuthenticationServices.reNewPassword(SmartAccessApplication.getAppContext(), json,
                response -> {
                    try {
                        Toast.makeText(SmartAccessApplication.getAppContext(), response.getString("message"), Toast.LENGTH_LONG).show();
                        FragmentHelper.goToRoot(getActivity());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
                    try {
                        // The error message is the server's response body; when the body is
                        // missing or not a JSON object, this throws JSONException, which lands in
                        // the catch and no toast appears.
                        JSONObject errorResObj = new JSONObject(String.valueOf(error.getMessage()));
                        String errorCode = errorResObj.getString("error_code");
                        if(((SmartAccessApplication)getActivity().getApplication()).errorCodesGiven)    {
                            // An error code absent from the table also throws JSONException, so
                            // nothing is shown.
                            String errorMsg = ((SmartAccessApplication)getActivity().getApplication()).getErrorCodes().getString(errorCode);
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                        }
                        else    {
                            ((SmartAccessApplication)getActivity().getApplication()).serErrorCodes();
                            // The table is requested again so a later failure can show its
                            // message; this one gets the generic text.
                            Toast.makeText(getContext(), "Error. Please try again.", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });

        HttpRequestServiceQueue.getInstance().addRequestInQueue(request);
    }
}
