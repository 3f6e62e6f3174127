/*
 * Builds the tabbed main screen and starts the app's background features, branching on the stored
 * user_type. "friendly" and "social" users fetch a tenant SIP extension and the remote app
 * configuration before the tabs are built, while "visitor" users fetch a guest extension and get
 * tabs without a configuration; any other value gets no tabs. On Android M and newer, the
 * location, SIP and microphone permissions decide whether the beacon service starts and whether
 * SIP polling begins. SIP credentials arrive asynchronously through Storage, so startSip polls
 * Storage every second until they are present, then starts and binds the SIP service. Broadcast
 * receivers push Firebase token refreshes to the cloud and relay beacon entry and exit to the
 * pager adapter and the EventBus.
 */
package com.daldaro.smartaccess.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.daldaro.smartaccess.AppConfigHolder;
import com.daldaro.smartaccess.MainActivity;
import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.SmartAccessApplication;
import com.daldaro.smartaccess.adapters.PagerAdapter;
import com.daldaro.smartaccess.events.BeaconDiscovered;
import com.daldaro.smartaccess.events.BeaconExited;
import com.daldaro.smartaccess.helper.Log;
import com.daldaro.smartaccess.helper.Storage;
import com.daldaro.smartaccess.requests.ApplicationConfigurationService;
import com.daldaro.smartaccess.requests.FirebaseRequests;
import com.daldaro.smartaccess.requests.HttpRequestServiceQueue;
import com.daldaro.smartaccess.requests.VouchersRequestService;
import com.daldaro.smartaccess.requests.WLJsonRequest;
import com.daldaro.smartaccess.requests.WLStringRequest;
import com.daldaro.smartaccess.services.SASipService;

import java.util.Timer;
import java.util.TimerTask;

