/*
 * Runs the welcome screen for door access: it tracks which of the user's doors are in beacon
 * range, lets the user pick one, and asks for that door to be opened. The building name and door
 * list given through setBuildingName and setListOfMyDoors are read in onCreateView. That method
 * wires the views, registers three broadcast receivers and passes the doors to the application so
 * it can start region scanning. Beacon-discovered and region-exited broadcasts add and remove
 * names in doorsList, and keep tempExtension and the open button's colour in step with the
 * selected door. Pressing the button broadcasts an open-door request behind a spinner, and a
 * "DOOR_OPEN_INTENT" broadcast closes that spinner; friendly or social users also get a shareable
 * intercom code.
 */
package com.daldaro.smartaccess.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.daldaro.smartaccess.MainActivity;
import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.SmartAccessApplication;
import com.daldaro.smartaccess.fragments.guest_keys.CreateOrEditGuestKeyFragment;
import com.daldaro.smartaccess.helper.FragmentHelper;
import com.daldaro.smartaccess.helper.Log;
import com.daldaro.smartaccess.helper.Storage;
import com.daldaro.smartaccess.requests.HttpRequestServiceQueue;
import com.daldaro.smartaccess.requests.VouchersRequestService;
import com.daldaro.smartaccess.requests.WLJsonRequest;

import java.util.ArrayList;
import java.util.List;

