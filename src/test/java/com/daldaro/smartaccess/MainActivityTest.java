/*
 * Robolectric tests of the first screen MainActivity shows, chosen from stored values alone. With
 * empty storage it shows sign-in; with a stored token and the visitor user type it shows the
 * visitor's two tabs. Storage is cleared before each test, and the shared request queue is emptied
 * after it.
 */
package com.daldaro.smartaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.daldaro.smartaccess.helper.Storage;
import com.daldaro.smartaccess.requests.HttpRequestServiceQueue;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each test starts from empty storage, so values one test stores do not leak into the next.
     */
    @Before
    public void clearStorage() {
        AppRun.clearStorage();
    }

    @After
    public void cancelRequests() {
        // The app's requests still open are dropped, so their answers reach no later test.
        HttpRequestServiceQueue.getInstance().getQueue().cancelAll(request -> true);
    }

    @Test
    public void withNothingStoredShowsSignIn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what MainActivity posted on the main looper during setup, so the shown screen is
        // settled before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        View signIn = activity.findViewById(R.id.button_sign_in_fragment_sign_in);
        assertNotNull(signIn);
        assertEquals("Sign in", ((TextView) signIn).getText().toString());
        assertNotNull(activity.findViewById(R.id.et_sign_in_fragment_email));
    }

    @Test
    public void signedInVisitorSeesTwoTabs() {
        Application application = RuntimeEnvironment.getApplication();
        // The location, SIP and audio permissions are already granted when the activity starts.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO);
        // A stored access token and the user type visitor are the only sign-in state here; the
        // token's value is never checked.
        Storage.putString("access_token", "token");
        Storage.putString("user_type", "visitor");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        // A visitor gets two tabs: My keys, then More.
        assertEquals(2, tabs.getTabCount());
        assertEquals("My keys", ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.title)).getText().toString());
        assertEquals("More", ((TextView) tabs.getTabAt(1).getCustomView().findViewById(R.id.title)).getText().toString());
    }
}
