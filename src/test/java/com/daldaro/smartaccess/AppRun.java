package com.daldaro.smartaccess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldaro.buildingserver.BuildingServer;
import com.daldaro.smartaccess.helper.Storage;
import com.daldaro.smartaccess.services.SASipService;
import com.daldaro.smartaccess.services.SmartAccessBeaconService;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests and the start command share: the building server stand-in on the port the
 * app's "domain" setting names, and running the main looper while the app waits for it.
 */
public class AppRun {

    private static BuildingServer server;

    /** A fresh stand-in seeded from stubs/building.json, answering where the app's settings point. */
    public static BuildingServer startServer() throws Exception {
        if (server != null) {
            server.stop();
        }
        int port = Integer.parseInt(SmartAccessApplication.getAppContext().getString(R.string.domain).replaceAll(".*:(\\d+)/?$", "$1"));
        server = new BuildingServer(new File("stubs/building.json"), port).start();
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
            Service service = Robolectric.buildService(type).create().get();
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(application, type),
                    new ComponentName(application, type), service.onBind(new Intent(application, type)));
        }
    }

    public static void clearStorage() {
        Storage.getPrefs().edit().clear().commit();
        ((SmartAccessApplication) SmartAccessApplication.getAppContext()).storeClientSettings();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static boolean waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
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

    /** The screen on top: the last one added to the activity's container. */
    public static View screen(MainActivity activity) {
        ViewGroup container = activity.findViewById(R.id.fragment_container);
        return container.getChildAt(container.getChildCount() - 1);
    }

    public static void type(MainActivity activity, int id, String text) {
        ((TextView) screen(activity).findViewById(id)).setText(text);
    }

    public static void tap(MainActivity activity, int id) {
        screen(activity).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
