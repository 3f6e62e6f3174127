/*
 * Lets a user ask for a password reset by email. Clicks on the submit and back buttons both go
 * through this fragment's onClick. Submit checks the address against the email pattern and then
 * sends it to AuthenticationServices.forgotPassword. On success it toasts the server's message and
 * replaces this screen with RenewPasswordFragment. Back pops the fragment back stack.
 */
package com.daldaro.smartaccess.fragments.onboarding;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.SmartAccessApplication;
import com.daldaro.smartaccess.helper.FragmentHelper;
import com.daldaro.smartaccess.helper.Log;
import com.daldaro.smartaccess.helper.Storage;
import com.daldaro.smartaccess.requests.AuthenticationServices;
import com.daldaro.smartaccess.requests.HttpRequestServiceQueue;
import com.daldaro.smartaccess.requests.WLJsonRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = ForgotPasswordFragment.class.getSimpleName();

    /**
     * The same pattern as CreateAccountStep1Fragment: case-insensitive, anchored, and requiring a
     * 2 to 6 letter final suffix.
     */
    public static final Pattern VALID_EMAIL_ADDRESS_REGEX = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

    private Button submitButton;
    private ImageView backButton;
    private TextView emailTextView;

    private View view;

    public ForgotPasswordFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.forgot_password, container, false);

        submitButton = view.findViewById(R.id.submit_password_forgot_button);
        submitButton.setOnClickListener(this);

        backButton = view.findViewById(R.id.back_password_forgot_button);
        backButton.setOnClickListener(this);

        emailTextView = view.findViewById(R.id.email_password_forgot);

        return view;
    }

    /**
     * Builds the body, queues the request, and returns at once; the UI reacts only in the
     * callbacks. No spinner is shown, so the screen stays usable while waiting.
     */
    private void sendRequestToServer(String email) {

        JSONObject requestBodyJson = new JSONObject();
        try {
            // The address goes under "username" here, not "email" as in the signup requests.
            requestBodyJson.put("username", email);
            requestBodyJson.put("client_id", Storage.getString("client_id", ""));
            requestBodyJson.put("client_secret", Storage.getString("client_secret", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The request body holds the client secret, so only the username is logged
        Log.i(TAG, "username: " + email);


        final WLJsonRequest jsonObjectRequest = AuthenticationServices.forgotPassword(SmartAccessApplication.getAppContext(), requestBodyJson,
                response -> {
                    Log.i(TAG, response.toString());
                    try {
                        String responseMsg = response.getString("message");

                        // The application context is used for the toast, so it does not depend on
                        // this fragment's context.
                        Toast.makeText(SmartAccessApplication.getAppContext(), responseMsg, Toast.LENGTH_LONG).show();
                        Fragment fragment = new RenewPasswordFragment();
                        // Replaces this fragment instead of adding on top of it, unlike the
                        // addFragment calls in the signup steps.
                        FragmentHelper.replaceFragment(getActivity(), fragment);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
                    try {
                        // Parses "error_code" from the error message. If errorCodesGiven is true,
                        // the mapped message is shown; otherwise serErrorCodes() is called and a
                        // generic message appears. An unparsable message only prints a stack
                        // trace.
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

        HttpRequestServiceQueue.getInstance().addRequestInQueue(jsonObjectRequest);
    }

    /**
     * Any earlier error is cleared first. Empty text and text that fails the pattern get separate
     * messages, and the field takes focus when either check fails.
     */
    private boolean validateInputFields() {
        boolean cancel = false;
        View focusView = null;
        emailTextView.setError(null);

        String email;

        email = emailTextView.getText().toString();

        if (TextUtils.isEmpty(email)) {
            // The empty case reuses the username-empty string resource.
            emailTextView.setError(getContext().getResources().getString(R.string.username_empty_edit_text_error));
            focusView = emailTextView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            emailTextView.setError(getContext().getResources().getString(R.string.email_invalid_edit_text_error));
            focusView = emailTextView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
            return false;
        }

        return true;
    }

    private boolean isEmailValid(String email) {
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(email);
        return matcher.matches();
    }

    @Override
    public void onClick(View view) {
        // One listener serves both buttons, so the view id picks the action. Ids other than these
        // two do nothing.
        switch (view.getId()) {
            case R.id.submit_password_forgot_button:
                if(validateInputFields()){
                    // The text is read again here instead of being passed from validation; both
                    // reads come from the same field.
                    sendRequestToServer(emailTextView.getText().toString());
                }
                break;
            case R.id.back_password_forgot_button:
                FragmentHelper.popBackstack(getActivity());
                break;
        }
    }
}
