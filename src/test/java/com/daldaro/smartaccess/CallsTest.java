/*
 * Robolectric tests of the app's SIP calls: opening a door, unlocking with a guest key, calling
 * residents from the directory, answering an intercom call and a failed registration. Each test
 * signs in through AppTest's helpers and starts the SIP and beacon services with AppRun. It
 * simulates beacons with inRange and leaves. It then checks what SipManager recorded as placed or
 * open, the toasts and screens shown, and the events the test server logged. The helpers read the
 * newest logged event, so callers first wait until the log is non-empty.
 */
package com.daldaro.smartaccess;

import static com.daldaro.smartaccess.AppRun.inRange;
import static com.daldaro.smartaccess.AppRun.leaves;
import static com.daldaro.smartaccess.AppRun.runService;
import static com.daldaro.smartaccess.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.net.sip.SipAudioCall;
import android.net.sip.SipManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.daldaro.smartaccess.fragments.IncomingCallGui;
import com.daldaro.smartaccess.fragments.OutgoingCallGui;
import com.daldaro.smartaccess.fragments.ResidentsDirectoryFragment;
import com.daldaro.smartaccess.fragments.WelcomeFragment;
import com.daldaro.smartaccess.fragments.my_keys.MyKeysFragment;
import com.daldaro.smartaccess.helper.Storage;
import com.daldaro.smartaccess.services.SASipService;
import com.daldaro.smartaccess.services.SmartAccessBeaconService;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CallsTest extends AppTest {

    /**
     * Beacon region name of the building's digital directory; entering it loads the residents list
     * that the call tests tap into.
     */
    private static final String DIRECTORY = "directory_2F234454CF6D4A0FADF2F4911BA9FFA6";

    /** Signed in with the SIP extension registered by the service the app started. */
    private void readyToCall(Runnable signIn) {
        // The sign-in step is passed in, so the same setup serves both a tenant and a visitor.
        signIn.run();
        assertTrue(waitFor(() -> activity.isServiceConnected()));
        runService(SASipService.class);
        runService(SmartAccessBeaconService.class);
        // Setup is complete only once SipManager lists the service's own profile URI as open, so
        // every test starts with an extension it can call from.
        assertTrue(waitFor(() -> SipManager.getOpenProfiles().contains(AppRun.service(SASipService.class).profile.getUriString())));
    }

    /**
     * Newest entry of the server's event log. On an empty log the index is -1 and get throws, so
     * callers wait for a non-empty log first.
     */
    private Map<String, Object> lastEvent() {
        return server.eventLog.get(server.eventLog.size() - 1);
    }

    /**
     * Reads one field of the nested event map of the newest entry; for example,
     * event("event_type") gives "DOOR_OPEN" after a door opens. Top-level fields such as guest are
     * read from lastEvent directly.
     */
    @SuppressWarnings("unchecked")
    private Object event(String field) {
        return ((Map<String, Object>) lastEvent().get("event")).get(field);
    }

    /** The screen the app started from outside an activity, run as Android runs it. */
    private <T extends Activity> ActivityController<T> started(Class<T> type) {
        // Waits until the app has started an activity. getNextStartedActivity then takes that
        // intent off the queue, so a later check for a next activity sees only newer ones.
        assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built from the app's own intent and taken through setup, so it gets
        // whatever the app put in that intent.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Lets the work the new screen queued while starting run before the test inspects it.
        waitFor(() -> true);
        return controller;
    }

    /** A tap, then the time a user takes before the next one. */
    private static void press(Activity screen, int id) {
        screen.findViewById(id).performClick();
        waitFor(() -> true);
    }

    /**
     * Reads the speakerphone state from the system AudioManager, which the speaker buttons are
     * expected to switch on.
     */
    private boolean speakerOn() {
        return ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn();
    }

    @Test
    public void homeOpensTheDoorInRange() {
        readyToCall(this::signInAsTenant);
        // With no door in range, the open button only shows an alert instead of calling, as the
        // home screen test checks.
        inRange("Front", 1, 1);

        page(WelcomeFragment.class).findViewById(R.id.open_door_id).performClick();
        // The spinner is taken right after the tap, while the call is still under way, so it can
        // be checked to close once the result toast appears.
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        assertTrue(waitFor(() -> "Door is opened.".equals(toast())));

        assertFalse(spinner.isShowing());
        // Opening Front dials extension 9001 on the local SIP server at [::1].
        assertTrue(SipManager.getPlacedCalls().contains("sip:9001@[::1]"));
        assertTrue(waitFor(() -> !server.eventLog.isEmpty()));
        assertEquals("DOOR_OPEN", event("event_type"));
        assertEquals(true, event("success"));
        // guest sits at the top level of the log entry, beside the event map, and is false for a
        // tenant.
        assertEquals(false, lastEvent().get("guest"));

        // The SIP service's process dies: no door can be called, and the spinner does not stay.
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().stream()
                .filter(connection -> connection.getClass().getName().startsWith(MainActivity.class.getName()))
                .forEach(connection -> connection.onServiceDisconnected(new ComponentName(activity, SASipService.class)));
        // The bound connections whose class name starts with MainActivity's name, the activity's
        // own and nested ones, were told the service disconnected. This tap must then leave no
        // spinner showing.
        page(WelcomeFragment.class).findViewById(R.id.open_door_id).performClick();
        assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
    }

    @Test
    public void visitorUnlocksWithAKeyInRange() {
        // A key for this visitor's email exists on the server before the visitor registers, so
        // MyKeys has one row to show.
        keyGiven("visitor@guest.test");
        // The building's SIP server opens the Front door for this key's access code.
        SipManager.addDoorExtension("551700#1");
        readyToCall(this::registerAsVisitor);
        View myKeys = page(MyKeysFragment.class);
        assertTrue(waitFor(() -> rows(myKeys, R.id.expandableListView).size() == 1));
        // Monitoring of two regions is awaited before Front is simulated, so the range event
        // arrives after monitoring is set up.
        assertTrue(waitFor(() -> SmartAccessApplication.getBeaconManager().getMonitoredRegions().size() == 2));
        inRange("Front", 1, 1);

        ((RecyclerView) myKeys.findViewById(R.id.expandableListView)).getChildAt(0).findViewById(R.id.unlockHolder).performClick();
        // The latest dialog after the unlock tap is the progress spinner; its closing is taken as
        // the sign that the call is done.
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(waitFor(() -> !spinner.isShowing()));

        // The unlock dials the key's access code as given to addDoorExtension, 551700#1, rather
        // than the door's own 9001.
        assertTrue(SipManager.getPlacedCalls().contains("sip:551700#1@[::1]"));
        assertTrue(waitFor(() -> !server.eventLog.isEmpty()));
        assertEquals("USE_KEY", event("event_type"));
        assertEquals(true, event("success"));
        // guest is true because the door was opened with a visitor's key.
        assertEquals(true, lastEvent().get("guest"));
    }

    @Test
    public void residentIsCalledFromTheDirectory() {
        readyToCall(this::signInAsTenant);
        // Tab 3 holds the digital directory; the directory beacon then loads three residents.
        openTab(3);
        inRange(DIRECTORY, 1, 1);
        View residents = page(ResidentsDirectoryFragment.class);
        assertTrue(waitFor(() -> rows(residents, R.id.residents_recycler_view).size() == 3));

        ((RecyclerView) residents.findViewById(R.id.residents_recycler_view)).getChildAt(0).findViewById(R.id.call_resident).performClick();
        ActivityController<OutgoingCallGui> call = started(OutgoingCallGui.class);
        // The newest placed call is to 112700#1 for the first resident; its ending, 700#1, is the
        // first door's exten, as the reload test shows by changing it.
        assertEquals("sip:112700#1@[::1]", SipManager.getPlacedCalls().get(SipManager.getPlacedCalls().size() - 1));
        assertEquals("Ana Petrovic", ((android.widget.TextView) call.get().findViewById(R.id.username)).getText().toString());
        // The call screen fetches the resident's picture from the directory_image endpoint.
        assertTrue(waitFor(() -> server.requests.contains("GET api/v2/directory_image")));
        assertTrue(waitFor(() -> SipManager.getLastCall().isInCall()));
        // The log is polled until its newest event is CALL_HOST, and that same event must then
        // report success.
        assertTrue(waitFor(() -> "CALL_HOST".equals(event("event_type"))));
        assertEquals(true, event("success"));

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The app's OUTGOING_CALL broadcast must be addressed to the app's own package.
        assertEquals("com.daldaro.smartaccess", sent.stream().filter(intent -> "com.daldaro.smartaccess.OUTGOING_CALL".equals(intent.getAction())).findFirst().get().getPackage());

        press(call.get(), R.id.speaker_outgoing);
        assertTrue(speakerOn());
        // A hang-up from the far side must close the call screen by itself.
        SipManager.hangUpLastCall();
        assertTrue(waitFor(() -> call.get().isFinishing()));

        // With the SIP profile closed no call can be placed: no call screen opens, the service
        // holds no call, and the user is told.
        AppRun.service(SASipService.class).closeLocalProfile();
        ((RecyclerView) residents.findViewById(R.id.residents_recycler_view)).getChildAt(0).findViewById(R.id.call_resident).performClick();
        // An error toast appears instead of a call screen. getNextStartedActivity is null here
        // because started() already took the earlier call screen off the queue.
        assertTrue(waitFor(() -> "An error occured.".equals(toast())));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // call is the service's field for its current call, and it must stay null when placing
        // fails.
        assertNull(AppRun.service(SASipService.class).call);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void directoryLoadedAgainCallsThroughTheDoorsItNowHas() {
        readyToCall(this::signInAsTenant);
        openTab(3);
        inRange(DIRECTORY, 1, 1);
        View residents = page(ResidentsDirectoryFragment.class);
        assertTrue(waitFor(() -> rows(residents, R.id.residents_recycler_view).size() == 3));
        // Leaving the region, changing the first door's exten on the server to 700#3 and entering
        // again makes the app load the directory afresh.
        leaves(DIRECTORY);
        ((List<Map<String, Object>>) server.data.get("doors")).get(0).put("exten", "700#3");

        inRange(DIRECTORY, 1, 1);
        assertTrue(waitFor(() -> rows(residents, R.id.residents_recycler_view).size() == 3));
        ((RecyclerView) residents.findViewById(R.id.residents_recycler_view)).getChildAt(0).findViewById(R.id.call_resident).performClick();
        // The placed call now ends in the new exten, 112700#3, so the app dials through the
        // reloaded doors rather than the ones from the first load.
        assertTrue(waitFor(() -> SipManager.getPlacedCalls().contains("sip:112700#3@[::1]")));
    }

    @Test
    public void callingYourselfOrWithoutAMatchingDoorIsRefused() {
        readyToCall(this::signInAsTenant);
        openTab(3);
        // The directory beacon is reported as 1, 9 here instead of 1, 1, and with it the first
        // resident has no door the app may call through.
        inRange(DIRECTORY, 1, 9);
        View residents = page(ResidentsDirectoryFragment.class);
        assertTrue(waitFor(() -> rows(residents, R.id.residents_recycler_view).size() == 3));
        RecyclerView list = residents.findViewById(R.id.residents_recycler_view);
        // Calls placed so far are counted, so the test can show that neither refused tap adds one.
        int placed = SipManager.getPlacedCalls().size();

        // The third row is the signed-in tenant.
        list.getChildAt(2).findViewById(R.id.call_resident).performClick();
        assertEquals("You cannot call yourself!", toast());
        list.getChildAt(0).findViewById(R.id.call_resident).performClick();
        assertEquals("Unauthorized access!", toast());
        assertEquals(placed, SipManager.getPlacedCalls().size());
        // Neither tap started a call screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void intercomCallIsAnsweredAndBuzzesTheDoorOpen() throws Exception {
        readyToCall(this::signInAsTenant);
        // The SIP service's own profile URI is the target of the simulated incoming call.
        String profile = AppRun.service(SASipService.class).profile.getUriString();

        // The call comes from 9001, the extension that opening Front dials, and the screen names
        // the caller Intercom Front.
        SipAudioCall ringing = SipManager.ringIncomingCall(RuntimeEnvironment.getApplication(), profile, "9001");
        ActivityController<IncomingCallGui> call = started(IncomingCallGui.class);
        assertTrue(waitFor(() -> "Intercom Front".equals(((android.widget.TextView) call.get().findViewById(R.id.username)).getText().toString())));

        // Ringing alone must neither answer the call nor start audio.
        assertFalse(ringing.isInCall() || ringing.isAudioStarted());
        press(call.get(), R.id.accept_image_btn);
        // Accepting shows the in-progress layout at once, before the call is seen as connected.
        assertEquals(View.VISIBLE, call.get().findViewById(R.id.call_in_progress_layout).getVisibility());
        assertTrue(waitFor(ringing::isInCall));
        press(call.get(), R.id.speaker_on_of_image);
        assertTrue(speakerOn());
        press(call.get(), R.id.buzzin_incall_image);
        // The buzz-in button must send exactly the DTMF tones 11 then 1 on the call.
        assertEquals(java.util.List.of(11, 1), ringing.getDtmfSent());

        press(call.get(), R.id.hangup_image);
        assertFalse(ringing.isInCall());
        // Hanging up ends the call and closes the screen.
        assertTrue(call.get().isFinishing());
    }

    @Test
    public void failedRegistrationIsLogged() {
        // Sign-in is done without readyToCall, which would wait for a registration that never
        // succeeds here.
        signInAsTenant();
        assertTrue(waitFor(() -> activity.isServiceConnected()));
        // The extension's domain has no SIP server behind it.
        Storage.putString("sip_domain_v6", "fd00::9");
        // The domain is stored before the SIP service runs, so its registration attempt uses that
        // domain.
        runService(SASipService.class);
        runService(SmartAccessBeaconService.class);

        assertTrue(waitFor(() -> !server.eventLog.isEmpty()));
        assertEquals("REGISTER", event("event_type"));
        // The failed registration attempt is logged as REGISTER with success false.
        assertEquals(false, event("success"));

        inRange("Front", 1, 1);
        page(WelcomeFragment.class).findViewById(R.id.open_door_id).performClick();
        // With no registered extension, opening the door fails with an error toast and is still
        // logged as a failed DOOR_OPEN.
        assertTrue(waitFor(() -> "Error with door opening.".equals(toast())));
        assertTrue(waitFor(() -> "DOOR_OPEN".equals(event("event_type"))));
        assertEquals(false, event("success"));
    }
}
