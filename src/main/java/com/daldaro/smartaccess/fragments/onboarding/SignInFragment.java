/*
 * Validates the email and password, shows a spinner and posts them with the stored client id and
 * secret through AuthenticationServices.friendlyLoginUser. On success the tokens, endpoint and
 * user details from the answer are written to Storage and navigateToMain from BaseFragment takes
 * over. On failure the spinner is dismissed and a message from the application's error table, or a
 * generic one, is shown. The forgot-password and create-account links push their own onboarding
 * screens.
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

/**
 * The onboarding root: a tenant signs in with email and password. It also leads to password
 * recovery and to account creation.
 */
public class SignInFragment extends BaseFragment {

    private TextInputEditText mEtEmail;
    private TextInputEditText mEtPassword;
    /**
     * Created on each valid tap and dismissed by either listener of the login request.
     */
    private ProgressDialog mDialogSpinner;

    public SignInFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sign_in, container, false);

        mEtEmail = view.findViewById(R.id.et_sign_in_fragment_email);
        mEtPassword = view.findViewById(R.id.et_sign_in_fragment_password);

        Button mBtnSignIn = view.findViewById(R.id.button_sign_in_fragment_sign_in);
        mBtnSignIn.setOnClickListener(v -> {
            if (validateInputFields()) {
                mDialogSpinner = ProgressDialog.show(getActivity(), "", "Login in progress...", true);
                login();
            }
        });

        view.findViewById(R.id.forgot_password).setOnClickListener(v -> FragmentHelper.addFragment(getActivity(), new ForgotPasswordFragment(), null, true));
        view.findViewById(R.id.create_account).setOnClickListener(v -> FragmentHelper.addFragment(getActivity(), new CreateAccountStep1Fragment(), null, true));

        return view;
    }

    private boolean validateInputFields() {
        boolean cancel = false;
        View focusView = null;
        // Errors from an earlier attempt are cleared first, so only current problems are shown.
        mEtEmail.setError(null);
        mEtPassword.setError(null);

        String email = mEtEmail.getText().toString();
        String password = mEtPassword.getText().toString();

        if (TextUtils.isEmpty(email)) {
            mEtEmail.setError(getContext().getResources().getString(R.string.email_empty_edit_text_error));
            focusView = mEtEmail;
            cancel = true;
        } else if (!CreateAccountStep1Fragment.VALID_EMAIL_ADDRESS_REGEX.matcher(email).matches()) {
            mEtEmail.setError(getContext().getResources().getString(R.string.email_invalid_edit_text_error));
            focusView = mEtEmail;
            cancel = true;
        }

        if (TextUtils.isEmpty(password)) {
            mEtPassword.setError(getContext().getResources().getString(R.string.password_empty_edit_text_error));
            focusView = mEtPassword;
            cancel = true;
        }

        // focusView is the last failing field: with a bad email and an empty password, focus goes
        // to the password.
        if (cancel) {
            focusView.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Stores what the server answers as RegistrationFragment stores a tenant's registration.
     */
    private void login() {
        JSONObject json = new JSONObject();
        // The trimmed email is what is sent and, on success, what is stored as users_email.
        final String email = mEtEmail.getText().toString().trim();
        try {
            json.put("username", email);
            // The password is trimmed before sending, while validation checks the untrimmed text.
            json.put("password", mEtPassword.getText().toString().trim());
            json.put("client_id", Storage.getString("client_id", ""));
            json.put("client_secret", Storage.getString("client_secret", ""));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        WLJsonRequest loginRequest = AuthenticationServices.friendlyLoginUser(getActivity(), json,
                (response) -> {
                    try {
                        Storage.putString("users_email", email);
                        Storage.putString("access_token", response.getString("access_token"));
                        Storage.putString("refresh_token", response.getString("refresh_token"));
                        // access_token, refresh_token, resource_url and namespace are required: a
                        // missing one throws JSONException, which keeps whatever was already
                        // stored and skips navigation.
                        Storage.putString("resource_url", response.getString("resource_url"));
                        Storage.putString("namespace", response.getString("namespace"));
                        // Names are optional in the answer; without them their keys are left as
                        // they were in Storage.
                        if(response.has("first_name"))  {
                            Storage.putString("first_name", response.getString("first_name"));
                        }
                        if(response.has("last_name"))  {
                            Storage.putString("last_name", response.getString("last_name"));
                        }
                        Storage.putString("user_type", "friendly");

                        mDialogSpinner.dismiss();
                        navigateToMain();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, (VolleyError error) -> {
                    // Dismissed before parsing, so the spinner closes even when the error body
                    // cannot be read.
                    mDialogSpinner.dismiss();
                    try {
                        // The same lookup as in password renewal: the body's error_code keys the
                        // application's table, and a missing body, a body that is not JSON or an
                        // unknown code ends in the catch with no toast.
                        JSONObject errorResObj = new JSONObject(String.valueOf(error.getMessage()));
                        String errorCode = errorResObj.getString("error_code");
                        if(((SmartAccessApplication)getActivity().getApplication()).errorCodesGiven)    {
                            String errorMsg = ((SmartAccessApplication)getActivity().getApplication()).getErrorCodes().getString(errorCode);
                            Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
                        }
                        else    {
                            ((SmartAccessApplication)getActivity().getApplication()).serErrorCodes();
                            // Fetching the table again lets a later failure show a specific
                            // message.
                            Toast.makeText(getActivity(), "Error. Please try again.", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
        );

        HttpRequestServiceQueue.getInstance().addRequestInQueue(loginRequest);
    }
}
