/*
 * Lists the guest's active access keys, marks a key as in range while a beacon of one of its doors
 * is seen, and opens a door by broadcasting the key's access token plus that door's exten.
 * loadActive fetches the tokens, parses them into MyKey and DoorModel objects and swaps them into
 * the list the adapter shows. The beacon discovery and exit receivers then set each key's in-range
 * flag and fill or clear tempExtern. Using a key shows a spinner, which a DOOR_OPEN_INTENT
 * broadcast or a failed send dismisses, and reloads the list two seconds later. onDestroyView
 * unregisters the four receivers that onViewCreated registers.
 */
package com.daldaro.smartaccess.fragments.my_keys;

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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.daldaro.smartaccess.MainActivity;
import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.SmartAccessApplication;
import com.daldaro.smartaccess.adapters.MyKeysRecyclerAdapter;
import com.daldaro.smartaccess.fragments.my_keys.model.DoorModel;
import com.daldaro.smartaccess.fragments.my_keys.model.MyKey;
import com.daldaro.smartaccess.helper.Log;
import com.daldaro.smartaccess.requests.HttpRequestServiceQueue;
import com.daldaro.smartaccess.requests.VouchersRequestService;
import com.daldaro.smartaccess.requests.WLJsonRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyKeysFragment  extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    private static final String TAG = "MyKeysFragment";


    @BindView(R.id.expandableListView)
    RecyclerView expandableListView;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.noDataIndicator)
    LinearLayout noDataIndicator;
    @BindView(R.id.swipeRefresh)
    SwipeRefreshLayout swipeRefresh;

    private MyKeysRecyclerAdapter.UseTokenListener useAccessTokenListener;

    /**
     * Replaced each time a key is used; dismissed by doorOpenReciver, or by openDoor when the open
     * request cannot be sent.
     */
    private ProgressDialog spinnerDialog;

    private String doorNumber = "";
    // The exten of the door last seen in range, per key (token id).
    private Map<String, String> tempExtern = new HashMap<>();

    /**
     * The adapter is built on this same list instance, so loads change its contents in place and
     * never reassign the field.
     */
    private List<MyKey> myKeyModelList = new ArrayList<>();

    private MyKeysRecyclerAdapter recyclerAdapter;

    private BeaconDiscoveredReceiver beaconDescoveredReciever;
    private ExitedBeaconRegionReceiver exitedBeaconRegionReceiver;
    private BroadcastReceiver doorOpenReciver;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_keys, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fills the @BindView fields; the steps below would hit null views without it.
        ButterKnife.bind(this, view);
        swipeRefresh.setOnRefreshListener(this);
        expandableListView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        expandableListView.setLayoutManager(layoutManager);

        recyclerAdapter = new MyKeysRecyclerAdapter(myKeyModelList);
        // The options-menu action on a key deletes it on the server by its token id.
        recyclerAdapter.setOnOptionsMenuAction(key -> {
            deleteToken(key.getTokenId());
        });
        expandableListView.setAdapter(recyclerAdapter);
        // Registered before loadActive, which creates expandedIndices, and before the beacon
        // receivers are registered at the end of this method.
        getContext().registerReceiver(reciver, new IntentFilter("CALL_NOTIFICATOR"));
        loadActive();

        // Appends the exten of the door last seen for this key, or nothing if none is in range:
        // access token "ABC" with exten "12#3" sends "ABC12#3".
        useAccessTokenListener = key -> {
            String exten = tempExtern.containsKey(key.getTokenId()) ? tempExtern.get(key.getTokenId()) : "";
            Log.i(TAG, key.getAccessToken() + exten);
            // The spinner must exist before openDoor runs, because openDoor dismisses it on both
            // of its failure paths.
            spinnerDialog = ProgressDialog.show(getActivity(), "", "Opening the door...", true);
            openDoor(key.getAccessToken() + exten);
            // Not refreshed if the screen was left in the meantime.
            new Handler().postDelayed(() -> {if (getActivity() != null) refresh();}, 2000);
        };

        // Switches Bluetooth on without asking when it is off, because the in-range state comes
        // only from beacon broadcasts.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }

        doorOpenReciver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every NOTIFICATOR_TYPE ends in the same dismiss: busy and error take the case
                // branch, and all other values take the default branch.
                switch (intent.getStringExtra("NOTIFICATOR_TYPE")) {
                    case "CALL_BUSY":
                    case "CALL_ERROR":
                        if (spinnerDialog != null) {
                            spinnerDialog.dismiss();
                        }
                        break;
                    default:
                        if (spinnerDialog != null) {
                            spinnerDialog.dismiss();
                        }
                }
            }
        };

        getContext().registerReceiver(doorOpenReciver, new IntentFilter("DOOR_OPEN_INTENT"));

        // Registered last, after loadActive has set expandedIndices, which both receivers clear on
        // every broadcast.
        beaconDescoveredReciever = new BeaconDiscoveredReceiver();
        exitedBeaconRegionReceiver = new ExitedBeaconRegionReceiver();
        getContext().registerReceiver(beaconDescoveredReciever, new IntentFilter("com.daldaro.smartaccess.BEACON_DISCOVERED"));
        getContext().registerReceiver(exitedBeaconRegionReceiver, new IntentFilter("com.daldaro.smartaccess.EXITED_REGION"));
    }

    private void refresh() {
        loadActive();
        SmartAccessApplication application = ((SmartAccessApplication) getActivity().getApplication());
        application.setGuestRegionsAndStartScanning();
        Log.i(TAG, "REFRESH");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registrations of onViewCreated.
        getContext().unregisterReceiver(doorOpenReciver);
        getContext().unregisterReceiver(reciver);
        getContext().unregisterReceiver(beaconDescoveredReciever);
        getContext().unregisterReceiver(exitedBeaconRegionReceiver);
    }

    @Override
    public void onRefresh() {
        loadActive();
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Recreated empty on each loadActive and cleared by both beacon receivers.
     */
    private ArrayList<Integer> expandedIndices;

    /**
     * Posts {"type":"active"} to the guest-token endpoint. The response callback parses it and
     * replaces the shown keys; the error callback only logs.
     */
    private void loadActive() {
        JSONObject data = new JSONObject();
        try {
            data.put("type", "active");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        expandedIndices = new ArrayList<>();
        WLJsonRequest jsonRequest = VouchersRequestService.getGuestTimestampedAccessTokens(
                SmartAccessApplication.getAppContext(), data, response -> {
                    if (swipeRefresh!= null && swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                        Toast.makeText(getContext(), "Updated", Toast.LENGTH_LONG).show();
                    }
                    try {
                        JSONArray tokens = response.getJSONArray("tokens");
                        // The keys are built in a separate list first, so a JSONException partway
                        // through abandons the response and leaves the keys on screen unchanged.
                        List<MyKey> models = new ArrayList<>();
                        for (int i = 0; i < tokens.length(); i++) {
                            JSONArray doors = tokens.getJSONObject(i).getJSONArray("doors");
                            List<DoorModel> doorsModels = new ArrayList<>();
                            for (int j = 0; j < doors.length(); j++) {
                                // All five door fields are required; getString throws
                                // JSONException if any of them is missing.
                                doorsModels.add(new DoorModel(doors.getJSONObject(j).getString("exten"),
                                        doors.getJSONObject(j).getString("major"),
                                        doors.getJSONObject(j).getString("name"),
                                        doors.getJSONObject(j).getString("minor"),
                                        doors.getJSONObject(j).getString("uuid")));
                            }
                            // Every key starts out of range; only a later discovery broadcast sets
                            // inRange to true. tempExtern is keyed by token id, so it keeps its
                            // entries across reloads.
                            models.add(new MyKey(
                                    tokens.getJSONObject(i).getString("host_name"),
                                    tokens.getJSONObject(i).getString("building_name"),
                                    tokens.getJSONObject(i).getString("state"),
                                    tokens.getJSONObject(i).getString("city"),
                                    tokens.getJSONObject(i).getString("street"),
                                    tokens.getJSONObject(i).getString("until"),
                                    tokens.getJSONObject(i).getString("from"),
                                    tokens.getJSONObject(i).getString("host_exten"),
                                    tokens.getJSONObject(i).getString("token_id"),
                                    tokens.getJSONObject(i).getString("access_code"),
                                    doorsModels, false));
                        }
                        noDataIndicator.setVisibility(models.isEmpty() ? View.VISIBLE : View.GONE);
                        // Cleared and refilled in place because the adapter reads this exact list.
                        myKeyModelList.clear();
                        myKeyModelList.addAll(models);
                        recyclerAdapter.setUseTokenListener(useAccessTokenListener);
                        recyclerAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }, error -> {
                    Log.i(TAG, "onError: " + error.toString());
                });

        HttpRequestServiceQueue.getInstance().addRequestInQueue(jsonRequest);
    }

    /**
     * Shows the progress bar until the server answers. On success it reloads the keys, so the
     * deleted one drops out of the list; on error it only shows a toast.
     */
    private void deleteToken(String tokenId) {
        progressBar.setVisibility(View.VISIBLE);

        JSONObject data = new JSONObject();
        try {
            data.put("tokenId", tokenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WLJsonRequest jsonRequest = VouchersRequestService.deleteGuestAccessToken(
                SmartAccessApplication.getAppContext(), data, response -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(SmartAccessApplication.getAppContext(),
                            SmartAccessApplication.getAppContext().getString(R.string.token_success_delete),
                            Toast.LENGTH_SHORT).show();
                    loadActive();
                }, error -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(SmartAccessApplication.getAppContext(),
                            SmartAccessApplication.getAppContext().getString(R.string.error_with_deleting_token),
                            Toast.LENGTH_SHORT).show();
                });

        HttpRequestServiceQueue.getInstance().addRequestInQueue(jsonRequest);
    }

    public void setCallingHost(boolean isCallingHost)
    {

    }

    private final BroadcastReceiver reciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Turns call states into toasts. CALL_CALLING, CALL_ESTABLISHED and unknown types are
            // ignored.
            switch (intent.getStringExtra("NOTIFICATOR_TYPE"))
            {
                case "CALL_BUSY":
                    Toast.makeText(getActivity(), "Line busy.", Toast.LENGTH_SHORT).show();
                    break;
                case "CALL_CALLING":
                    break;
                case "CALL_ENDED":
                    Toast.makeText(getActivity(), "Call ended.", Toast.LENGTH_SHORT).show();
                    break;
                case "CALL_ERROR":
                    Toast.makeText(getActivity(), "An error occured.", Toast.LENGTH_SHORT).show();
                    break;
                case "CALL_ESTABLISHED":
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * The host activity must be MainActivity, because of the cast. Nothing is sent unless its
     * service is connected.
     */
    private void makeCall(String ext)
    {
        Log.i(TAG,"Call user: " + ext);
        if(((MainActivity)getActivity()).isServiceConnected())
        {
            try
            {
                Intent intent = new Intent("com.daldaro.smartaccess.OUTGOING_CALL");
                // setPackage limits delivery of the broadcast to this app's own receivers.
                intent.setPackage(getActivity().getPackageName());
                intent.putExtra("extension", ext);
                getActivity().sendBroadcast(intent);
                Log.i(TAG,"Calling...");
            }
            catch(Exception e)
            {
                Log.e(TAG, "Can't get back the call", e);
            }
        }
        else
        {
            Log.e("IntercomFragment", "Service not connected.");
        }
    }

    /**
     * Sends the combined token and exten as an OPEN_DOOR_CALL broadcast with action USE_KEY. It
     * expects spinnerDialog to be showing already.
     */
    private void openDoor(String exten)
    {
        Log.i(TAG,"Open door: " + exten);
        if(((MainActivity)getActivity()).isServiceConnected())
        {
            try
            {
                Intent intent = new Intent("com.daldaro.smartaccess.OPEN_DOOR_CALL");
                intent.setPackage(getActivity().getPackageName());
                intent.putExtra("extension", exten);
                intent.putExtra("action", "USE_KEY");

                getActivity().sendBroadcast(intent);
                Log.i(TAG,"calling...");
            }
            catch(Exception e)
            {
                Log.e(TAG, "Can't get back the call", e);
                spinnerDialog.dismiss();
            }
        }
        else
        {
            // No door-open answer will come to dismiss the spinner.
            Log.e("IntercomFragment", "Service not connected.");
            spinnerDialog.dismiss();
        }
    }

    /**
     * Takes a key out of range when a beacon of any of its doors leaves range, even if another of
     * its doors is still seen.
     */
    private class ExitedBeaconRegionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The id is uuid, major and minor joined without separators, the same form
            // isEqualBeacons builds for each door.
            String beaconId = intent.getStringExtra("uuid") + intent.getStringExtra("major") + intent.getStringExtra("minor");

            // Never null here, because loadActive ran in onViewCreated before this receiver was
            // registered.
            expandedIndices.clear();
            if (recyclerAdapter == null) {
                android.util.Log.e(TAG, "onReceive: recycler null?");
                return;
            }
            for (int i = 0; i < myKeyModelList.size(); i++) {
                MyKey key = myKeyModelList.get(i);
                for (int j = 0; j <  myKeyModelList.get(i).getDoors().size(); j++) {
                    DoorModel door = myKeyModelList.get(i).getDoors().get(j);
                    if (isEqualBeacons(beaconId, door.getName(), door.getUuid(), door.getMajor(), door.getMinor())) {
                        doorNumber = "";
                        tempExtern.remove(key.getTokenId());
                        key.setInRange(false);
                    }
                }
            }
            recyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Marks a key as in range, and records the door's exten under its token id, when a beacon of
     * one of its doors is discovered.
     */
    private class BeaconDiscoveredReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String beaconId = intent.getStringExtra("uuid") + intent.getStringExtra("major") + intent.getStringExtra("minor");

            expandedIndices.clear();
            if (recyclerAdapter == null) {
                android.util.Log.e(TAG, "onReceive: recycler null?");
                return;
            }

            for (int i = 0; i < myKeyModelList.size(); i++) {
                MyKey key = myKeyModelList.get(i);
                for (int j = 0; j <  myKeyModelList.get(i).getDoors().size(); j++) {
                    DoorModel door = myKeyModelList.get(i).getDoors().get(j);
                    if (isEqualBeacons(beaconId, door.getName(), door.getUuid(), door.getMajor(), door.getMinor())) {
                        // When several doors of one key match, the last matching door's exten
                        // wins.
                        tempExtern.put(key.getTokenId(), door.getExten());
                        doorNumber = "";
                        key.setInRange(true);
                        // Takes the text after the first '#': exten "101#5" gives "5".
                        doorNumber = door.getExten().split("#")[1];
                    }
                }
            }

            recyclerAdapter.notifyDataSetChanged();
        }
    }

    // Door major/minor values are hex strings; compare against the broadcast uuid+major+minor id.
    private boolean isEqualBeacons(String beaconId, String regionName, String uuid, String major, String minor) {
        // Major and minor must be hex text: "1F" is parsed as 31 before it is wrapped as an
        // identifier, and non-hex text throws NumberFormatException. The region name plays no part
        // in the match.
        Region region = new Region(regionName,
                Identifier.parse(uuid),
                Identifier.fromInt(Integer.valueOf(major, 16)),
                Identifier.fromInt(Integer.valueOf(minor, 16)));

        return beaconId.equals(region.getId1().toString() + region.getId2().toString() + region.getId3().toString());
    }
}