import model.app_config.AppConfig;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class TabsFragment extends Fragment {

    private final static String TAG = "TabsFragment";
    /**
     * Request code that ties the permission request in askForPremisions to its result in
     * onRequestPermissionsResult.
     */
    private final static int MY_PERMISSIONS_REQUEST = 56;

    /**
     * Static, so it holds the pager of the most recently created view, reassigned in every
     * onCreateView.
     */
    public static ViewPager viewPager;
    private static TabLayout tabs;

    /**
     * Null until setupTabs runs, which happens only after permissions are settled and, for
     * tenants, after the configuration arrives; the beacon receivers check it.
     */
    private PagerAdapter pa;
    /**
     * Last beacon seen as {uuid, major, minor}, or null after the region is exited.
     */
    private String[] entranceDoor = null;
    /**
     * Repeating SIP readiness check created by startSip; cancelled by startSipService or
     * onDestroyView.
     */
    private Timer timer;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tabs_layout, container, false);

        viewPager = view.findViewById(R.id.pager);
        // Keeps up to four pages on each side alive, so tab fragments are not recreated when
        // switching between them.
        viewPager.setOffscreenPageLimit(4);
        tabs = view.findViewById(R.id.tabs);
        // Registered as not exported, so only broadcasts from this app reach them; each is
        // unregistered in onDestroyView.
        ContextCompat.registerReceiver(getContext(), tokenRefresh, new IntentFilter("REFRESH_TOKEN_BROADCAST"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getContext(), beaconDiscoveredReceiver, new IntentFilter("com.daldaro.smartaccess.DD_BEACON_DISCOVERED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getContext(), beaconExitedReceiver, new IntentFilter("com.daldaro.smartaccess.DD_EXITED_REGION"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Extension requests run now, alongside the permission flow; the SIP poll started later
        // waits for their results to land in Storage.
        if(Storage.getString("user_type", "").equals("friendly") || Storage.getString("user_type", "").equals("social")){
            getTenantAppExtensions();
        } else if(Storage.getString("user_type", "").equals("visitor")){
            getGuestAppExtensions();
        }

        // The default of true means a missing flag counts as sent, so only a recorded failure with
        // a known sip_id triggers a resend. Example: after a failed upload the flag is false, and
        // the next view creation sends the token again.
        if(!Storage.getBoolean("firebase_token_sent", true) && !Storage.getString("sip_id", "").equals("")){
            sendFirebaseTokenToCloud();
        }
        // Before Android M permissions are granted at install, so the config or tabs, beacon
        // service and SIP poll start at once; on M and newer they wait for askForPremisions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            askForPremisions();
        } else {
            if(Storage.getString("user_type", "").equals("friendly") || Storage.getString("user_type", "").equals("social")){
                getAppConfigAndNext();
            } else if(Storage.getString("user_type", "").equals("visitor")){
                setupTabs(null);
            }
            ((MainActivity) getActivity()).startBeaconService();
            startSip();
        }
        return view;
    }

    /**
     * Builds the pager and tabs; appConfig is null for visitors and is stored in AppConfigHolder
     * before the adapter is created.
     */
    private void setupTabs(AppConfig appConfig){
        AppConfigHolder.getInstance().setAppConfig(appConfig);
        pa = new PagerAdapter(getFragmentManager());
        viewPager.setAdapter(pa);

        tabs.setupWithViewPager(viewPager);
        // Each tab gets the adapter's custom view, which holds the imgView and title that the
        // listener below recolors.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            tab.setCustomView(pa.getTabView(i));
        }

        // Selected tabs turn white and unselected ones light blue; the super calls keep the pager
        // page in step with the tab.
        tabs.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                ImageView imgView = tab.getCustomView().findViewById(R.id.imgView);
                imgView.setColorFilter(ContextCompat.getColor(SmartAccessApplication.getAppContext(), R.color.colorWhite));
                TextView tv = tab.getCustomView().findViewById(R.id.title);
                tv.setTextColor(getResources().getColor(R.color.colorWhite));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                ImageView imgView = tab.getCustomView().findViewById(R.id.imgView);
                imgView.setColorFilter(ContextCompat.getColor(SmartAccessApplication.getAppContext(), R.color.lightBlue));
                TextView tv = tab.getCustomView().findViewById(R.id.title);
                tv.setTextColor(getResources().getColor(R.color.lightBlue));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }
        });

        // The listener reacts only to later changes, so the tab shown first is painted as selected
        // here.
        TabLayout.Tab tab = tabs.getTabAt(0);
        if(tab != null) {
            ImageView imgView = tab.getCustomView().findViewById(R.id.imgView);
            imgView.setColorFilter(ContextCompat.getColor(SmartAccessApplication.getAppContext(), R.color.colorWhite));

            TextView tv = tab.getCustomView().findViewById(R.id.title);
            tv.setTextColor(getResources().getColor(R.color.colorWhite));
        }

        // Visitors get their first tab relabelled as their keys.
        if (Storage.getString("user_type", "").equals("visitor")){
            TabLayout.Tab myKeysTab = tabs.getTabAt(0);
            if(myKeysTab != null)
                myKeysTab.setText(getString(R.string.my_keys));
            // A visitor's doors are those of its keys; a tenant's are handed over by Home.
            ((SmartAccessApplication) getActivity().getApplication()).setGuestRegionsAndStartScanning();
        }
    }

    /**
     * Resends the token whenever a REFRESH_TOKEN_BROADCAST arrives from within the app.
     */
    private BroadcastReceiver tokenRefresh = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendFirebaseTokenToCloud();
        }
    };

    /**
     * Uploads the current Firebase token as {"token": ...} under the stored sip_id and records the
     * outcome in firebase_token_sent, which onCreateView reads to decide on a resend.
     */
    private void sendFirebaseTokenToCloud() {
        JSONObject params = new JSONObject();

        // With no token yet there is nothing to send, and the flag is left unchanged.
        if (FirebaseInstanceId.getInstance().getToken() == null)
            return;

        try {
            params.put("token", FirebaseInstanceId.getInstance().getToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i(TAG, params.toString());

        WLJsonRequest postFirebaseTokenRequest = FirebaseRequests.pushNewTokenToCloud(getActivity(), params, Storage.getString("sip_id",""),
                response -> {
                    Log.i(TAG, "Token was stored successfully on cloud.");
                    Storage.putBoolean("firebase_token_sent", true);
                },
                error -> {
                    // The error message is read as a JSON body holding error_code; if the message
                    // is null, String.valueOf gives "null", which fails to parse, and the code is
                    // logged as empty.
                    String errorCode = "";
                    try {
                        errorCode = new JSONObject(String.valueOf(error.getMessage())).getString("error_code");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    Log.i(TAG, "Token wasn't stored successfully on cloud. Guys we have the problem. Error code : " + errorCode);
                    // Recording failure makes the next onCreateView resend, provided sip_id is
                    // stored.
                    Storage.putBoolean("firebase_token_sent", false);
                }

        );
        HttpRequestServiceQueue.getInstance().addRequestInQueue(postFirebaseTokenRequest);
    }

    /**
     * When any of the three permissions is missing, an explanation is shown first, and the request
     * is issued when that dialog is dismissed, whether by OK or otherwise.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void askForPremisions() {
        if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || getActivity().checkSelfPermission(Manifest.permission.USE_SIP) != PackageManager.PERMISSION_GRANTED || getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("This app needs location, sip and microphone access. ");
            builder.setMessage("Please grant these permissions so the app can detect beacons and enable intercom.");
            builder.setPositiveButton(android.R.string.ok, null);
            // The order location, SIP, audio fixes the indices 0, 1 and 2 that
            // onRequestPermissionsResult reads.
            builder.setOnDismissListener(dialog -> requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST));
            builder.show();
        } else {
            Log.i(TAG, "Permissions granted");
            continueWithPermisions();
        }
    }

    /**
     * All three permissions are already granted, so the tabs or config request, the SIP poll and
     * the beacon service start together.
     */
    private void continueWithPermisions() {
        Log.i(TAG, Storage.getString("user_type", ""));
        if(Storage.getString("user_type", "").equals("friendly") || Storage.getString("user_type", "").equals("social")){
            getAppConfigAndNext();
        } else if(Storage.getString("user_type", "").equals("visitor")){
            setupTabs(null);
        }
        startSip();
        ((MainActivity) getActivity()).startBeaconService();
    }

    /**
     * Location at index 0 gates the beacon service, SIP and audio at indices 1 and 2 gate the SIP
     * poll, and the tabs or config request follow regardless. Example: granted, denied, granted
     * starts the beacon service but never calls startSip in this view.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST) {
            // an interrupted request delivers empty result arrays
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "coarse location permission granted");
                ((MainActivity) getActivity()).startBeaconService();
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Functionality limited");
                builder.setMessage("Since location access has not been granted, this app will not be able to discover beacons when in the background.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(dialog -> {
                });
                builder.show();
            }
            // A length above 2 guarantees that indices 1 and 2 exist, and both must be granted.
            if (grantResults.length > 2 && (grantResults[1] == PackageManager.PERMISSION_GRANTED) && (grantResults[2] == PackageManager.PERMISSION_GRANTED)) {
                startSip();
                Log.d(TAG, "SIP and RECORD AUDIO premisions granted");
            }
        }
        // Sits outside the request code check, so the screen is built even when permissions are
        // refused.
        if(Storage.getString("user_type", "").equals("friendly") || Storage.getString("user_type", "").equals("social")){
            getAppConfigAndNext();
        } else if(Storage.getString("user_type", "").equals("visitor")){
            setupTabs(null);
        }
    }

    /**
     * The Handler binds to the calling thread, which is the main thread for each caller in this
     * class, so every check runs there although the Timer fires on its own thread.
     */
    private void startSip() {
        final Handler handler = new Handler();
        timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    try {
                        // This polls until all five SIP values are stored, which may happen only
                        // after the extension request completes. Errors are logged and swallowed,
                        // and the timer keeps firing until startSipService or onDestroyView cancels
                        // it.
                        if (!Storage.getString("sip_username", "").equals("") && !Storage.getString("sip_id", "").equals("") && !Storage.getString("sip_extension", "").equals("") && !Storage.getString("sip_secret", "").equals("") && !Storage.getString("sip_domain_v6", "").equals("")) {
                            Log.i(TAG, "SIP is starting...");
                            startSipService();
                            ((MainActivity) getActivity()).bindService();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        };
        // First check immediately, then every 1000 ms.
        timer.schedule(doAsynchronousTask, 0, 1000);
    }

    /**
     * Fetches the tenant configuration and parses it with Jackson into AppConfig; tabs are built
     * only on a successful parse, so a parse failure or request error leaves pa null and the
     * screen without tabs.
     */
    private void getAppConfigAndNext() {
        WLStringRequest appConfigRequest = ApplicationConfigurationService.getAppConfig(getActivity(),
                response -> {
                    Log.i(TAG, response);
                    ObjectMapper objectMap = new ObjectMapper();
                    try {
                        AppConfig appConfig = objectMap.readValue(response, AppConfig.class);
                        Log.i(TAG, appConfig.toString());
                        next(appConfig);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    // no network response on timeouts and connection failures
                    Log.e(TAG, "" + (error.networkResponse != null ? error.networkResponse.statusCode : error.toString()));
                }
        );
        HttpRequestServiceQueue.getInstance().addRequestInQueue(appConfigRequest);
    }

    /**
     * Requests a guest extension when any of the five checked SIP values is empty, and on success
     * stores all six, sip_domain included.
     */
    private void getGuestAppExtensions(){
        if (Storage.getString("sip_username", "").equals("") || Storage.getString("sip_id", "").equals("") || Storage.getString("sip_extension", "").equals("") || Storage.getString("sip_secret", "").equals("") || Storage.getString("sip_domain_v6", "").equals("")) {
            WLJsonRequest postSipExtension = VouchersRequestService.getGuestSipExtension(getActivity(), new JSONObject(), data -> {
                try {
                    Storage.putString("sip_username", data.getString("username"));
                    Storage.putString("sip_id", data.getString("sip_id"));
                    Storage.putString("sip_extension", data.getString("extension"));
                    Storage.putString("sip_secret", data.getString("secret"));
                    Storage.putString("sip_domain", data.getString("domain"));
                    Storage.putString("sip_domain_v6", data.getString("domain_v6"));

                    // sip_id now exists, so the Firebase token can be filed under it.
                    sendFirebaseTokenToCloud();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, error -> {
                Toast.makeText(getActivity(), getActivity().getString(R.string.sip_extension_unavailable), Toast.LENGTH_SHORT).show();
                Log.e(TAG, "onError: " + error.toString());
            });
            HttpRequestServiceQueue.getInstance().addRequestInQueue(postSipExtension);
        }
    }

    /**
     * Requests only when all five checked values are empty; if some but not all are stored, no
     * request is made and the SIP poll keeps waiting.
     */
    private void getTenantAppExtensions() {
        if (Storage.getString("sip_username", "").equals("") && Storage.getString("sip_id", "").equals("") && Storage.getString("sip_extension", "").equals("") && Storage.getString("sip_secret", "").equals("") && Storage.getString("sip_domain_v6", "").equals("")) {
            WLJsonRequest postSipExtension = VouchersRequestService.postSipExtension(SmartAccessApplication.getAppContext(), new JSONObject(), response -> {
                try {
                    Log.i(TAG, response.toString());
                    Storage.putString("sip_username", response.getString("username"));
                    Storage.putString("sip_id", response.getString("sip_id"));
                    Storage.putString("sip_extension", response.getString("extension"));
                    Storage.putString("sip_secret", response.getString("secret"));
                    Storage.putString("sip_domain", response.getString("domain"));
                    Storage.putString("sip_domain_v6", response.getString("domain_v6"));

                    sendFirebaseTokenToCloud();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, error -> {
                // The toast is the only feedback; the SIP poll keeps running while the values stay
                // empty.
                Toast.makeText(getActivity(), getActivity().getString(R.string.sip_extension_unavailable), Toast.LENGTH_SHORT).show();
                Log.e(TAG, "onError: " + error.toString());
            });
            HttpRequestServiceQueue.getInstance().addRequestInQueue(postSipExtension);
        }
    }

    private void startSipService() {
        // Cancelling first stops later polls from starting the service again.
        timer.cancel();
        Intent svc = new Intent(getActivity(), SASipService.class);
        getContext().startService(svc);
    }

    private void next(AppConfig appConfig) {
        setupTabs(appConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes onCreateView: its receivers and the SIP check it started.
        getContext().unregisterReceiver(tokenRefresh);
        getContext().unregisterReceiver(beaconDiscoveredReceiver);
        getContext().unregisterReceiver(beaconExitedReceiver);
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Tells the adapter that a beacon is in range and posts the door's uuid, major and minor
     * extras to EventBus subscribers.
     */
    private BroadcastReceiver beaconDiscoveredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Before the tabs are built there is no directory to tell; the next sighting does.
            if (pa == null) {
                return;
            }
            pa.setDigitalDirectoryStatus(true);
            // Kept as the current entrance door until an exit broadcast clears it.
            entranceDoor = new String[]{intent.getStringExtra("uuid"), intent.getStringExtra("major"), intent.getStringExtra("minor")};
            EventBus.getDefault().post(new BeaconDiscovered(entranceDoor));
        }
    };

    /**
     * Mirrors the discovery receiver: turns the directory status off, forgets the door and posts
     * BeaconExited.
     */
    private BroadcastReceiver beaconExitedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (pa == null) {
                return;
            }
            pa.setDigitalDirectoryStatus(false);
            entranceDoor = null;
            EventBus.getDefault().post(new BeaconExited());
        }
    };
}
