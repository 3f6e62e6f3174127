/*
 * Robolectric tests of the app's work outside the foreground: beacon ranging that raises door
 * notifications, the pause after a door opens, swiped and left-region notifications, sign-out, the
 * boot receiver, push message relay and push token upload. Most tests start from
 * tenantInBackground, which signs in, runs both services and then marks the process as cached.
 * They drive beacons through AppRun and read the shadow notification manager. Time since the last
 * opening is advanced by rewriting the stored timestamp rather than by waiting.
 */
package com.daldaro.smartaccess;

import static com.daldaro.smartaccess.AppRun.inRange;
import static com.daldaro.smartaccess.AppRun.leaves;
import static com.daldaro.smartaccess.AppRun.runService;
import static com.daldaro.smartaccess.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipManager;
import android.os.Bundle;

import com.daldaro.buildingserver.BuildingServer;
import com.daldaro.smartaccess.fragments.more.MoreFragment;
import com.daldaro.smartaccess.helper.Storage;
import com.daldaro.smartaccess.services.SAFirebaseMessagesService;
import com.daldaro.smartaccess.services.SASipService;
import com.daldaro.smartaccess.services.SmartAccessBeaconService;
import com.google.firebase.iid.GoogleTokenService;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends AppTest {

    private final Application application = RuntimeEnvironment.getApplication();

    /** Signed in as a tenant, services running, then the user leaves the app. */
    private void tenantInBackground() {
        signInAsTenant();
        assertTrue(waitFor(() -> activity.isServiceConnected()));
        runService(SASipService.class);
        runService(SmartAccessBeaconService.class);
        // Waits until the beacon service's static door list has been filled.
        assertTrue(waitFor(() -> !serviceDoors().isEmpty()));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(application.getPackageName(), 1, new String[]{application.getPackageName()});
        // IMPORTANCE_CACHED on the only listed process is how the activity manager reports an app
        // the user has left.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    /** The doors the beacon service has loaded, which a notification's tap looks up. */
    private static List<?> serviceDoors() {
        try {
            // listOfDoors is private and static, so it is read by reflection; any reflection
            // failure fails the test.
            Field field = SmartAccessBeaconService.class.getDeclaredField("listOfDoors");
            field.setAccessible(true);
            return (List<?>) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Seconds pass since the last door opened (the app's clock is the real one). */
    private static void later(int seconds) {
        // Moves the stored opening time back by seconds × 1000 ms instead of waiting: later(10)
        // subtracts 10,000, so the app sees ten more seconds gone. With no stored value, the
        // default 0 is shifted below zero.
        Storage.putLong("opened_door", Storage.getLong("opened_door", 0) - seconds * 1000L);
    }

    @Test
    public void doorInRangeIsNotifiedOnceAndItsTapOpensTheDoor() throws Exception {
        tenantInBackground();

        inRange("Front", 1, 1);
        // The same beacon ranged twice must still leave a single notification.
        inRange("Front", 1, 1);
        assertEquals(1, notifications().size());
        assertEquals("Front discovered!", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // Sending the content intent plays the user's tap.
        notifications().get(0).contentIntent.send();
        assertTrue(waitFor(() -> "Door is opened.".equals(toast())));
        // Only the last placed call is checked, so calls from earlier steps do not matter.
        assertEquals("sip:9001@[::1]", SipManager.getPlacedCalls().get(SipManager.getPlacedCalls().size() - 1));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void noDoorIsNotifiedWithinFifteenSecondsOfAnOpening() throws Exception {
        tenantInBackground();
        inRange("Front", 1, 1);
        notifications().get(0).contentIntent.send();
        assertTrue(waitFor(() -> "Door is opened.".equals(toast())));

        // Ten seconds after the opening is inside the fifteen-second window, so nothing is
        // notified; six more make sixteen, which is past it.
        later(10);
        inRange("Garage", 1, 2);
        assertTrue(notifications().isEmpty());
        later(6);
        inRange("Garage", 1, 2);
        assertEquals(1, notifications().size());
    }

    @Test
    public void swipedDoorIsNotNotifiedAgainUntilItsRegionIsLeft() throws Exception {
        tenantInBackground();
        inRange("Front", 1, 1);
        Notification swiped = notifications().get(0);
        ((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        swiped.deleteIntent.send();
        waitFor(() -> true);
        // Pushes any last opening more than fifteen seconds back, so only the swipe can hold back
        // the next notification.
        later(16);

        inRange("Front", 1, 1);
        assertTrue(notifications().isEmpty());

        // Leaving the region lifts the swipe, so the door is notified again; the second leave
        // removes that notification.
        leaves("Front");
        inRange("Front", 1, 1);
        assertEquals(1, notifications().size());
        leaves("Front");
        assertTrue(notifications().isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void doorNamedWithAnUnderscoreLosesItsNotificationWhenLeftAndOpensFromIt() throws Exception {
        ((List<Map<String, Object>>) server.data.get("doors")).get(1).put("name", "Lot_Garage");
        tenantInBackground();

        inRange("Lot_Garage", 1, 2);
        assertEquals("Garage discovered!", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        leaves("Lot_Garage");
        assertTrue(notifications().isEmpty());

        inRange("Lot_Garage", 1, 2);
        notifications().get(0).contentIntent.send();
        assertTrue(waitFor(() -> "Door is opened.".equals(toast())));
        assertEquals("sip:9002@[::1]", SipManager.getPlacedCalls().get(SipManager.getPlacedCalls().size() - 1));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void nothingIsNotifiedWhenSignedOut() {
        tenantInBackground();
        // For a tenant, tab index 4 holds the More screen with sign-out.
        openTab(4);
        page(MoreFragment.class).findViewById(R.id.sign_out).performClick();
        waitFor(() -> true);

        inRange("Front", 1, 1);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void bootStartsBothServices() {
        // setPackage restricts the boot broadcast to the app's own receivers.
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(application.getPackageName()));
        waitFor(() -> true);

        // Robolectric records each startService call; each service is matched by the class name of
        // the intent's component.
        List<Intent> started = shadowOf(application).getAllStartedServices();
        assertTrue(started.stream().anyMatch(intent -> intent.getComponent().getClassName().equals(SASipService.class.getName())));
        assertTrue(started.stream().anyMatch(intent -> intent.getComponent().getClassName().equals(SmartAccessBeaconService.class.getName())));
    }

    @Test
    public void pushMessageIsRebroadcast() {
        // Built on its own, not bound through AppRun.hostServices.
        SAFirebaseMessagesService push = Robolectric.buildService(SAFirebaseMessagesService.class).create().get();
        Bundle message = new Bundle();
        message.putString("message", "Parcel at the desk");
        push.onMessageReceived(new RemoteMessage(message));

        // The last broadcast sent is taken as the relay of this message.
        Intent broadcast = shadowOf(application).getBroadcastIntents().get(shadowOf(application).getBroadcastIntents().size() - 1);
        assertEquals(SAFirebaseMessagesService.NOTIFICATION_RECEIVED_BROADCAST, broadcast.getAction());
        assertEquals(application.getPackageName(), broadcast.getPackage());
        RemoteMessage relayed = broadcast.getParcelableExtra(SAFirebaseMessagesService.NOTIFICATION_REMOTE_MESSAGE);
        assertEquals("Parcel at the desk", relayed.getData().get("message"));
    }

    @Test
    public void newPushTokenIsUploadedUnderTheSipId() throws Exception {
        signInAsTenant();
        // Waits for the sip_id, the key under which the server's pushTokens is checked below.
        assertTrue(waitFor(() -> !Storage.getString("sip_id", "").isEmpty()));
        SAFirebaseMessagesService push = Robolectric.buildService(SAFirebaseMessagesService.class).create().get();

        GoogleTokenService.newToken(push, "token-1");

        assertTrue(waitFor(() -> Storage.getBoolean("firebase_token_sent", false)));
        assertEquals("token-1", server.pushTokens.get(Storage.getString("sip_id", "")));
    }

    @Test
    public void failedTokenUploadIsRetriedAtTheNextStart() throws Exception {
        signInAsTenant();
        assertTrue(waitFor(() -> !Storage.getString("sip_id", "").isEmpty()));
        SAFirebaseMessagesService push = Robolectric.buildService(SAFirebaseMessagesService.class).create().get();
        // With the server stopped, the upload cannot succeed.
        server.stop();

        GoogleTokenService.newToken(push, "token-2");
        AppRun.pause(2000);
        // The default here is true, so this passes only if false is actually stored after the
        // failure.
        assertFalse(Storage.getBoolean("firebase_token_sent", true));

        // The server is back, with what it knew.
        BuildingServer before = server;
        server = AppRun.startServer();
        // The new server gets the old users and access tokens, so the app's stored session is
        // still accepted.
        server.users.putAll(before.users);
        server.accessTokens.putAll(before.accessTokens);
        // A fresh launch is what retries the upload.
        activity = AppRun.launch();
        assertTrue(waitFor(() -> Storage.getBoolean("firebase_token_sent", false)));
        assertEquals("token-2", server.pushTokens.get(Storage.getString("sip_id", "")));
    }
}
