/*
 * Starts the app's shared services for the process and keeps them in static or instance fields for
 * the rest of the app. onCreate stores the client credentials, initialises Firebase, registers the
 * iBeacon layout with BeaconManager and starts fetching the error-code table, which the onboarding
 * screens read through errorCodesGiven and getErrorCodes. The two region setters build Regions
 * either from the tenant's doors or from a visitor's active keys fetched from the server. Both
 * hand them to scanRegions, which binds SmartAccessBeaconService on first use and afterwards
 * passes new regions to the bound binder.
 */
package com.daldaro.smartaccess;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.daldaro.smartaccess.helper.Log;
import com.daldaro.smartaccess.helper.Storage;
import com.daldaro.smartaccess.requests.ErrorCodesService;
import com.daldaro.smartaccess.requests.HttpRequestServiceQueue;
import com.daldaro.smartaccess.requests.VouchersRequestService;
import com.daldaro.smartaccess.requests.WLJsonRequest;
import com.daldaro.smartaccess.services.SmartAccessBeaconService;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;

import model.app_config.Door;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the application context, the iBeacon BeaconManager and the server's error-code table,
 * and hands the regions to scan to SmartAccessBeaconService.
 */
public class SmartAccessApplication extends Application {

    private static final String TAG = "SmartAccessApplication";
    /**
     * AltBeacon layout notation: a fixed matching prefix, three identifier fields and a power
     * field; the Regions built below supply the three identifiers in order as uuid, major and
     * minor.
     */
    private static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

    private static Context appContext;
    private static BeaconManager beaconManager;

    /**
     * Public so fragments can test it before looking a code up in errorCodes; it is set only in
     * the success listener of serErrorCodes.
     */
    public boolean errorCodesGiven = false;
    /**
     * Starts empty, so a getString on it before the table arrives throws JSONException in the
     * caller.
     */
    private JSONObject errorCodes = new JSONObject();

    private SmartAccessBeaconService.ServiceBinder beaconBinder;
    /**
     * The latest regions asked for; the service connection reads this field when it connects, so a
     * list set while a bind is still pending is the one scanned.
     */
    private ArrayList<Region> regionsToScan = new ArrayList<>();
    /**
     * True from bindService until onServiceConnected, so repeated calls in that window bind only
     * once.
     */
    private boolean bindingBeaconService = false;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        storeClientSettings();
        // What FirebaseInitProvider does at process start, for hosts that create no providers.
        FirebaseApp.initializeApp(this);

        beaconManager = BeaconManager.getInstanceForApplication(this);
        // Added before any region is scanned, so iBeacon frames are parsed into the identifiers
        // the Regions below match on.
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(IBEACON_LAYOUT));

        serErrorCodes();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static BeaconManager getBeaconManager() {
        return beaconManager;
    }

    /**
     * The OAuth2 client this app signs in as, from its settings; Storage.clear() removes it, so
     * it is stored again after a sign out.
     */
    public void storeClientSettings() {
        Storage.putString("client_id", getString(R.string.client_id));
        Storage.putString("client_secret", getString(R.string.client_secret));
    }

    public JSONObject getErrorCodes() {
        return errorCodes;
    }

    /**
     * Fetches the table of error messages by code; errorCodesGiven stays false until it arrives.
     */
    public void serErrorCodes() {
        WLJsonRequest request = ErrorCodesService.getErrorCodes(this, null, response -> {
            errorCodes = response;
            errorCodesGiven = true;
        }, error -> Log.e(TAG, "Error codes not loaded: " + error));
        HttpRequestServiceQueue.getInstance().addRequestInQueue(request);
    }

    /**
     * Scans for the tenant's doors, each a region with its major and minor, and for each door
     * uuid a region without them, which finds the building's directory beacons.
     */
    public void setMyRegionsAndStartScanning(List<Door> doors) {
        // A null list leaves whatever is being scanned unchanged; an empty list replaces it with
        // no regions.
        if (doors == null) {
            return;
        }
        ArrayList<Region> regions = new ArrayList<>();
        List<String> uuids = new ArrayList<>();
        for (Door door : doors) {
            // Major and minor are hex strings: a major of "1A" becomes 26. A value that is not hex
            // throws NumberFormatException before any region is scanned.
            regions.add(new Region(door.getName(), Identifier.parse(door.getUuid()),
                    Identifier.fromInt(Integer.valueOf(door.getMajor(), 16)),
                    Identifier.fromInt(Integer.valueOf(door.getMinor(), 16))));
            // Each uuid gets one directory region however many doors share it: two doors with the
            // same uuid give three regions.
            if (!uuids.contains(door.getUuid())) {
                uuids.add(door.getUuid());
                regions.add(new Region("directory_" + door.getUuid(), Identifier.parse(door.getUuid()), null, null));
            }
        }
        scanRegions(regions);
    }

    /**
     * Scans for the doors of the visitor's active keys.
     */
    public void setGuestRegionsAndStartScanning() {
        JSONObject data = new JSONObject();
        try {
            data.put("type", "active");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WLJsonRequest request = VouchersRequestService.getGuestTimestampedAccessTokens(this, data, response -> {
            ArrayList<Region> regions = new ArrayList<>();
            try {
                JSONArray tokens = response.getJSONArray("tokens");
                // Guest doors get no directory regions, only one region per door of each token.
                for (int i = 0; i < tokens.length(); i++) {
                    JSONArray doors = tokens.getJSONObject(i).getJSONArray("doors");
                    for (int j = 0; j < doors.length(); j++) {
                        JSONObject door = doors.getJSONObject(j);
                        regions.add(new Region(door.getString("name"), Identifier.parse(door.getString("uuid")),
                                Identifier.fromInt(Integer.valueOf(door.getString("major"), 16)),
                                Identifier.fromInt(Integer.valueOf(door.getString("minor"), 16))));
                    }
                }
            } catch (JSONException e) {
                // A malformed token stops the loop, but the regions read so far are still scanned.
                e.printStackTrace();
            }
            scanRegions(regions);
        }, error -> Log.e(TAG, "Guest keys not loaded: " + error));
        HttpRequestServiceQueue.getInstance().addRequestInQueue(request);
    }

    /**
     * Each call replaces the previous list rather than adding to it.
     */
    private void scanRegions(ArrayList<Region> regions) {
        regionsToScan = regions;
        if (beaconBinder != null) {
            beaconBinder.setRegions(regionsToScan);
            beaconBinder.startScanning();
        } else if (!bindingBeaconService) {
            bindingBeaconService = true;
            bindService(new Intent(this, SmartAccessBeaconService.class), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    bindingBeaconService = false;
                    beaconBinder = (SmartAccessBeaconService.ServiceBinder) service;
                    beaconBinder.setRegions(regionsToScan);
                    beaconBinder.startScanning();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // After a disconnect the next scanRegions call binds again, since
                    // bindingBeaconService is already false.
                    beaconBinder = null;
                }
            }, Context.BIND_AUTO_CREATE);
        }
    }
}
