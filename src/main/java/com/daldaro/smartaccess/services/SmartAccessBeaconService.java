/*
 * Runs AltBeacon monitoring and ranging in an Android service. It turns the nearness of door
 * beacons into in-app broadcasts while the app is in the foreground, and into tap-to-open
 * notifications while it is in the background. Bound clients choose the regions and the scan
 * timing through ServiceBinder. Monitoring reports a region as inside, which starts ranging, and
 * each ranging callback then decides per beacon what to broadcast or notify. The service and its
 * static receivers share static state: doorsAvailable holds regions with a showing notification,
 * keysUsed holds those already used or dismissed, and listOfDoors is filled from the tenant-doors
 * request. The "opened_door" timestamp in Storage suppresses background notifications for 15 s
 * after a door action.
 */
package com.daldaro.smartaccess.services;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.SmartAccessApplication;
import com.daldaro.smartaccess.helper.Log;
import com.daldaro.smartaccess.helper.Storage;
import com.daldaro.smartaccess.requests.DoorsService;
import com.daldaro.smartaccess.requests.HttpRequestServiceQueue;
import com.daldaro.smartaccess.requests.WLJsonRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import model.app_config.Door;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives monitor callbacks through BootstrapNotifier and ranging callbacks through
 * RangeNotifier. As a BeaconConsumer it also gets onBeaconServiceConnect once bind completes.
 */
