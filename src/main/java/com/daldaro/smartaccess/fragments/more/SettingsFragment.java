/*
 * Loads the opt-in state for the stored sip_id when the view is created and shows it in the
 * switch, then sends an opt-in or opt-out request each time the user flips it. The switch's
 * listener is detached around every programmatic change, so only user flips reach the server; on a
 * failed request showError flips the switch back and shows a toast.
 */
package com.daldaro.smartaccess.fragments.more;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.SmartAccessApplication;
import com.daldaro.smartaccess.helper.FragmentHelper;
import com.daldaro.smartaccess.helper.Log;
import com.daldaro.smartaccess.helper.Storage;
import com.daldaro.smartaccess.requests.DigitalDirectoryService;
import com.daldaro.smartaccess.requests.HttpRequestServiceQueue;
import com.daldaro.smartaccess.requests.WLJsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whether this tenant's name is shown in the building's digital directory. The switch shows the
 * server's opt-in state; turning it opts in or out.
 */
public class SettingsFragment extends Fragment {

    private static final String TAG = "SettingsFragment";

    @BindView(R.id.displayNameInDigitalDir)
    Switch displayNameInDigitalDir;

    /**
     * A single listener instance, so the same object can be detached and reattached around
     * programmatic changes.
     */
    private final CompoundButton.OnCheckedChangeListener optInListener = (button, isChecked) -> setOptIn(isChecked);

    @OnClick(R.id.button_cancel)
    void onClick() {
        FragmentHelper.popBackstack(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds the switch and the cancel click before the request below, whose response writes to
        // the switch.
        ButterKnife.bind(this, view);

        // The listener is attached only once this answers, so flips made before it, or after a
        // failed load, send nothing.
        WLJsonRequest request = DigitalDirectoryService.checkOptInStatus(SmartAccessApplication.getAppContext(), sipIdParams(), response -> {
            displayNameInDigitalDir.setOnCheckedChangeListener(null);
            // A missing optin key reads as false.
            displayNameInDigitalDir.setChecked(response.optBoolean("optin"));
            displayNameInDigitalDir.setOnCheckedChangeListener(optInListener);
        }, error -> Log.e(TAG, "Opt-in status not loaded: " + error));
        HttpRequestServiceQueue.getInstance().addRequestInQueue(request);
    }

    private void setOptIn(boolean optIn) {
        // A successful answer needs no action, since the switch already shows the new state.
        WLJsonRequest request = optIn
                ? DigitalDirectoryService.optInSipDevice(SmartAccessApplication.getAppContext(), sipIdParams(), response -> { }, error -> showError(!optIn))
                : DigitalDirectoryService.optOutSipDevice(SmartAccessApplication.getAppContext(), sipIdParams(), response -> { }, error -> showError(!optIn));
        HttpRequestServiceQueue.getInstance().addRequestInQueue(request);
    }

    /**
     * The switch goes back to the state the server still has.
     */
    private void showError(boolean serverState) {
        displayNameInDigitalDir.setOnCheckedChangeListener(null);
        // Example: turning the switch on fails, so serverState is false and the switch goes off
        // without sending an opt-out.
        displayNameInDigitalDir.setChecked(serverState);
        displayNameInDigitalDir.setOnCheckedChangeListener(optInListener);
        Toast.makeText(getContext(), "Error. Please try again.", Toast.LENGTH_LONG).show();
    }

    private JSONObject sipIdParams() {
        JSONObject params = new JSONObject();
        try {
            // With no stored sip_id the request carries an empty string.
            params.put("sip_id", Storage.getString("sip_id", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }
}
