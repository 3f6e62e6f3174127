/*
 * Robolectric tests of the signed-in screens: home, guest keys and their history, the key editor's
 * checks, a visitor's keys, the digital directory with search, and settings with sign-out. Each
 * test signs in with AppTest's helpers and drives views by tapping and typing through AppRun. It
 * simulates beacons with inRange and leaves. It checks both what the screens show and what the
 * test server holds in its keys, optIns and requests. Keys created on the server get ids from "1"
 * in the order they are saved.
 */
package com.daldaro.smartaccess;

import static com.daldaro.smartaccess.AppRun.inRange;
import static com.daldaro.smartaccess.AppRun.leaves;
import static com.daldaro.smartaccess.AppRun.screen;
import static com.daldaro.smartaccess.AppRun.tap;
import static com.daldaro.smartaccess.AppRun.texts;
import static com.daldaro.smartaccess.AppRun.type;
import static com.daldaro.smartaccess.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daldaro.smartaccess.fragments.DigitalDirectoryFragment;
import com.daldaro.smartaccess.fragments.ResidentsDirectoryFragment;
import com.daldaro.smartaccess.fragments.WelcomeFragment;
import com.daldaro.smartaccess.fragments.guest_keys.GuestKeysFragment;
import com.daldaro.smartaccess.fragments.more.MoreFragment;
import com.daldaro.smartaccess.fragments.my_keys.MyKeysFragment;
import com.daldaro.smartaccess.helper.Storage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest extends AppTest {

    /**
     * Beacon region name of the digital directory; entering it fills the residents and companies
     * lists.
     */
    private static final String DIRECTORY = "directory_2F234454CF6D4A0FADF2F4911BA9FFA6";

    @Test
    public void homeShowsDoorsInRangeAndTheIntercomCode() {
        signInAsTenant();
        View home = page(WelcomeFragment.class);
        assertEquals("Riverside Tower", text(home, R.id.buildingName));
        // The intercom code is polled rather than read at once, while the building name is already
        // shown.
        assertTrue(waitFor(() -> text(home, R.id.intercomNumber).equals("4711")));

        // With no door in range, the open button only shows an alert dialog.
        home.findViewById(R.id.open_door_id).performClick();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        ShadowAlertDialog.getLatestDialog().dismiss();

        inRange("Front", 1, 1);
        assertEquals("Front", text(home, R.id.doorTitle));
        // A door in range turns the button green.
        assertEquals(R.drawable.green_button_selector, background(home.findViewById(R.id.open_door_id)));

        // With a second door in range, the doors holder opens a chooser listing both; item 1 is
        // Garage.
        inRange("Garage", 1, 2);
        home.findViewById(R.id.doorsInRangeHolder).performClick();
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView doors = choice.getListView();
        assertEquals(2, doors.getCount());
        shadowOf(doors).performItemClick(1);
        assertEquals("Garage", text(home, R.id.doorTitle));
        choice.dismiss();

        // Leaving the chosen door falls back to the other door still in range; with none left, the
        // button turns red.
        leaves("Garage");
        assertEquals("Front", text(home, R.id.doorTitle));
        leaves("Front");
        assertEquals(R.drawable.red_button_selector, background(home.findViewById(R.id.open_door_id)));

        home.findViewById(R.id.intercomCodeHolder).performClick();
        // The share goes through a chooser, whose EXTRA_INTENT carries the text ending in the code
        // 4711.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Tea"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("with you: 4711"));

        home.findViewById(R.id.create_key_button).performClick();
        waitFor(() -> true);
        // The create-key button opens the key editor, recognized by its guest email field.
        assertTrue(screen(activity).findViewById(R.id.enter_guest_email) != null);
    }

    @Test
    public void guestKeysAreCreatedListedEditedAndDeleted() throws Exception {
        signInAsTenant();
        openTab(1);
        // Every key date in this test is an offset from this one moment.
        long now = System.currentTimeMillis();

        page(GuestKeysFragment.class).findViewById(R.id.fab).performClick();
        waitFor(() -> true);
        // Later Guest is saved first and so becomes key "1" on the server.
        fillKey("Later Guest", "later@guest.test", now + 2 * DAY, now + 3 * DAY);
        tap(activity, R.id.button_done);
        assertTrue(waitFor(() -> "Key saved.".equals(toast())));
        page(GuestKeysFragment.class).findViewById(R.id.fab).performClick();
        waitFor(() -> true);
        fillKey("Gina Guest", "gina@guest.test", now, now + 2 * DAY);
        tap(activity, R.id.button_done);

        View keys = page(GuestKeysFragment.class);
        assertTrue(waitFor(() -> rows(keys, R.id.expandableListView).size() == 2));
        // Gina is saved second but starts sooner, and she is listed first.
        assertTrue(rows(keys, R.id.expandableListView).get(0).startsWith("Gina Guest | gina@guest.test"));
        assertEquals("Later Guest", server.keys.get("1").get("guest_name"));

        // Row 1 is Later Guest; in the editor, its email field is locked.
        pickOption(keys, R.id.expandableListView, 1, "Edit");
        assertFalse(screen(activity).findViewById(R.id.enter_guest_email).isEnabled());
        type(activity, R.id.validFromDate, date(now + DAY));
        type(activity, R.id.validToDate, date(now + 5 * DAY));
        tap(activity, R.id.button_done);
        assertTrue(waitFor(() -> server.keys.get("1").get("valid_until").toString().startsWith(date(now + 5 * DAY))));
        // The new start is now + DAY, and it is read back a little later, so just under a day
        // remains and the row shows Activates in 23 hours.
        assertTrue(waitFor(() -> rows(keys, R.id.expandableListView).get(1).endsWith("Activates in 23 hours")));
        assertTrue(rows(keys, R.id.expandableListView).get(1).startsWith("Later Guest | later@guest.test"));

        // Deleting row 0, Gina, leaves only key "1" on the server.
        pickOption(keys, R.id.expandableListView, 0, "Delete");
        assertTrue(waitFor(() -> rows(keys, R.id.expandableListView).size() == 1));
        assertEquals(List.of("1"), new ArrayList<>(server.keys.keySet()));
    }

    @Test
    public void keyHistoryShowsEachUse() {
        signInAsTenant();
        // The key given to Gina is key "1"; one use at Front is put in its history before the list
        // is shown.
        keyGiven("gina@guest.test");
        List<Object> history = new ArrayList<>();
        history.add(Map.of("date_used", "12/01/2026 10:00:00", "door_name", "Front"));
        server.keys.get("1").put("history", history);
        openTab(1);

        // The list is refreshed by hand, so it is fetched from the server as the server now
        // stands.
        fragment(GuestKeysFragment.class).onRefresh();
        View keys = page(GuestKeysFragment.class);
        assertTrue(waitFor(() -> rows(keys, R.id.expandableListView).size() == 1));
        View row = ((RecyclerView) keys.findViewById(R.id.expandableListView)).getChildAt(0);
        row.performClick();
        // One history entry gives Used 1 times.
        assertEquals("Used 1 times", text(row, R.id.timesUsed));
        row.findViewById(R.id.viewHistory).performClick();
        waitFor(() -> true);

        assertEquals("Gina Guest", text(screen(activity), R.id.userName));
        // Each history line reads date_used | door_name.
        assertTrue(waitFor(() -> rows(screen(activity), R.id.historyList).equals(List.of("12/01/2026 10:00:00 | Front"))));
        tap(activity, R.id.button_cancel);
        // Cancel closes the history screen.
        assertTrue(screen(activity).findViewById(R.id.historyList) == null);
    }

    @Test
    public void keyEditorRefusesBadKeys() {
        signInAsTenant();
        page(WelcomeFragment.class).findViewById(R.id.create_key_button).performClick();
        waitFor(() -> true);
        View editor = screen(activity);
        long now = System.currentTimeMillis();

        // Saving an empty form sets field errors on both email and username.
        tap(activity, R.id.button_done);
        assertEquals("Please enter email.", ((TextView) editor.findViewById(R.id.enter_guest_email)).getError().toString());
        assertEquals("Please enter username.", ((TextView) editor.findViewById(R.id.enter_guest_username)).getError().toString());

        // An email the editor takes as the tenant's own is refused as the guest's.
        fillKey("Me", "Tenant@Riverside.test", now, now + DAY);
        tap(activity, R.id.button_done);
        assertEquals("You cannot create key for yourself.", ((TextView) editor.findViewById(R.id.enter_guest_email)).getError().toString());

        // Each following case fixes the previous fault and brings in one new one, so each toast
        // names the rule checked: an end before the start, an equal start and end, an end only
        // 600_000 ms (ten minutes) away when an hour is needed, and a start two days back.
        fillKey("Gina", "gina@guest.test", now + 2 * DAY, now + DAY);
        tap(activity, R.id.button_done);
        assertEquals("The end must come after the start.", toast());

        fillKey("Gina", "gina@guest.test", now + DAY, now + DAY);
        tap(activity, R.id.button_done);
        assertEquals("The start and the end must not be the same.", toast());

        fillKey("Gina", "gina@guest.test", now, now + 600_000);
        tap(activity, R.id.button_done);
        assertEquals("The key must end at least one hour from now.", toast());

        fillKey("Gina", "gina@guest.test", now - 2 * DAY, now + DAY);
        tap(activity, R.id.button_done);
        assertEquals("The start is too long ago.", toast());
        // None of the refused keys reached the server.
        assertTrue(server.keys.isEmpty());

        // An end a day before the start would be refused, but with no expiration switched on the
        // key saves with the far end date 12/31/2220 11:59:59.
        fillKey("Gina", "gina@guest.test", now, now - DAY);
        ((Switch) editor.findViewById(R.id.noExpirationSwitch)).setChecked(true);
        tap(activity, R.id.button_done);
        assertTrue(waitFor(() -> !server.keys.isEmpty()));
        assertEquals("12/31/2220 11:59:59", server.keys.get("1").get("valid_until"));
    }

    @Test
    public void keyKeepingTheDefaultStartIsSentInTheServersDigits() {
        // The default locale is switched to one whose digits differ from the server's, and it is
        // restored in finally so later tests run in the original locale.
        Locale phone = Locale.getDefault();
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            signInAsTenant();
            page(WelcomeFragment.class).findViewById(R.id.create_key_button).performClick();
            waitFor(() -> true);
            type(activity, R.id.enter_guest_username, "Gina");
            type(activity, R.id.enter_guest_email, "gina@guest.test");
            // Only the end is typed, in US digits; the start keeps the default that the editor
            // fills in.
            type(activity, R.id.validToDate, new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date(System.currentTimeMillis() + DAY)));
            tap(activity, R.id.button_done);

            assertTrue(waitFor(() -> !server.keys.isEmpty()));
            // \d in a Java regex matches only ASCII 0-9, so the stored start must have the shape
            // 12/01/2026 10:00:00 with ASCII digits.
            assertTrue(server.keys.get("1").get("valid_from").toString().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        } finally {
            Locale.setDefault(phone);
        }
    }

    @Test
    public void visitorSeesItsKeysInRangeAndDeletesThem() throws Exception {
        // The key exists on the server before the visitor registers with that email.
        keyGiven("visitor@guest.test");
        registerAsVisitor();

        View myKeys = page(MyKeysFragment.class);
        assertTrue(waitFor(() -> rows(myKeys, R.id.expandableListView).size() == 1));
        // A visitor's row starts with Tea | Riverside Tower.
        assertTrue(rows(myKeys, R.id.expandableListView).get(0).startsWith("Tea | Riverside Tower"));
        View row = ((RecyclerView) myKeys.findViewById(R.id.expandableListView)).getChildAt(0);
        // Before any beacon is seen, the row shows the out-of-range indicator.
        assertEquals(View.VISIBLE, row.findViewById(R.id.outOfRangeIndicator).getVisibility());

        // Monitoring of two regions is awaited before Front is simulated, so the entry is noticed.
        assertTrue(waitFor(() -> SmartAccessApplication.getBeaconManager().getMonitoredRegions().size() == 2));
        inRange("Front", 1, 1);
        assertTrue(waitFor(() -> ((RecyclerView) myKeys.findViewById(R.id.expandableListView)).getChildAt(0)
                .findViewById(R.id.outOfRangeIndicator).getVisibility() == View.GONE));

        // Deleting removes the key both on the server and from the list.
        pickOption(myKeys, R.id.expandableListView, 0, "Delete");
        assertTrue(waitFor(() -> server.keys.isEmpty()));
        assertTrue(waitFor(() -> rows(myKeys, R.id.expandableListView).isEmpty()));
    }

    @Test
    public void directoryBeaconLoadsResidentsAndCompaniesAndSearchFilters() {
        signInAsTenant();
        openTab(3);
        View directory = page(DigitalDirectoryFragment.class);

        // Entering the directory region fills the residents list with three rows, Ana Petrovic
        // first, and the companies list with Acme Ltd.
        inRange(DIRECTORY, 1, 1);
        View residents = page(ResidentsDirectoryFragment.class);
        assertTrue(waitFor(() -> rows(residents, R.id.residents_recycler_view).size() == 3));
        assertTrue(rows(residents, R.id.residents_recycler_view).get(0).startsWith("Ana Petrovic"));
        assertTrue(waitFor(() -> texts(directory).contains("Acme Ltd")));

        ((SearchView) directory.findViewById(R.id.search_view)).setQuery("mar", false);
        // Lets the query filter both lists before the checks.
        waitFor(() -> true);
        RecyclerView list = residents.findViewById(R.id.residents_recycler_view);
        // The query mar keeps only Marko Jovanovic.
        assertEquals(List.of("Marko Jovanovic | 14"), rows(residents, R.id.residents_recycler_view));
        CharSequence name = ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText();
        // The shown name carries exactly one span, set for the matched text.
        assertEquals(1, ((Spanned) name).getSpans(0, name.length(), Object.class).length);
        assertFalse(texts(directory).contains("Acme Ltd"));

        ((SearchView) directory.findViewById(R.id.search_view)).setQuery("", false);
        // With the query cleared, leaving the region empties the residents list.
        leaves(DIRECTORY);
        assertTrue(waitFor(() -> rows(residents, R.id.residents_recycler_view).isEmpty()));
    }

    @Test
    public void settingsSwitchOptsInAndSignOutGoesBackToSignIn() {
        signInAsTenant();
        // The sip_id must be stored first, because the opt-in is saved on the server under it.
        assertTrue(waitFor(() -> !Storage.getString("sip_id", "").isEmpty()));
        openTab(4);
        page(MoreFragment.class).findViewById(R.id.settings).performClick();
        waitFor(() -> true);
        Switch optIn = screen(activity).findViewById(R.id.displayNameInDigitalDir);
        // The switch is read only after the opt-in GET has gone out and a second has passed, so a
        // late answer cannot flip it after the check.
        assertTrue(waitFor(() -> server.requests.stream().anyMatch(request -> request.startsWith("GET") && request.contains("directory_opt_in"))));
        AppRun.pause(1000);
        assertFalse(optIn.isChecked());

        optIn.setChecked(true);
        String sipId = Storage.getString("sip_id", "");
        // Checking the switch stores true under this sip_id on the server.
        assertTrue(waitFor(() -> Boolean.TRUE.equals(server.optIns.get(sipId))));
        tap(activity, R.id.button_cancel);
        // Cancel returns to the tabbed main screen.
        assertTrue(screen(activity).findViewById(R.id.tabs) != null);

        page(MoreFragment.class).findViewById(R.id.sign_out).performClick();
        waitFor(() -> true);
        assertTrue(screen(activity).findViewById(R.id.button_sign_in_fragment_sign_in) != null);
        // Signing out shows sign-in again and clears the stored access token.
        assertEquals("", Storage.getString("access_token", ""));
    }
}