import model.app_config.Door;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeFragment extends Fragment {

    private static final String TAG = "WelcomeFragment";

    private String message = "";
    private String buildingName = "";
    private TextView createKeyButton;
    private TextView buildingNameTV;
    private TextView doorTitle;
    private Button openDoorButton;
    private ImageView doorsInRangeHolder;
    /**
     * Names of the doors now in beacon range, in the order they were found; index 0 is the default
     * selection, and discovery never adds a name twice.
     */
    private List<String> doorsList = new ArrayList<>();
    private BeaconDiscoveredReceiver beaconDescoveredReciever;
    private ExitedBeaconRegionReceiver exitedBeaconRegionReceiver;
    /**
     * Iterated by both beacon receivers and by findDoorByName without a null check, so it must be
     * set before the view is created or any beacon broadcast arrives.
     */
    private List<Door> listOfMyDoors;
    /**
     * Extension of the door the open button acts on; null or empty means no door is selected, and
     * the button then shows the "open door" alert instead.
     */
    private String tempExtension;
    private BroadcastReceiver doorOpenReceiver;
    private AlertDialog openDoorAlertDialog;
    private TextView intercomNumber;
    /**
     * Stays empty until the intercom response sets it; the holder shares whatever value it has at
     * tap time.
     */
    private String intercomCode = "";
    /**
     * Shown while an open request is pending; closed by doorOpenReceiver, or by openDoor when the
     * request cannot be sent.
     */
    private ProgressDialog spinnerDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.welcome_layout, container, false);

        openDoorButton = view.findViewById(R.id.open_door_id);
        // Grey until a door comes into range; the receivers switch it to green or red.
        setButtonBackgoundDrawable(openDoorButton, R.drawable.grey_button_selector);
        createKeyButton = view.findViewById(R.id.create_key_button);
        buildingNameTV = view.findViewById(R.id.buildingName);
        buildingNameTV.setText(buildingName);
        doorTitle = view.findViewById(R.id.doorTitle);
        doorsInRangeHolder = view.findViewById(R.id.doorsInRangeHolder);
        // The picker opens only when at least one door is in range.
        doorsInRangeHolder.setOnClickListener(v -> {
            if(!doorsList.isEmpty())
                showAlertDialog();
        });
        intercomNumber = view.findViewById(R.id.intercomNumber);
        view.findViewById(R.id.intercomCodeHolder).setOnClickListener(v -> shareIntercomCode(intercomCode));

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Whatever NOTIFICATOR_TYPE the broadcast carries, it ends by closing the spinner, which
        // ends the wait started by the open button.
        doorOpenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String callType = intent.getStringExtra("NOTIFICATOR_TYPE");
                switch (callType) {
                    case "CALL_ERROR":
                        break;
                    case "CALL_BUSY":
                        break;
                }
                if (spinnerDialog != null)
                    spinnerDialog.dismiss();
            }
        };

        // RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts to this receiver.
        ContextCompat.registerReceiver(getContext(), doorOpenReceiver, new IntentFilter("DOOR_OPEN_INTENT"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Bluetooth is switched on when it is off, because beacon ranging needs it.
        if (!mBluetoothAdapter.isEnabled()){
            mBluetoothAdapter.enable();
        }

        beaconDescoveredReciever = new BeaconDiscoveredReceiver();
        exitedBeaconRegionReceiver = new ExitedBeaconRegionReceiver();
        ContextCompat.registerReceiver(getContext(), beaconDescoveredReciever, new IntentFilter("com.daldaro.smartaccess.BEACON_DISCOVERED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getContext(), exitedBeaconRegionReceiver, new IntentFilter("com.daldaro.smartaccess.EXITED_REGION"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Built once and reused by showOpenDoorAlertDialog each time the button is pressed with no
        // door selected.
        openDoorAlertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getContext().getResources().getString(R.string.alert_dialog_open_door_title))
                .setMessage(getContext().getResources().getString(R.string.alert_dialog_open_door_message))
                .setCancelable(false)
                .setNeutralButton("OK", (dialog, which) -> {
                    dialog.dismiss();
                })
                .create();

        // The spinner is created before openDoor, because openDoor's failure paths dismiss it and
        // would throw if it were still null.
        openDoorButton.setOnClickListener(v -> {
            if (tempExtension != null && !tempExtension.isEmpty()) {
               spinnerDialog = ProgressDialog.show(getActivity(), "",
                  "Opening door...", true);
               openDoor(getTempExtension());
            } else
                showOpenDoorAlertDialog();
        });

        createKeyButton.setOnClickListener(v -> FragmentHelper.addFragment(getActivity(), new CreateOrEditGuestKeyFragment(), null, true));

        // Scanning starts only when the application is a SmartAccessApplication, and it uses
        // listOfMyDoors as it was set before the view was created.
        if(getActivity().getApplication() instanceof SmartAccessApplication)
            ((SmartAccessApplication) getActivity().getApplication()).setMyRegionsAndStartScanning(listOfMyDoors);

        // Only friendly or social users fetch an intercom code. With a stored sip_id, the request
        // waits 3000 ms; without one, it is sent at once with an empty sip_id.
        if(Storage.getString("user_type", "").equals("friendly") || Storage.getString("user_type", "").equals("social")) {

            if(!Storage.getString("sip_id", "").isEmpty()) {
                new Handler().postDelayed(() -> getIntercomCallingCode(),3000);
            } else {
                getIntercomCallingCode();
            }
        }

        return view;
    }

    /**
     * Shows a single-choice list of in-range door names with index 0 preselected. A tap takes
     * effect at once: it sets the title, the extension and a green button. If the name no longer
     * matches a door, the button turns grey and the old extension stays. OK and Cancel both just
     * dismiss, so Cancel does not undo a tap.
     */
    private void showAlertDialog(){
        AlertDialog.Builder builderMultiple = new AlertDialog.Builder(getActivity());

        builderMultiple.setSingleChoiceItems(doorsList.toArray(new String[doorsList.size()]), 0, (dialog, selectedIndex) -> {
            Door selectedDoor = findDoorByName(doorsList.get(selectedIndex));
            if (selectedDoor != null) {
                doorTitle.setText(doorsList.get(selectedIndex));
                setTempExtension(selectedDoor.getDoorExten());
                setButtonBackgoundDrawable(openDoorButton, R.drawable.green_button_selector);
            } else
                setButtonBackgoundDrawable(openDoorButton, R.drawable.grey_button_selector);
        });

        final AlertDialog alert = builderMultiple.create();

        alert.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getResources().getString(android.R.string.ok), (dialog, which) -> alert.dismiss());
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getActivity().getResources().getString(android.R.string.cancel), (dialog, which) -> alert.dismiss());

        alert.setCanceledOnTouchOutside(false);

        alert.show();
    }

    /**
     * Posts {"sip_id": stored id} through the shared request queue. The code is stored and shown
     * only when display_code is true, so otherwise the previous value remains; JSON and network
     * errors are only logged.
     */
    private void getIntercomCallingCode(){
        String sipId = Storage.getString("sip_id", "");
        JSONObject body = new JSONObject();
        try {
            body.put("sip_id", sipId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WLJsonRequest stringRequest = VouchersRequestService.getIntercomCallingCode(SmartAccessApplication.getAppContext(), body, response -> {
            try {
                if(response.getBoolean("display_code")) {
                    intercomCode = response.getString("intercom_code");
                    intercomNumber.setText(response.getString("intercom_code"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> Log.d(TAG, "onResponse: error: " + error.getMessage()));
        HttpRequestServiceQueue.getInstance().addRequestInQueue(stringRequest);
    }

    /**
     * Builds the text as first name + localized message + code, with no separator added here, and
     * offers it as text/plain through the system chooser.
     */
    private void shareIntercomCode(String code){
        String firstName = Storage.getString("first_name", "");

        String message = firstName + getContext().getString(R.string.intercom_code_message) + code;

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.setType("text/plain");
        getActivity().startActivity(Intent.createChooser(sendIntent, getContext().getText(R.string.intercom_code_send_to)));
    }

    /**
     * Skipped while the fragment has no activity, because the drawable lookup needs a context and
     * receivers can fire outside that window.
     */
    private void setButtonBackgoundDrawable(Button button, int drawable){
        if(getActivity() != null) {
            button.setBackground(ContextCompat.getDrawable(getActivity(), drawable));
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setListOfMyDoors(List<Door> listOfMyDoors) {
        this.listOfMyDoors = listOfMyDoors;
    }

    // Major and minor are given as hex strings.
    private boolean isEqualBeacons(String idFromIntent, String name, String uuid, String major, String minor){
        // The door's major and minor are parsed as hex, so "1A" becomes 26, and they are compared
        // in the library's string form of that number, not as the hex text. A non-hex value throws
        // NumberFormatException. The three identifier strings are concatenated exactly like the
        // broadcast id, with nothing between them.
        Region region = new Region(name, Identifier.parse(uuid), Identifier.fromInt(Integer.valueOf(major, 16)), Identifier.fromInt(Integer.valueOf(minor, 16)));
        String actualUUID = region.getId1().toString() + region.getId2().toString() + region.getId3().toString();
        return (idFromIntent.equals(actualUUID));
    }

    /**
     * Exact, case-sensitive match against the in-range names.
     */
    private boolean isDoorPresentInSpinner(String fromIntentDoorName){
        for (int i = 0; i < doorsList.size(); i++) {
            if (doorsList.get(i).equals(fromIntentDoorName))
                return true;
        }
        return false;
    }

    /**
     * Returns the first door with that exact name, or null when none matches; if two doors share a
     * name, the later one is never found.
     */
    private Door findDoorByName(String name){
        for (Door door: listOfMyDoors) {
            if (door.getName().equals(name)){
                return door;
            }
        }
        return null;
    }
    @Override
    public void onDestroyView(){
        // Undoes the registrations of onCreateView.
        getContext().unregisterReceiver(doorOpenReceiver);
        getContext().unregisterReceiver(beaconDescoveredReciever);
        getContext().unregisterReceiver(exitedBeaconRegionReceiver);
        super.onDestroyView();
    }

    private String getTempExtension(){
        return tempExtension;
    }

    private void setTempExtension(String tempExtension){
        this.tempExtension = tempExtension;
    }

    /**
     * Broadcasts OPEN_DOOR_CALL with the extension and action DOOR_OPEN. The host activity must be
     * a MainActivity, or the cast fails. The outcome arrives later as DOOR_OPEN_INTENT, which
     * closes the spinner.
     */
    private void openDoor(String doorExtension) {
        Log.i(TAG, "Open door:: " + doorExtension);
        MainActivity activity = (MainActivity) getActivity();
        // Without a connected service, nothing is sent, the attempt is logged and the spinner
        // dismissed.
        if (activity.isServiceConnected()) {
            try {
                Intent openDoorIntent = new Intent("com.daldaro.smartaccess.OPEN_DOOR_CALL");
                // Limiting the broadcast to this app's package keeps the extension within the app.
                openDoorIntent.setPackage(getActivity().getPackageName());
                openDoorIntent.putExtra("extension", doorExtension);
                openDoorIntent.putExtra("action", "DOOR_OPEN");
                getActivity().sendBroadcast(openDoorIntent);
                Log.i(TAG, "Calling...");
            } catch (Exception e) {
                Log.e(TAG, "Can't get back the call", e);
                spinnerDialog.dismiss();
            }
        } else {
            // No door-open answer will come to dismiss the spinner.
            Log.e("IntercomFragment", "Service not connected.");
            spinnerDialog.dismiss();
        }
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    /**
     * Matches the beacon in the uuid, major and minor extras against each door, stopping at the
     * first match, and adds that door's name if it is new. It selects the door only when it is the
     * only one in range. For example, if A is found and then B, A is selected and B is only added
     * to the picker, because the list size is then 2.
     */
    private class BeaconDiscoveredReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String fromIntentUUID = intent.getStringExtra("uuid");
            String fromIntentMajor = intent.getStringExtra("major");
            String fromIntentMinor = intent.getStringExtra("minor");
            String beaconIdFromIntent = fromIntentUUID + fromIntentMajor + fromIntentMinor;

            for (int i = 0; i < listOfMyDoors.size(); i++){
                Door door = listOfMyDoors.get(i);
                if (isEqualBeacons(beaconIdFromIntent, door.getName(), door.getUuid(), door.getMajor(), door.getMinor())) {
                    if (!isDoorPresentInSpinner(door.getName())){
                        doorsList.add(door.getName());
                    }
                    if(doorsList.size() == 1) {
                        doorTitle.setText(doorsList.get(0));
                        setTempExtension(door.getDoorExten());
                        setButtonBackgoundDrawable(openDoorButton, R.drawable.green_button_selector);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Acts only when the departing beacon matches a door that is in the list. The first remaining
     * name then becomes the selection, replacing any pick made in the picker. For example, with
     * [A, B] and B picked, A leaving gives [B] and B selected. With no doors left, the extension
     * is cleared, so the button falls back to the alert, and it turns red.
     */
    private class ExitedBeaconRegionReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromIntentUUID = intent.getStringExtra("uuid");
            String fromIntentMajor = intent.getStringExtra("major");
            String fromIntentMinor = intent.getStringExtra("minor");
            String beaconIdFromIntent = fromIntentUUID + fromIntentMajor + fromIntentMinor;

            Log.i(TAG, "Beacon region left: " + beaconIdFromIntent);
            for (int i = 0; i < listOfMyDoors.size(); i++){
                Door door = listOfMyDoors.get(i);
                if (isEqualBeacons(beaconIdFromIntent, door.getName(), door.getUuid(), door.getMajor(), door.getMinor())
                        && isDoorPresentInSpinner(door.getName())) {
                    // Removes by value, so the first occurrence of the name goes.
                    doorsList.remove(door.getName());
                    if(!doorsList.isEmpty()) {
                        Door doorReference = findDoorByName(doorsList.get(0));
                        if (doorReference != null) {
                            doorTitle.setText(doorsList.get(0));
                            setTempExtension(doorReference.getDoorExten());
                            setButtonBackgoundDrawable(openDoorButton, R.drawable.green_button_selector);
                        } else {
                            setButtonBackgoundDrawable(openDoorButton, R.drawable.red_button_selector);
                        }
                    } else {
                        setTempExtension("");
                        setButtonBackgoundDrawable(openDoorButton, R.drawable.red_button_selector);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Reuses the single dialog built in onCreateView rather than building a new one each time.
     */
    private void showOpenDoorAlertDialog(){
        openDoorAlertDialog.show();
    }
}
