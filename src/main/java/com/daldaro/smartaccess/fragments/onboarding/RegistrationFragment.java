/*
 * Final signup step: the user chooses a password for the email passed in the fragment arguments.
 * After both password fields validate, the stored "user_type" selects the call. "tenant" goes to
 * friendlyRegister, which uses friendlyRegisterUser, and "visitor" goes to visitorRegister, which
 * uses guestRegistration. Each posts the email, the password and the client credentials. On
 * success the returned tokens and the final user type are saved in Storage, the spinner is
 * dismissed, and navigateToMain is called. Errors are shown as a toast.
 */
package com.daldaro.smartaccess.fragments.onboarding;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.SmartAccessApplication;
import com.daldaro.smartaccess.fragments.BaseFragment;
import com.daldaro.smartaccess.helper.FragmentHelper;
import com.daldaro.smartaccess.helper.Storage;
import com.daldaro.smartaccess.requests.AuthenticationServices;
import com.daldaro.smartaccess.requests.HttpRequestServiceQueue;
import com.daldaro.smartaccess.requests.WLJsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationFragment extends BaseFragment {

    private TextInputEditText mEtPassword;
    private TextInputEditText mEtConfirmPassword;
    /**
     * Assigned on each sign-in tap and dismissed in whichever callback runs.
     */
    private ProgressDialog mDialogSpinner;

    public RegistrationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.create_account_step_three, container, false);

        mEtPassword = view.findViewById(R.id.et_sign_in_fragment_password);
        mEtConfirmPassword = view.findViewById(R.id.et_sign_in_fragment_confirm_pass);

        Button mBtnSignIn = view.findViewById(R.id.button_sign_in_fragment_sign_in);
        // The spinner is shown before the branch, so both register methods depend on
        // mDialogSpinner being set.
        mBtnSignIn.setOnClickListener(v -> {
            if (validateInputFields()) {
                mDialogSpinner = ProgressDialog.show(getActivity(), "", "Login in progress...", true);
                // Any value other than "tenant" or "visitor", including the empty default, sends
                // no request.
                if(Storage.getString("user_type","").equals("tenant")) {
                    friendlyRegister();
                } else if(Storage.getString("user_type","").equals("visitor")){
                    visitorRegister();
                }
            }
        });

        view.findViewById(R.id.button_cancel).setOnClickListener(v -> FragmentHelper.popBackstack(getActivity()));

        view.findViewById(R.id.sign_in).setOnClickListener(v -> FragmentHelper.goToRoot(getActivity()));

        return view;
    }

    private boolean validateInputFields() {
        boolean cancel = false;
        View focusView = null;
        mEtPassword.setError(null);
        mEtConfirmPassword.setError(null);

        String password;
        String confirmPassword;

        password = mEtPassword.getText().toString();
        confirmPassword = mEtConfirmPassword.getText().toString();

        // The password and confirmation checks run independently, so both fields can show errors
        // at once.
        if (TextUtils.isEmpty(password)) {
            mEtPassword.setError(getContext().getResources().getString(R.string.password_empty_edit_text_error));
            focusView = mEtPassword;
            cancel = true;
        } else if (password.contains(" ")) {
            mEtPassword.setError(getContext().getResources().getString(R.string.password_blank_spaces_edit_text_error));
            focusView = mEtPassword;
            cancel = true;
        }

        // The confirmation is compared with the untrimmed password, so the two fields must match
        // exactly.
        if (TextUtils.isEmpty(confirmPassword)) {
            mEtConfirmPassword.setError(getContext().getResources().getString(R.string.confirm_password_empty_edit_text_error));
            focusView = mEtConfirmPassword;
            cancel = true;
        } else if (!confirmPassword.equals(password)) {
            mEtConfirmPassword.setError(getContext().getResources().getString(R.string.confirm_password_mismatch_edit_text_error));
            focusView = mEtConfirmPassword;
            cancel = true;
        }

        // focusView holds the last failing field. For example, password "a b" with an empty
        // confirmation sets both errors, and focus lands on the confirmation field.
        if (cancel) {
            focusView.requestFocus();
            return false;
        }

        return true;
    }

    private void friendlyRegister() {
        JSONObject json = new JSONObject();
        JSONObject requestBody = new JSONObject();
        final Bundle arguments = getArguments();

        // Without arguments there is no email to register, so nothing is sent.
        if (arguments == null) {
            return;
        }
        final String email = arguments.getString("email").trim();
        try {
            requestBody.put("email", email);
            // The password has already been checked for spaces; trim removes only other
            // surrounding whitespace such as tabs.
            requestBody.put("password", mEtPassword.getText().toString().trim());
            // The credentials are nested under "user", while the client id and secret stay at the
            // top level.
            json.put("user", requestBody);
            json.put("client_id", Storage.getString("client_id", ""));
            json.put("client_secret", Storage.getString("client_secret", ""));

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        WLJsonRequest registrationRequest = AuthenticationServices.friendlyRegisterUser(getActivity(), json,
                (response) -> {
                    try {
                        Storage.putString("users_email", email);
                        // Keys are written one at a time. If a later required key such as
                        // "namespace" is missing, getString throws: the values already written
                        // stay stored and navigation does not happen.
                        Storage.putString("access_token", response.getString("access_token"));
                        Storage.putString("refresh_token", response.getString("refresh_token"));
                        Storage.putString("resource_url", response.getString("resource_url"));
                        Storage.putString("namespace", response.getString("namespace"));
                        // Names are optional, so has() guards them and their absence does not stop
                        // the flow.
                        if(response.has("first_name"))  {
                            Storage.putString("first_name", response.getString("first_name"));
                        }
                        if(response.has("last_name"))  {
                            Storage.putString("last_name", response.getString("last_name"));
                        }
                        // Overwrites the "tenant" value set during the email step, so later reads
                        // of "user_type" see "friendly".
                        Storage.putString("user_type", "friendly");

                        mDialogSpinner.dismiss();
                        navigateToMain();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, (VolleyError error) -> {
                    mDialogSpinner.dismiss();
                    try {
                        // Same error handling as the email screens, with the spinner dismissed
                        // first so it closes even if parsing fails.
                        JSONObject errorResObj = new JSONObject(String.valueOf(error.getMessage()));
                        String errorCode = errorResObj.getString("error_code");
                        if(((SmartAccessApplication)getActivity().getApplication()).errorCodesGiven == true)    {
                            String errorMsg = ((SmartAccessApplication)getActivity().getApplication()).getErrorCodes().getString(errorCode);
                            Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
                        }
                        else    {
                            ((SmartAccessApplication)getActivity().getApplication()).serErrorCodes();
                            Toast.makeText(getActivity(), "Error. Please try again.", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
        );

        // Volley retry policy: 5000 ms initial timeout, 1 retry, backoff multiplier 1. The timeout
        // grows by itself times the multiplier, so the retry waits up to 10000 ms.
        registrationRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        5000,
                        1,
                        1f));

        HttpRequestServiceQueue.getInstance().addRequestInQueue(registrationRequest);
    }

    private void visitorRegister() {
        JSONObject json = new JSONObject();
        JSONObject requestBody = new JSONObject();
        final Bundle arguments = getArguments();
        // Assumes arguments exist; only friendlyRegister checks for null.
        final String email = arguments.getString("email").trim();
        try {
            requestBody.put("email", email);
            requestBody.put("password", mEtPassword.getText().toString().trim());
            json.put("user", requestBody);
            json.put("client_id", Storage.getString("client_id", ""));
            json.put("client_secret", Storage.getString("client_secret", ""));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        WLJsonRequest registrationRequest = AuthenticationServices.guestRegistration(getActivity(), json,
                (response) -> {
                    try {
                        Storage.putString("users_email", email);
                        Storage.putString("access_token", response.getString("access_token"));
                        Storage.putString("refresh_token", response.getString("refresh_token"));
                        // Only tokens and the email are stored for visitors; no resource URL,
                        // namespace or names are read.
                        Storage.putString("user_type", "visitor");

                        mDialogSpinner.dismiss();
                        navigateToMain();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, (VolleyError error) -> {
                    mDialogSpinner.dismiss();
                    try {
                        JSONObject errorResObj = new JSONObject(String.valueOf(error.getMessage()));
                        String errorCode = errorResObj.getString("error_code");
                        if(((SmartAccessApplication)getActivity().getApplication()).errorCodesGiven == true)    {
                            String errorMsg = ((SmartAccessApplication)getActivity().getApplication()).getErrorCodes().getString(errorCode);
                            Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
                        }
                        else    {
                            ((SmartAccessApplication)getActivity().getApplication()).serErrorCodes();
                            Toast.makeText(getActivity(), "Error. Please try again.", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
        );

        // The same timeout and retry settings as the tenant request.
        registrationRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        5000,
                        1,
                        1f));

        HttpRequestServiceQueue.getInstance().addRequestInQueue(registrationRequest);
    }
}
