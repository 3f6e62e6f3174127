/*
 * Lets the user confirm that their email address has been verified before continuing to account
 * registration. The activate button sends the email passed in the fragment arguments, along with
 * the client credentials from Storage, through AuthenticationServices.checkEmailStatus on the
 * shared HttpRequestServiceQueue. A verified reply opens RegistrationFragment with the same email.
 * An unverified reply shows a fixed alert instead. A progress spinner is shown while the request
 * is in flight and is dismissed by whichever callback runs first.
 */
package com.daldaro.smartaccess.fragments.onboarding;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

import org.json.JSONException;
import org.json.JSONObject;

public class CheckEmailFragment extends Fragment {

    private static final String TAG = CheckEmailFragment.class.getSimpleName();
    private ProgressDialog mDialogSpinner;
    /**
     * Built once in onCreateView and shown again on every unverified reply, so repeated taps reuse
     * the same dialog.
     */
    private AlertDialog mEmailNotVerifiedAlertDialog;

    private Button signIn;
    private Button mBtnBack;
    private View view;

    public CheckEmailFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.check_email, container, false);

        // Not cancelable, so only the OK button closes it; back presses and taps outside leave it
        // open.
        mEmailNotVerifiedAlertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getContext().getResources().getString(R.string.alert_dialog_email_not_verified_title))
                .setMessage(getContext().getResources().getString(R.string.alert_dialog_email_not_verified_message))
                .setCancelable(false)
                .setNeutralButton("OK", (dialog, which) -> dialog.dismiss())
                .create();

        mBtnBack = view.findViewById(R.id.checkEmailBack);
        mBtnBack.setOnClickListener(view -> FragmentHelper.popBackstack(getActivity()));

        view.findViewById(R.id.sign_in).setOnClickListener(view -> FragmentHelper.goToRoot(getActivity()));

        signIn = view.findViewById(R.id.activate);
        // Each tap sends a new request and creates a new spinner, replacing the one held in
        // mDialogSpinner.
        signIn.setOnClickListener(view -> {

            // Shown before the request is queued so that mDialogSpinner is already set when the
            // response or error callback dismisses it.
            showSpinnerDialog();

            JSONObject json = new JSONObject();
            // The caller must put an "email" string in the arguments. It is trimmed here, and the
            // trimmed value is what gets forwarded to RegistrationFragment.
            String email = getArguments().getString("email").trim();

            try {
                json.put("email", email);
                // A missing stored credential is sent as an empty string rather than being left
                // out of the body.
                json.put("client_id", Storage.getString("client_id", ""));
                json.put("client_secret", Storage.getString("client_secret", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            final WLJsonRequest checkEmailRequest = AuthenticationServices.checkEmailStatus(
                    SmartAccessApplication.getAppContext(), json,
                    response -> {
                        Log.i(TAG, response.toString());
                        try {
                            // The spinner is hidden only after "verified" has been read; a reply
                            // without that key goes to the JSONException branch.
                            boolean verified = response.getBoolean("verified");
                            hideSpinnerDialog();
                            if (verified) {
                                final RegistrationFragment fragment = new RegistrationFragment();
                                final Bundle bundle = new Bundle();
                                bundle.putString("email", email);
                                FragmentHelper.addFragment(getActivity(), fragment, bundle, true);
                            } else {
                                showmEmailNotVerifiedAlertDialog();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }, error -> {
                            hideSpinnerDialog();
                            try {
                                // The error message is expected to be a JSON object carrying
                                // "error_code". A null message becomes the text "null", which is
                                // not an object, so parsing throws and no toast is shown.
                                JSONObject errorResObj = new JSONObject(String.valueOf(error.getMessage()));
                                String errorCode = errorResObj.getString("error_code");
                                // When errorCodesGiven is true, the code is looked up in
                                // getErrorCodes() and that text is shown. Otherwise
                                // serErrorCodes() is called and a generic message is shown.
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

            HttpRequestServiceQueue.getInstance().addRequestInQueue(checkEmailRequest);
        });

        return view;
    }

    private void showSpinnerDialog() {
        // The final true makes the dialog indeterminate: a spinner with no progress value.
        mDialogSpinner = ProgressDialog.show(getContext(), "", "Checking for email verification...", true);
    }

    private void hideSpinnerDialog() {
        mDialogSpinner.dismiss();
    }

    private void showmEmailNotVerifiedAlertDialog() {
        mEmailNotVerifiedAlertDialog.show();
    }
}
