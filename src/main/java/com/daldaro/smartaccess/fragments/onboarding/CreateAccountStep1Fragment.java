/*
 * Collects and checks an email address as the first step of account creation, then asks the server
 * how signup should continue. When the input passes validateInputFields, registration() posts the
 * email and client credentials through AuthenticationServices.verifyEmail. It stores the returned
 * user type and, for tenants, the supported registration modes and social providers. It then
 * pushes RegistrationFragment if verification is skipped, or CheckEmailFragment otherwise, passing
 * the email in a bundle. A spinner covers the time between sending the request and receiving
 * either callback.
 */
package com.daldaro.smartaccess.fragments.onboarding;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.facebook.internal.Utility;
import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.SmartAccessApplication;
import com.daldaro.smartaccess.helper.FragmentHelper;
import com.daldaro.smartaccess.helper.Log;
import com.daldaro.smartaccess.helper.Storage;
import com.daldaro.smartaccess.requests.AuthenticationServices;
import com.daldaro.smartaccess.requests.HttpRequestServiceQueue;
import com.daldaro.smartaccess.requests.WLJsonRequest;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountStep1Fragment extends Fragment {

    private static final String TAG = CreateAccountStep1Fragment.class.getSimpleName();

    public static final Pattern VALID_EMAIL_ADDRESS_REGEX = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

    private EditText mEtEmail;
    private Button mBtnContinue;
    private ProgressDialog mDialogSpinner;

    public CreateAccountStep1Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.create_account_step_one, container, false);

        mEtEmail = view.findViewById(R.id.et_create_account_step_1_email);
        mBtnContinue = view.findViewById(R.id.button_create_account_step_1_continue);
        // registration() runs only when validation passes, so no request is sent for empty or
        // malformed input.
        mBtnContinue.setOnClickListener(v -> {
            if (validateInputFields()) {
                registration();
            }
        });

        view.findViewById(R.id.sign_in).setOnClickListener(v -> FragmentHelper.goToRoot(getActivity()));

        return view;
    }

    public boolean validateInputFields() {
        boolean cancel = false;
        EditText focusView = null;
        // Clears the error from an earlier attempt, so the error shown always matches the current
        // text.
        mEtEmail.setError(null);

        String email;

        email = mEtEmail.getText().toString();

        // An empty field gets its own message; only non-empty text is checked against the pattern.
        if (TextUtils.isEmpty(email)) {
            mEtEmail.setError(getContext().getResources().getString(R.string.email_empty_edit_text_error));
            focusView = mEtEmail;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEtEmail.setError(getContext().getResources().getString(R.string.email_invalid_edit_text_error));
            focusView = mEtEmail;
            cancel = true;
        }

        if (cancel) {
            // focusView is set whenever cancel is true, so the field with the error takes focus.
            focusView.requestFocus();
            return false;
        }

        return true;
    }

    private boolean isEmailValid(String email) {
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(email);
        return matcher.matches();
    }

    public void registration() {
        showSpinnerDialog();

        JSONObject json = new JSONObject();
        // Not trimmed here, but it already passed the anchored pattern, which rejects leading or
        // trailing spaces.
        final String email = mEtEmail.getText().toString();
        try {
            json.put("email", email); // Add the users email info to the request
            json.put("client_id", Storage.getString("client_id", ""));
            json.put("client_secret", Storage.getString("client_secret", ""));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The request body holds the client secret, so only the email is logged
        Log.i(TAG, "email: " + email);
        final WLJsonRequest registrationRequest = AuthenticationServices.verifyEmail(SmartAccessApplication.getAppContext(), json,
                response -> {
                    Log.i(TAG, response.toString());
                    try {
                        // "skip_verification" decides the next screen: true goes straight to
                        // RegistrationFragment, false goes to CheckEmailFragment.
                        boolean emailVerified = response.getBoolean("skip_verification");
                        String user_type = response.getString("user_type");
                        // Stored for RegistrationFragment, which reads "user_type" to choose
                        // between the tenant and visitor registration calls.
                        Storage.putString("user_type", user_type);

                        // Only tenants get "supported_registration". Social providers are saved
                        // only when it is "both" or "social", so for other values any earlier
                        // "supported_socials" set is left unchanged.
                        if(user_type.equals("tenant"))   {
                            Storage.putString("supported_registration",response.getString("supported"));
                            if(response.getString("supported").equals("both") || response.getString("supported").equals("social"))   {
                                // The Facebook SDK helper turns the "social" JSON array into
                                // strings; copying them into a set drops repeated provider names.
                                List<String> socialList = Utility.jsonArrayToStringList(response.getJSONArray("social"));
                                Set<String> s = new HashSet<>(socialList);
                                Storage.putStringSet("supported_socials", s);
                            }
                        }

                        hideSpinnerDialog();
                        final Fragment fragment;
                        // The chosen fragment is added with the back-stack flag true, so going
                        // back returns to this email step.
                        if(emailVerified==true){
                            fragment = new RegistrationFragment();
                        }
                        else{
                            fragment = new CheckEmailFragment();
                        }
                        final Bundle bundle = new Bundle();
                        bundle.putString("email", email);
                        FragmentHelper.addFragment(getActivity(), fragment, bundle, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
                    hideSpinnerDialog();
                    try {
                        // Same error handling as the other onboarding screens: parse "error_code"
                        // from the message, then show the mapped text or a generic retry text.
                        JSONObject errorResObj = new JSONObject(String.valueOf(error.getMessage()));
                        String errorCode = errorResObj.getString("error_code");
                        if(((SmartAccessApplication)getActivity().getApplication()).errorCodesGiven == true)    {
                            String errorMsg = ((SmartAccessApplication)getActivity().getApplication()).getErrorCodes().getString(errorCode);
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                        }
                        else    {
                            ((SmartAccessApplication)getActivity().getApplication()).serErrorCodes();
                            Toast.makeText(getContext(), "Error. Please try again.", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
        );

        HttpRequestServiceQueue.getInstance().addRequestInQueue(registrationRequest);
    }

    public void showSpinnerDialog() {
        mDialogSpinner = ProgressDialog.show(getContext(), "", "Registration in progress...", true);
    }

    public void hideSpinnerDialog() {
        mDialogSpinner.dismiss();
    }
}