public class SmartAccessBeaconService extends Service implements BootstrapNotifier, RangeNotifier, BeaconConsumer {
    private static final String TAG = "SmartAccessBeaconService";
    private BeaconManager beaconManager;
    private BackgroundPowerSaver backgroundPowerSaver;
    private RegionBootstrap regionBootstrap;
    /**
     * Regions currently monitored; addRegionsForScan replaces its contents and
     * removeRegionsForScan walks it to stop them.
     */
    private ArrayList<Region> regions = new ArrayList<>();
    private ServiceBinder iBinder = new ServiceBinder();
    /**
     * Static so that the static receivers can cancel notifications through removeNotification.
     */
    private static Context appContext;
    /**
     * Every door notification uses this id; they are told apart by their string tag, so one door's
     * notification never replaces another's.
     */
    private static final int NOTIFICATION_ID = 25; // Unique identifier for the notification
    private BroadcastReceiver doorOpenReceiver;
    /**
     * Appended to on each tenant-doors response and never cleared here; findDoorByName returns the
     * first match in list order.
     */
    private static List<Door> listOfDoors = new ArrayList<>();
    /**
     * Full region unique ids whose background notification is currently showing; an id in here is
     * not notified again.
     */
    private static List<String> doorsAvailable = new ArrayList<>();
    /**
     * Ids whose notification was tapped, dismissed or cancelled; ranging won't notify them again
     * until an exit removes the id.
     */
    private static List<String> keysUsed = new ArrayList<>();
    private static List<String> notificationsIds = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        // Each client gets the same binder, so every caller acts on this one service instance.
        return iBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        beaconManager = SmartAccessApplication.getBeaconManager();
        // The connection is asynchronous; scan periods and the range notifier are set later in
        // onBeaconServiceConnect.
        beaconManager.bind(this);
        // Starts with no regions; regions are supplied later through ServiceBinder.setRegions.
        regionBootstrap = new RegionBootstrap(this, new ArrayList<>());
        appContext = SmartAccessApplication.getAppContext();
    }


    /**
     * Handle returned to bound clients; each method forwards to the matching service method on the
     * outer instance.
     */
    public class ServiceBinder extends Binder {

        public Service getService() {
            return SmartAccessBeaconService.this;
        }

        public void startScanning() {
            startScan();
        }

        public void stopScanning() {
            stopScan();
        }

        public void continueScanning() {
            continueScan();
        }

        public void setRegions(ArrayList<Region> regions) {
            setRegionsForScan(regions);
        }

        public void removeRegions() {
            removeRegionsForScan();
            // Clearing after stopping means a later setRegions won't try to stop these regions a
            // second time.
            regions.clear();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CALL_BUSY result stamps "opened_door", which starts the 15 s quiet window for
        // background notifications. A later start replaces the receiver of the one before.
        if (doorOpenReceiver != null) {
            unregisterReceiver(doorOpenReceiver);
        }
        doorOpenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String notificatorType = intent.getStringExtra("NOTIFICATOR_TYPE");
                switch (notificatorType) {
                    case "CALL_BUSY":
                        Storage.putLong("opened_door", new Date().getTime());
                        Toast.makeText(SmartAccessApplication.getAppContext(), "Door is opened.", Toast.LENGTH_SHORT).show();
                        break;
                    case "CALL_ERROR":
                        Toast.makeText(SmartAccessApplication.getAppContext(), "Error with door opening.", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        ContextCompat.registerReceiver(this, doorOpenReceiver, new IntentFilter("DOOR_OPEN_INTENT"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // Only friendly and social users load tenant doors; for any other type listOfDoors stays
        // empty, so a notification tap finds no door.
        if (Storage.getString("user_type", "").equals("friendly") ||
                Storage.getString("user_type", "").equals("social")) {
            WLJsonRequest tenantDoorsRequest = DoorsService.getTenantDoors(
                    SmartAccessApplication.getAppContext(),
                    response -> {
                        try {
                            // Every field is read with getString, which throws if a key is
                            // missing; the catch then ends the loop, keeping any doors added
                            // before the bad entry.
                            JSONArray doors = response.getJSONArray("doors");
                            for (int i = 0; i < doors.length(); i++) {
                                Door door = new Door();
                                door.setName(doors.getJSONObject(i).getString("name"));
                                door.setMajor(doors.getJSONObject(i).getString("major"));
                                door.setMinor(doors.getJSONObject(i).getString("minor"));
                                door.setExten(doors.getJSONObject(i).getString("exten"));
                                door.setUuid(doors.getJSONObject(i).getString("uuid"));
                                door.setDoorExten(doors.getJSONObject(i).getString("door_extension"));
                                listOfDoors.add(door);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }, error -> {
                // Only failures that carry an HTTP response are logged; errors without one, such
                // as timeouts, pass silently.
                if (error != null && error.networkResponse != null)
                    Log.e(TAG, "Error: " + error.networkResponse.statusCode);
            });
            // The request completes later, so until its response arrives findDoorByName returns
            // null and taps do nothing.
            HttpRequestServiceQueue.getInstance().addRequestInQueue(tenantDoorsRequest);
        }
        // The system does not recreate the service after killing it unless it is started again.
        return Service.START_NOT_STICKY;
    }

    public void startScan() {
        // Only logs; actual scanning follows from the regions given to setRegionsForScan.
        Log.d(TAG, "Scanning begins...");
    }

    public void continueScan() {
        // Foreground mode with a 0 ms pause scans continuously in 2400 ms cycles;
        // updateScanPeriods applies the new timing to a scan already running.
        beaconManager.setBackgroundMode(false);
        beaconManager.setForegroundBetweenScanPeriod(0);
        beaconManager.setForegroundScanPeriod(2400);
        try {
            beaconManager.updateScanPeriods();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void stopScan() {
        // The background scan period of 6000 ms set in onBeaconServiceConnect stays, now with a
        // 2400 ms pause between scans.
        beaconManager.setBackgroundMode(true);
        beaconManager.setBackgroundBetweenScanPeriod(2400);

        try {
            beaconManager.updateScanPeriods();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "Number of regions: " + regions.size());
        // Starts the same 15 s quiet window a door opening does, so background notifications are
        // held back just after scanning slows.
        Storage.putLong("opened_door", new Date().getTime());
    }

    private void setRegionsForScan(ArrayList<Region> regions) {
        // Stopping first uses the old contents of this.regions, which addRegionsForScan then
        // replaces.
        removeRegionsForScan();
        addRegionsForScan(regions);
    }

    private void removeRegionsForScan() {
        for (Region region : regions) {
            try {
                beaconManager.stopRangingBeaconsInRegion(region);
                beaconManager.stopMonitoringBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only monitoring starts here; ranging starts per region in didDetermineStateForRegion once
     * the device is inside. A region whose start threw is still recorded.
     */
    private void addRegionsForScan(List<Region> regionList) {
        for (Region region : regionList) {
            try {
                beaconManager.startMonitoringBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        this.regions.clear();
        this.regions.addAll(regionList);
    }

    @Override
    public void onBeaconServiceConnect() {
        // Initialise background power saver
        backgroundPowerSaver = new BackgroundPowerSaver(getApplicationContext());



        beaconManager.addRangeNotifier(this);
        beaconManager.setBackgroundMode(false);


        beaconManager.setForegroundBetweenScanPeriod(0);
        // With persistence off, region state is not restored from earlier runs; each start finds
        // inside or outside afresh.
        beaconManager.setRegionStatePersistenceEnabled(false);
        beaconManager.setForegroundScanPeriod(2400);
        beaconManager.setBackgroundScanPeriod(6000);

        try {
            beaconManager.updateScanPeriods();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Context getApplicationContext() {
        return SmartAccessApplication.getAppContext();
    }


    @Override
    public void didEnterRegion(Region region) {
        // Only logs; ranging is started from didDetermineStateForRegion.
        Log.d(TAG, "didEnterRegion: " + region.getUniqueId() + " - " + region.toString());
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        // With no access token, no broadcasts, notifications or cancellations happen.
        if (!isUserLoggedIn()) return;

        for (Beacon beacon : beacons) {
            // Distance is the library's estimate for this beacon; 16 or more is treated as leaving
            // the region.
            if (beacon.getDistance() < 16) {
                if (!isAppInBackground()) {
                    Intent intent;
                    // A region with no major and no minor matches many beacons, so the ids sent
                    // come from the beacon; a specific region sends its own ids and its unique id
                    // as doorID.
                    if (region.getId2() == null && region.getId3() == null) {
                        intent = new Intent("com.daldaro.smartaccess.DD_BEACON_DISCOVERED");
                        intent.putExtra("uuid", beacon.getId1().toString());
                        intent.putExtra("major", beacon.getId2().toString());
                        intent.putExtra("minor", beacon.getId3().toString());
                    } else {
                        intent = new Intent("com.daldaro.smartaccess.BEACON_DISCOVERED");
                        intent.putExtra("doorID", region.getUniqueId());
                        intent.putExtra("uuid", region.getId1().toString());
                        intent.putExtra("major", region.getId2().toString());
                        intent.putExtra("minor", region.getId3().toString());
                    }
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                    continue;
                } else {
                    // Background notifications are only for friendly or social users and only for
                    // regions with a major or minor set.
                    if ((Storage.getString("user_type", "").equals("friendly") ||
                            Storage.getString("user_type", "").equals("social")) &&
                            (region.getId2() != null || region.getId3() != null)) {
                        long lastOpenedDoor = Storage.getLong("opened_door", 0);
                        long now = new Date().getTime();
                        // A stored 0 means no stamp, so no quiet window. For example, with
                        // opened_door at 100000 and now at 110000 the gap is 10000 ≤ 15000 and the
                        // beacon is skipped; at now 116000 the gap is 16000 and it proceeds.
                        if ((lastOpenedDoor != 0 && (now - lastOpenedDoor) <= 15000L) ||
                                doorsAvailable.contains(region.getUniqueId()) ||
                                keysUsed.contains(region.getUniqueId())) {
                            continue;
                        }

                        String uniqueId = region.getUniqueId();
                        // Only the text after the first underscore is kept, so "b1_Main_Gate"
                        // becomes "Main_Gate"; an id without one is used whole.
                        if (uniqueId.contains("_")) {
                            int index = uniqueId.indexOf("_");
                            uniqueId = uniqueId.substring(index + 1);
                        }
                        showNotification(uniqueId);
                        // The full id is stored, not the shortened one, so the check above and
                        // removeNotification match on the region id.
                        doorsAvailable.add(region.getUniqueId());
                        continue;
                    }

                }
            } else {
                // A distant beacon cancels its region's notification just as a region exit does.
                removeNotification(region.getUniqueId());
                if (region.getId2() == null && region.getId3() == null) {
                    Intent intent = new Intent("com.daldaro.smartaccess.DD_EXITED_REGION");
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                } else {
                    // removeNotification has just marked this id used; leaving clears it.
                    if (keysUsed.contains(region.getUniqueId())) {
                        keysUsed.remove(region.getUniqueId());
                    }
                    Intent intent = new Intent("com.daldaro.smartaccess.EXITED_REGION");
                    intent.setPackage(getPackageName());
                    intent.putExtra("doorID", region.getUniqueId());
                    intent.putExtra("uuid", region.getId1().toString());
                    intent.putExtra("major", region.getId2().toString());
                    intent.putExtra("minor", region.getId3().toString());
                    sendBroadcast(intent);
                    continue;
                }
            }
            // Reached by a near beacon in the background that doesn't qualify for a notification,
            // or by a distant beacon in a wildcard region; remaining beacons in this callback are
            // skipped.
            break;
        }
    }


    @Override
    public void didExitRegion(Region region) {
        Log.d(TAG, "didExitRegion: region: " + region.getUniqueId() + " --- " + region.toString());
        if (!isUserLoggedIn()) return;

        // removeNotification adds the id to keysUsed and the step below takes it out again, so
        // after an exit the region may notify again.
        removeNotification(region.getUniqueId());

        if (region.getId2() == null && region.getId3() == null) {
            Intent intent = new Intent("com.daldaro.smartaccess.DD_EXITED_REGION");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else {
            if (keysUsed.contains(region.getUniqueId())) {
                keysUsed.remove(region.getUniqueId());
            }
            // Unlike the ranging path, which sends EXITED_REGION for a distant beacon in either
            // state, an exit broadcasts it only while the app is in the foreground.
            if (!isAppInBackground()) {
                Intent intent = new Intent("com.daldaro.smartaccess.EXITED_REGION");
                intent.setPackage(getPackageName());
                intent.putExtra("doorID", region.getUniqueId());
                intent.putExtra("uuid", region.getId1().toString());
                intent.putExtra("major", region.getId2().toString());
                intent.putExtra("minor", region.getId3().toString());
                sendBroadcast(intent);
            }

        }
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        // Ranging starts only for regions the device is inside.
        if (state == MonitorNotifier.INSIDE) {
            try {
                // Going outside does not stop ranging; only removeRegionsForScan stops it.
                beaconManager.startRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The id becomes the notification tag and the door name in both intents; posting the same id
     * again replaces that door's notification rather than adding one.
     */
    public void showNotification(String id) {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "channel-smart-access";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);

        Intent toBeExecuted = new Intent(this, OpenDoorBroadcastReceiver.class);
        toBeExecuted.putExtra("doorName", id);

        Intent swipeToButtonExecuted = new Intent("com.action.remove");
        swipeToButtonExecuted.setPackage(getPackageName());
        swipeToButtonExecuted.putExtra("doorName", id);

        // Masking keeps the low 28 bits, so the code is never negative, e.g. 0x12345678 becomes
        // 0x2345678. A distinct code keeps FLAG_UPDATE_CURRENT from overwriting another
        // notification's extras.
        int uniqueRequestCode = (int) (System.currentTimeMillis() & 0xfffffff);

        PendingIntent clickIntent = PendingIntent.getBroadcast(this, uniqueRequestCode, toBeExecuted, PendingIntent.FLAG_UPDATE_CURRENT);
        // It shares the click intent's request code but has a different action and no component,
        // so the two PendingIntents stay separate.
        PendingIntent swipeAction = PendingIntent.getBroadcast(this, uniqueRequestCode, swipeToButtonExecuted, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(clickIntent);
        builder.setDeleteIntent(swipeAction);

        builder.setSmallIcon(R.drawable.smart_access_logo);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.smart_access_logo));
        builder.setContentTitle(id + " discovered!");
        builder.setContentText("Press to open door!");
        // Re-posting the same tag updates the notification without sounding again.
        builder.setOnlyAlertOnce(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not change its importance, so
            // calling this on every notification is harmless.
            NotificationChannel channel = new NotificationChannel(channelId, "Channel Name", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(id, NOTIFICATION_ID, builder.build());
    }

    /**
     * Marks the dismissed door as used and stamps "opened_door", so the quiet window and keysUsed
     * both block an immediate new notification.
     */
    public static class SwipeNotificationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String doorName = intent.getStringExtra("doorName");

            if (doorsAvailable.contains(doorName)) {
                doorsAvailable.remove(doorName);
            }
            if (!keysUsed.contains(doorName)) {
                keysUsed.add(doorName);
            }
            Storage.putLong("opened_door", new Date().getTime());
        }
    }

    /**
     * Needs appContext, which is set only in onCreate. Marks the door used, once, so that leaving
     * its region clears it.
     */
    private static void removeNotification(String doorName) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(appContext);
        // A notified region's full id is in doorsAvailable; its notification is tagged with the
        // text after the first underscore, as showNotification was given it.
        notificationManager.cancel(doorsAvailable.contains(doorName) ? doorName.substring(doorName.indexOf("_") + 1) : doorName, NOTIFICATION_ID);
        if (!keysUsed.contains(doorName)) {
            keysUsed.add(doorName);
        }

        if (doorsAvailable.contains(doorName)) {
            doorsAvailable.remove(doorName);
        }
    }

    public static class OpenDoorBroadcastReceiver extends BroadcastReceiver {
        /**
         * Kept only so openDoor can reach the context of the current onReceive call.
         */
        private Context context;

        @Override
        public void onReceive(Context context, Intent intent) {
            this.context = context;
            String doorId = intent.getStringExtra("doorName");
            Door doorOpened = findDoorByName(doorId);
            // An unknown name, for instance before the doors response arrives, leaves the
            // notification in place and sends nothing.
            if (doorOpened != null) {
                openDoor(doorOpened.getDoorExten());
                removeNotification(doorId);
            }
        }

        private void openDoor(String extension) {
            try {
                // The door is opened by broadcasting its extension within this package; the
                // outcome returns separately as a DOOR_OPEN_INTENT.
                Intent callIntent = new Intent("com.daldaro.smartaccess.OPEN_DOOR_CALL");
                callIntent.setPackage(context.getPackageName());
                callIntent.putExtra("extension", extension);
                callIntent.putExtra("action", "DOOR_OPEN");
                context.sendBroadcast(callIntent);
                Log.i(TAG, "Calling... " + extension);
            } catch (Exception e) {
                Log.e(TAG, "Can't get back the call", e);
            }
        }
    }

    /**
     * A name without an underscore gives indexOf −1, so the substring starts at 0 and compares the
     * whole name; "b1_Main" matches either "b1_Main" or "Main".
     */
    private static Door findDoorByName(String id) {
        for (Door door : listOfDoors) {
            // A notification names its door by the text after the first underscore.
            if (door.getName().equals(id) || door.getName().substring(door.getName().indexOf("_") + 1).equals(id)) {
                return door;
            }
        }
        return null;
    }


    /**
     * Returns false only when a process with foreground importance lists this package; every other
     * case, including none found, counts as background.
     */
    public boolean isAppInBackground() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : am.getRunningAppProcesses()) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : appProcess.pkgList) {
                    if (activeProcess.equals(getPackageName())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing all notifiers and unbinding stops ranging callbacks into this destroyed
        // instance.
        unregisterReceiver(doorOpenReceiver);
        if (beaconManager != null) {
            beaconManager.removeAllMonitorNotifiers();
            beaconManager.removeAllRangeNotifiers();
            beaconManager.unbind(this);
        }
    }

    private boolean isUserLoggedIn() {
        // A missing token defaults to "", which counts as logged out.
        return !Storage.getString("access_token", "").isEmpty();
    }

}
