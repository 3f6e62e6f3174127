/*
 * Base class for the app's Robolectric tests. Before each test the app is started afresh against a
 * new test building server, and after it the pending requests are cancelled and that server is
 * stopped. Subclasses sign in or register through the real screens, read views by walking
 * fragments, lists and popup windows, and seed server data directly.
 */
package com.daldaro.smartaccess;

import static com.daldaro.smartaccess.AppRun.screen;
import static com.daldaro.smartaccess.AppRun.signIn;
import static com.daldaro.smartaccess.AppRun.tap;
import static com.daldaro.smartaccess.AppRun.texts;
import static com.daldaro.smartaccess.AppRun.type;
import static com.daldaro.smartaccess.AppRun.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.daldaro.buildingserver.BuildingServer;
import com.daldaro.smartaccess.requests.HttpRequestServiceQueue;
import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowToast;

/**
 * What the app's tests share: a fresh start of the app against the building server stand-in, and
 * the ways a user reaches and reads its screens.
 */
public abstract class AppTest {

    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000.
     */
    protected static final long DAY = 24 * 3600_000L;

    protected BuildingServer server;
    protected MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = AppRun.startApp();
        // Read after startApp, which replaces the server, so this field names the server the app
        // now talks to.
        server = AppRun.server();
    }

    @After
    public void tearDown() {
        // The app's requests still open are dropped, so their answers reach no later test.
        HttpRequestServiceQueue.getInstance().getQueue().cancelAll(request -> true);
        server.stop();
    }

    protected void signInAsTenant() {
        signIn(activity, "tenant@riverside.test", "secret1");
        // Five tabs marks the tenant's home screen here; the assertion fails if they do not appear
        // within waitFor's ten seconds.
        assertTrue(waitFor(() -> tabCount() == 5));
    }

    protected void registerAsVisitor() {
        tap(activity, R.id.create_account);
        type(activity, R.id.et_create_account_step_1_email, "visitor@guest.test");
        tap(activity, R.id.button_create_account_step_1_continue);
        // The confirm-password field exists only once the second registration step is shown, so
        // the passwords are typed after it appears.
        assertTrue(waitFor(() -> screen(activity).findViewById(R.id.et_sign_in_fragment_confirm_pass) != null));
        type(activity, R.id.et_sign_in_fragment_password, "guest1");
        type(activity, R.id.et_sign_in_fragment_confirm_pass, "guest1");
        tap(activity, R.id.button_sign_in_fragment_sign_in);
        // A visitor's home shows two tabs, against a tenant's five.
        assertTrue(waitFor(() -> tabCount() == 2));
    }

    protected int tabCount() {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Zero while the layout has no tab bar, such as before sign-in.
        return tabs == null ? 0 : tabs.getTabCount();
    }

    protected void openTab(int index) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(index).select();
        // A condition that already holds makes waitFor run the main looper for one 20 ms slice and
        // then return, letting the tab switch finish.
        waitFor(() -> true);
    }

    /** The view of the tab page or screen showing the given fragment. */
    protected View page(Class<? extends Fragment> type) {
        return fragment(type).getView();
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T fragment(Class<T> type) {
        // Searches the activity's fragments and then one level of each one's children, returning
        // the first instance of the type in that order; deeper nesting is not searched.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
            for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                if (type.isInstance(child)) {
                    return (T) child;
                }
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " shown");
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static List<String> rows(View page, int listId) {
        RecyclerView list = page.findViewById(listId);
        List<String> rows = new ArrayList<>();
        // Counts only the row views the RecyclerView has attached, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            // Joins each row's visible texts, e.g. labels "Front" and "9001" give "Front | 9001".
            rows.add(String.join(" | ", texts(list.getChildAt(i))));
        }
        return rows;
    }

    protected static int background(View view) {
        // The resource id Robolectric records for the drawable the background was created from,
        // for comparing against an R.drawable constant.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens a row's options menu and taps the item with this title in the popup shown. */
    protected void pickOption(View page, int listId, int row, String title) throws Exception {
        ((RecyclerView) page.findViewById(listId)).getChildAt(row).findViewById(R.id.optionsMenu).performClick();
        waitFor(() -> true);
        // The popup lives in its own window, reached through WindowManagerGlobal's private list of
        // root views; the last one added is taken as the menu just opened.
        Field shown = WindowManagerGlobal.class.getDeclaredField("mViews");
        shown.setAccessible(true);
        List<?> windows = (List<?>) shown.get(WindowManagerGlobal.getInstance());
        ListView menu = findList((View) windows.get(windows.size() - 1));
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                // Every item whose title matches is clicked, with no view passed, so each
                // duplicate title is clicked too.
                menu.performItemClick(null, i, i);
            }
        }
        waitFor(() -> true);
    }

    protected static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // Depth-first: returns the first ListView found, or null when the tree has none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    protected static String date(long at) {
        // Formatted in the default time zone, e.g. 0 in UTC gives 01/01/1970.
        return new SimpleDateFormat("MM/dd/yyyy").format(new Date(at));
    }

    protected static String time(long at) {
        return new SimpleDateFormat("HH:mm:ss").format(new Date(at));
    }

    protected void fillKey(String name, String email, long from, long until) {
        // Fills the six fields of the key form; times are written to whole seconds, so
        // milliseconds are dropped.
        type(activity, R.id.enter_guest_username, name);
        type(activity, R.id.enter_guest_email, email);
        type(activity, R.id.validFromDate, date(from));
        type(activity, R.id.validFromTime, time(from));
        type(activity, R.id.validToDate, date(until));
        type(activity, R.id.validToTime, time(until));
    }

    /** A key a tenant gave this guest, as the server holds it. */
    protected void keyGiven(String guestEmail) {
        Map<String, Object> key = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        key.put("token_id", "1");
        key.put("host", "tenant@riverside.test");
        key.put("access_code", "551");
        key.put("history", new ArrayList<>());
        key.put("guest_name", "Gina Guest");
        key.put("guest_email", guestEmail);
        // The key runs from yesterday to tomorrow at the current time of day, so it is valid while
        // the test runs.
        key.put("valid_from", date(now - DAY) + " " + time(now));
        key.put("valid_until", date(now + DAY) + " " + time(now));
        server.keys.put("1", key);
        server.users.get("tenant@riverside.test").put("extension", "300");
    }

}
