package com.daldaro.smartaccess;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.sip.SipManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldaro.buildingserver.BuildingServer;
import com.daldaro.smartaccess.helper.Storage;
import com.daldaro.smartaccess.services.SASipService;
import com.daldaro.smartaccess.services.SmartAccessBeaconService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What the tests and the start command share: the building server stand-in on the port the
 * app's "domain" setting names, and running the main looper while the app waits for it.
 */
public class AppRun {

    private static BuildingServer server;
    private static final Map<Class<?>, Service> services = new HashMap<>();

    /**
     * A fresh start: the permissions granted, storage cleared, a fresh server, the error codes
     * loaded, then the app launched.
     */
    public static MainActivity startApp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO);
        // A phone with Bluetooth LE, so that the beacon library keeps the regions it is given.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The beacon library outlives the app between tests: it forgets the last test's regions.
        for (Region region : SmartAccessApplication.getBeaconManager().getMonitoredRegions()) {
            SmartAccessApplication.getBeaconManager().stopMonitoringBeaconsInRegion(region);
        }
        // A fresh process: the beacon service's memory of doors starts empty.
        for (String list : List.of("listOfDoors", "doorsAvailable", "keysUsed")) {
            Field field = SmartAccessBeaconService.class.getDeclaredField(list);
            field.setAccessible(true);
            ((List<?>) field.get(null)).clear();
        }
        // The phone's ringtone, which rings for the intercom's calls.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(30_000, 0));
        clearStorage();
        startServer();
        SmartAccessApplication application = (SmartAccessApplication) RuntimeEnvironment.getApplication();
        application.serErrorCodes();
        waitFor(() -> application.errorCodesGiven);
        return launch();
    }

    public static BuildingServer server() {
        return server;
    }

    /** A fresh stand-in seeded from stubs/building.json, answering where the app's settings point. */
    @SuppressWarnings("unchecked")
    public static BuildingServer startServer() throws Exception {
        if (server != null) {
            server.stop();
        }
        int port = Integer.parseInt(SmartAccessApplication.getAppContext().getString(R.string.domain).replaceAll(".*:(\\d+)/?$", "$1"));
        server = new BuildingServer(new File("stubs/building.json"), port).start();
        // The building's SIP server: a call to a door's extension opens that door.
        for (Map<String, String> door : (List<Map<String, String>>) new ObjectMapper().readValue(new File("stubs/building.json"), Map.class).get("doors")) {
            SipManager.addDoorExtension(door.get("door_extension"));
        }
        return server;
    }

    public static String serverUrl() {
        return SmartAccessApplication.getAppContext().getString(R.string.domain);
    }

    /** Launches the app as the launcher does. */
    public static MainActivity launch() {
        hostServices();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Robolectric starts no service on bindService: as Android would, the app's services are
     * created and their binders handed to whoever binds them.
     */
    public static void hostServices() {
        Application application = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> type : List.of(SmartAccessBeaconService.class, SASipService.class)) {
            List<ShadowApplication.Wrapper> before = shadowOf(application).getRegisteredReceivers();
            Service service = Robolectric.buildService(type).create().get();
            // Android hands a receiver the context that registered it (here, the service), where
            // Robolectric hands it the sender's.
            for (ShadowApplication.Wrapper receiver : shadowOf(application).getRegisteredReceivers()) {
                if (!before.contains(receiver)) {
                    BroadcastReceiver registered = receiver.broadcastReceiver;
                    receiver.broadcastReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            registered.onReceive(service, intent);
                        }
                    };
                }
            }
            services.put(type, service);
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(application, type),
                    new ComponentName(application, type), service.onBind(new Intent(application, type)));
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        return (T) services.get(type);
    }

    /** What Android does after the app's startService: the started service's onStartCommand. */
    public static void runService(Class<? extends Service> type) {
        service(type).onStartCommand(new Intent(RuntimeEnvironment.getApplication(), type), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void clearStorage() {
        Storage.getPrefs().edit().clear().commit();
        ((SmartAccessApplication) SmartAccessApplication.getAppContext()).storeClientSettings();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static boolean waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** The time a user takes to look at the screen: the app's answers arrive meanwhile. */
    public static void pause(long millis) {
        long until = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    /** The screen on top: the last one added to the activity's container. */
    public static View screen(MainActivity activity) {
        ViewGroup container = activity.findViewById(R.id.fragment_container);
        return container.getChildAt(container.getChildCount() - 1);
    }

    public static void type(MainActivity activity, int id, String text) {
        ((TextView) screen(activity).findViewById(id)).setText(text);
    }

    /** The texts a user reads in this part of the screen. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The radio's part: the region the app asked the beacon library to monitor, by its name. */
    public static Region region(String uniqueId) {
        for (Region region : SmartAccessApplication.getBeaconManager().getMonitoredRegions()) {
            if (region.getUniqueId().equals(uniqueId)) {
                return region;
            }
        }
        throw new AssertionError("The app scans no region " + uniqueId);
    }

    /** A beacon of that region, with the given major and minor, seen near. */
    public static void inRange(String regionId, int major, int minor) {
        Region region = region(regionId);
        Beacon beacon = new Beacon.Builder().setId1(region.getId1().toString()).setId2(String.valueOf(major)).setId3(String.valueOf(minor)).build();
        service(SmartAccessBeaconService.class).didRangeBeaconsInRegion(List.of(beacon), region);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void leaves(String regionId) {
        service(SmartAccessBeaconService.class).didExitRegion(region(regionId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void signIn(MainActivity activity, String email, String password) {
        type(activity, R.id.et_sign_in_fragment_email, email);
        type(activity, R.id.et_sign_in_fragment_password, password);
        tap(activity, R.id.button_sign_in_fragment_sign_in);
    }

    public static void tap(MainActivity activity, int id) {
        screen(activity).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
