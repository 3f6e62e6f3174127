/*
 * Drives the app's onboarding screens under Robolectric against a local building server whose
 * in-memory state the tests both read and change. The flows covered are signing in, creating an
 * account after e-mail verification, visitor registration and return, password recovery, token
 * refresh, and the input checks on each form. Each test taps and types into the activity through
 * AppRun, then polls with waitFor until the screen, Storage or the server's recorded requests
 * reach the expected state, rather than asserting at once. The activity, the server and helpers
 * such as tabCount, openTab, page and registerAsVisitor are inherited from AppTest. Some tests
 * change the server mid-flow (verifying an e-mail, expiring tokens, clearing refresh tokens, going
 * silent) to force one branch of the app, and otherPhone posts to it directly as a second account.
 */
package com.daldaro.smartaccess;

import static com.daldaro.smartaccess.AppRun.screen;
import static com.daldaro.smartaccess.AppRun.signIn;
import static com.daldaro.smartaccess.AppRun.tap;
import static com.daldaro.smartaccess.AppRun.texts;
import static com.daldaro.smartaccess.AppRun.type;
import static com.daldaro.smartaccess.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.daldaro.smartaccess.fragments.guest_keys.GuestKeysFragment;
import com.daldaro.smartaccess.fragments.more.MoreFragment;
import com.daldaro.smartaccess.fragments.my_keys.MyKeysFragment;
import com.daldaro.smartaccess.helper.Storage;
import com.daldaro.smartaccess.services.SASipService;
import com.daldaro.smartaccess.services.SmartAccessBeaconService;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest extends AppTest {

    /**
     * True only when the most recent toast has exactly this text, so an earlier matching toast
     * followed by another one gives false; when no text is returned, comparing against null gives
     * false rather than throwing.
     */
    private boolean toastIs(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the error message set on the EditText with this id on the current screen, or null
     * when the field has none; the view must be present and be an EditText, otherwise the cast or
     * the call fails.
     */
    private String error(int id) {
        CharSequence error = ((EditText) screen(activity).findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** Another account's phone, with the app, sending its request to the building's server. */
    private static void otherPhone(String endpoint, String fields) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String body = "{\"client_id\":\"" + app.getString(R.string.client_id) + "\",\"client_secret\":\"" + app.getString(R.string.client_secret) + "\"," + fields + "}";
        // The URL is the domain, the v2 API prefix and the endpoint joined with nothing added
        // between them, so the string resources must carry their own slashes. The send blocks
        // until the reply arrives and the reply is discarded, so a refused request goes unnoticed
        // here and callers see only its effect on the server's state.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(app.getString(R.string.domain) + app.getString(R.string.api_v2) + endpoint))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.discarding());
    }

    /**
     * Finds a recovery code by scanning the code-to-e-mail map for the given e-mail; gives null
     * when that e-mail has no outstanding code, and when it has several, whichever the map's
     * iteration yields first.
     */
    private String recoveryCodeOf(String email) {
        return server.recoveryCodes.entrySet().stream().filter(code -> code.getValue().equals(email)).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    @Test
    public void tenantSignsInToFiveTabsWithItsSipExtension() {
        signIn(activity, "tenant@riverside.test", "secret1");

        assertTrue(waitFor(() -> tabCount() == 5));
        assertEquals("friendly", Storage.getString("user_type", ""));
        assertEquals("riverside", Storage.getString("namespace", ""));
        assertEquals("Tea", Storage.getString("first_name", ""));
        // The stored token must be one the server actually issued, not merely any non-empty value.
        assertTrue(server.accessTokens.containsKey(Storage.getString("access_token", "")));
        assertEquals(List.of("Home", "Guest keys", "My keys", "Directory", "More"), texts(activity.findViewById(R.id.tabs)));

        assertTrue(waitFor(() -> activity.isServiceConnected()));
        // The stored SIP id must equal the one recorded on this user's entry on the server, and
        // "::1", the IPv6 loopback address, is expected as the stored IPv6 SIP domain; both are
        // checked only after the service connection exists.
        assertEquals(server.users.get("tenant@riverside.test").get("sip_id"), Storage.getString("sip_id", ""));
        assertEquals("::1", Storage.getString("sip_domain_v6", ""));
        // Robolectric's shadow application records every startService intent, so both services
        // must appear among them, in any order and whatever else was started.
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        assertTrue(started.stream().anyMatch(intent -> intent.getComponent().getClassName().equals(SASipService.class.getName())));
        assertTrue(started.stream().anyMatch(intent -> intent.getComponent().getClassName().equals(SmartAccessBeaconService.class.getName())));
    }

    @Test
    public void refusedSignInShowsTheServersMessage() {
        signIn(activity, "tenant@riverside.test", "wrong");

        assertTrue(waitFor(() -> toastIs("Username or password not valid.")));
        // The wrong password leaves no token (Storage falls back to the "" default), and the
        // sign-in button still being on screen shows the app did not move on.
        assertEquals("", Storage.getString("access_token", ""));
        assertNotNull(screen(activity).findViewById(R.id.button_sign_in_fragment_sign_in));
    }

    @Test
    public void tenantCreatesAccountAfterVerifyingEmail() {
        tap(activity, R.id.create_account);
        type(activity, R.id.et_create_account_step_1_email, "new.tenant@riverside.test");
        tap(activity, R.id.button_create_account_step_1_continue);
        // Continuing with an address that is not yet verified leads to a screen with the activate
        // button, not straight to the password step.
        assertTrue(waitFor(() -> screen(activity).findViewById(R.id.activate) != null));

        tap(activity, R.id.activate);
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()));
        // Activating before the link is followed shows an alert; once it is dismissed, the
        // password step must still be absent.
        ShadowAlertDialog.getLatestDialog().dismiss();
        assertNull(screen(activity).findViewById(R.id.et_sign_in_fragment_confirm_pass));

        // verifyEmail plays the part of following the link in the e-mail, so the second tap on
        // activate reaches the password step.
        server.verifyEmail("new.tenant@riverside.test");
        tap(activity, R.id.activate);
        assertTrue(waitFor(() -> screen(activity).findViewById(R.id.et_sign_in_fragment_confirm_pass) != null));
        type(activity, R.id.et_sign_in_fragment_password, "pass123");
        type(activity, R.id.et_sign_in_fragment_confirm_pass, "pass123");
        tap(activity, R.id.button_sign_in_fragment_sign_in);

        assertTrue(waitFor(() -> tabCount() == 5));
        // Registration must store the typed password on the server's user entry, and the app
        // records the account as friendly, the same type a signed-in tenant gets.
        assertEquals("pass123", server.users.get("new.tenant@riverside.test").get("password"));
        assertEquals("friendly", Storage.getString("user_type", ""));

    }

    @Test
    public void visitorWithVerifiedEmailRegistersStraightAwayToTwoTabs() {
        registerAsVisitor();

        assertEquals("visitor", Storage.getString("user_type", ""));
        assertEquals("visitor", server.users.get("visitor@guest.test").get("type"));
        assertEquals(List.of("My keys", "More"), texts(activity.findViewById(R.id.tabs)));
        // A visitor's SIP extension must be asked for through the guest endpoint; requests are
        // matched as "METHOD path", with no leading slash.
        assertTrue(waitFor(() -> server.requests.contains("POST api/v2/guest_app_sip_extension")));
        assertTrue(waitFor(() -> activity.isServiceConnected()));
    }

    @Test
    public void visitorWhoSignedOutComesBackByCreatingAccountAgain() {
        registerAsVisitor();
        assertTrue(waitFor(() -> !Storage.getString("sip_id", "").isEmpty()));
        // For a visitor the tabs are My keys and More, so index 1 opens More, where the sign-out
        // button is.
        openTab(1);
        page(MoreFragment.class).findViewById(R.id.sign_out).performClick();
        waitFor(() -> true);

        // Because the address is already known as a visitor's, Continue leads straight to the
        // password step, with no activate screen in between.
        tap(activity, R.id.create_account);
        type(activity, R.id.et_create_account_step_1_email, "visitor@guest.test");
        tap(activity, R.id.button_create_account_step_1_continue);
        assertTrue(waitFor(() -> screen(activity).findViewById(R.id.et_sign_in_fragment_confirm_pass) != null));
        // A returning visitor must give the password it registered with: "wrong1" is refused with
        // the same message as a failed sign-in, and the app stays on the password step for another
        // try.
        type(activity, R.id.et_sign_in_fragment_password, "wrong1");
        type(activity, R.id.et_sign_in_fragment_confirm_pass, "wrong1");
        tap(activity, R.id.button_sign_in_fragment_sign_in);
        assertTrue(waitFor(() -> toastIs("Username or password not valid.")));

        // "guest1" is the password registerAsVisitor signs up with, as this step's success shows;
        // the visitor ends on the same two tabs.
        type(activity, R.id.et_sign_in_fragment_password, "guest1");
        type(activity, R.id.et_sign_in_fragment_confirm_pass, "guest1");
        tap(activity, R.id.button_sign_in_fragment_sign_in);
        assertTrue(waitFor(() -> tabCount() == 2));
        assertEquals(List.of("My keys", "More"), texts(activity.findViewById(R.id.tabs)));
    }

    @Test
    public void forgottenPasswordIsRenewedAndSignsIn() throws Exception {
        // Ana is registered and given a recovery code before the tenant asks, so the tenant's code
        // is not the only one outstanding.
        otherPhone("friendly_register", "\"user\":{\"email\":\"ana@riverside.test\",\"password\":\"ana1\"}");
        otherPhone("password_recovery", "\"username\":\"ana@riverside.test\"");
        tap(activity, R.id.forgot_password);
        type(activity, R.id.email_password_forgot, "tenant@riverside.test");
        tap(activity, R.id.submit_password_forgot_button);
        assertTrue(waitFor(() -> screen(activity).findViewById(R.id.et_renew_password_code) != null));
        assertEquals("We sent you a code to set a new password.", ShadowToast.getTextOfLatestToast());

        // The tenant's code is read now, while Ana still holds exactly one code, before the next
        // two calls use Ana's code and ask for another; the renewal below then shows that other
        // accounts' codes being used and issued leave the tenant's code valid.
        String code = recoveryCodeOf("tenant@riverside.test");
        // While the tenant's code is out, Ana renews her password and asks for a code again.
        otherPhone("renew_password", "\"code\":\"" + recoveryCodeOf("ana@riverside.test") + "\",\"password\":\"ana2\"");
        otherPhone("password_recovery", "\"username\":\"ana@riverside.test\"");

        type(activity, R.id.et_renew_password_code, code);
        type(activity, R.id.et_renew_password_password, "newpass");
        type(activity, R.id.et_renew_password_confirm_pass, "newpass");
        tap(activity, R.id.button_renew_password);
        // Renewal ends on the sign-in screen, and signing in there with the new password must
        // reach the tenant's five tabs.
        assertTrue(waitFor(() -> screen(activity).findViewById(R.id.et_sign_in_fragment_email) != null));

        signIn(activity, "tenant@riverside.test", "newpass");
        assertTrue(waitFor(() -> tabCount() == 5));
    }

    @Test
    public void expiredTokenIsRefreshedAndTheRequestsSentAgain() {
        // keyGiven sets up a key for the visitor's address before the account exists, so My keys
        // shows exactly one row once registered.
        keyGiven("visitor@guest.test");
        registerAsVisitor();
        assertTrue(waitFor(() -> rows(page(MyKeysFragment.class), R.id.expandableListView).size() == 1));
        String oldToken = Storage.getString("access_token", "");
        // With every access token expired, the relaunched activity's first authorised requests are
        // refused, which must set off a refresh.
        server.expireAccessTokens();

        // Relaunching replaces the inherited activity with the new instance, whose startup
        // requests carry the expired token.
        activity = AppRun.launch();

        assertTrue(waitFor(() -> tabCount() == 2));
        assertTrue(waitFor(() -> server.requests.contains("PUT api/v2/refresh_token")));
        // The single key row coming back after the refresh shows the refused request was sent
        // again, and the next check shows a different token was stored.
        assertTrue(waitFor(() -> rows(page(MyKeysFragment.class), R.id.expandableListView).size() == 1));
        assertNotEquals(oldToken, Storage.getString("access_token", ""));
        // A successful refresh is expected to leave the expiry message off the screen.
        assertFalse(toastIs("Token expired, please refresh your token."));
    }

    @Test
    public void refusedRefreshIsToldOnTheScreenThatAsked() {
        signInAsTenant();
        // For a tenant the tabs are Home, Guest keys, My keys, Directory and More, so index 1 is
        // Guest keys; its list request is awaited so that first load finishes before tokens are
        // invalidated.
        openTab(1);
        assertTrue(waitFor(() -> server.requests.stream().anyMatch(request -> request.endsWith("timestamped_access_voucher_api"))));
        // Expiring access tokens and clearing refresh tokens makes the next request refused and
        // its refresh refused too.
        server.expireAccessTokens();
        server.refreshTokens.clear();

        // onRefresh is called directly on the Guest keys fragment so a new list request starts
        // from that screen.
        fragment(GuestKeysFragment.class).onRefresh();
        assertTrue(waitFor(() -> server.requests.contains("PUT api/v2/refresh_token")));
        // The refused refresh must surface as this toast, raised while the screen that asked is
        // still showing.
        assertTrue(waitFor(() -> toastIs("Token doesn't exist.")));
    }

    @Test
    public void registrationTheServerNeverAnswersLeavesThePasswordStep() throws Exception {
        tap(activity, R.id.create_account);
        type(activity, R.id.et_create_account_step_1_email, "visitor@guest.test");
        tap(activity, R.id.button_create_account_step_1_continue);
        assertTrue(waitFor(() -> screen(activity).findViewById(R.id.et_sign_in_fragment_confirm_pass) != null));
        // The building's server takes the connection and says nothing.
        server.stop();
        // The silent socket takes the stopped server's host and port, so the app keeps connecting
        // to the same address.
        URI address = URI.create(AppRun.serverUrl());
        try (ServerSocket silent = new ServerSocket()) {
            // Reuse has to be set before bind; it lets the port the server just released be bound
            // again even while old connections linger.
            silent.setReuseAddress(true);
            // A bound ServerSocket that never accepts still completes connections through its
            // backlog, so the app's requests connect and then wait for a reply that never comes.
            silent.bind(new InetSocketAddress(address.getHost(), address.getPort()));
            type(activity, R.id.et_sign_in_fragment_password, "guest1");
            type(activity, R.id.et_sign_in_fragment_confirm_pass, "guest1");
            tap(activity, R.id.button_sign_in_fragment_sign_in);
            // Registration gives up after 5 s and a retry of 10 s.
            AppRun.pause(8_000);
            // Together the two pauses make 16 s, one more than the 5 s timeout plus the 10 s
            // retry, so registration has given up before the socket closes at the end of the try
            // block.
            AppRun.pause(8_000);
        }

        // A dialog must have been shown, since the call on it would otherwise fail, and it must be
        // closed once registration gave up; the password step stays and no tabs appear.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(screen(activity).findViewById(R.id.et_sign_in_fragment_confirm_pass));
        assertEquals(0, tabCount());
    }

    @Test
    public void emailStepRefusesEmptyAndInvalidAddresses() {
        tap(activity, R.id.create_account);
        // Continue with an empty field puts an error on the field itself rather than showing a
        // toast.
        tap(activity, R.id.button_create_account_step_1_continue);
        assertEquals("Email is required.", error(R.id.et_create_account_step_1_email));

        type(activity, R.id.et_create_account_step_1_email, "not an email");
        tap(activity, R.id.button_create_account_step_1_continue);
        assertEquals("This email address is not valid.", error(R.id.et_create_account_step_1_email));
        // Neither refused address reaches the server, since no verification request is recorded.
        assertFalse(server.requests.contains("POST api/v2/email_verification"));
    }

    @Test
    public void passwordStepRefusesEmptySpacedAndMismatchedPasswords() {
        tap(activity, R.id.create_account);
        type(activity, R.id.et_create_account_step_1_email, "visitor@guest.test");
        tap(activity, R.id.button_create_account_step_1_continue);
        assertTrue(waitFor(() -> screen(activity).findViewById(R.id.et_sign_in_fragment_confirm_pass) != null));

        // Submitting with both fields empty puts an error on each field at once.
        tap(activity, R.id.button_sign_in_fragment_sign_in);
        assertEquals("Password is required.", error(R.id.et_sign_in_fragment_password));
        assertEquals("Please confirm the password.", error(R.id.et_sign_in_fragment_confirm_pass));

        // The space check fires even when both entries match.
        type(activity, R.id.et_sign_in_fragment_password, "a b");
        type(activity, R.id.et_sign_in_fragment_confirm_pass, "a b");
        tap(activity, R.id.button_sign_in_fragment_sign_in);
        assertEquals("Password must not contain spaces.", error(R.id.et_sign_in_fragment_password));

        type(activity, R.id.et_sign_in_fragment_password, "abc");
        type(activity, R.id.et_sign_in_fragment_confirm_pass, "abd");
        tap(activity, R.id.button_sign_in_fragment_sign_in);
        assertEquals("Passwords do not match.", error(R.id.et_sign_in_fragment_confirm_pass));
        // None of the refused attempts creates the user on the server.
        assertFalse(server.users.containsKey("visitor@guest.test"));
    }

    @Test
    public void forgotPasswordRefusesEmptyAndInvalidAddresses() {
        tap(activity, R.id.forgot_password);
        tap(activity, R.id.submit_password_forgot_button);
        assertEquals("Username is required.", error(R.id.email_password_forgot));

        // The form calls the field a username but still checks it as an e-mail, so "nobody@" is
        // refused, and with no valid submission no recovery code exists.
        type(activity, R.id.email_password_forgot, "nobody@");
        tap(activity, R.id.submit_password_forgot_button);
        assertEquals("This email address is not valid.", error(R.id.email_password_forgot));
        assertTrue(server.recoveryCodes.isEmpty());
    }

    @Test
    public void repeatedRegistrationIsRefused() {
        // The tenant's address still gets a password step, so the duplicate is caught only when
        // the server refuses the registration; the stored password stays "secret1" and no token is
        // saved.
        tap(activity, R.id.create_account);
        type(activity, R.id.et_create_account_step_1_email, "tenant@riverside.test");
        tap(activity, R.id.button_create_account_step_1_continue);
        assertTrue(waitFor(() -> screen(activity).findViewById(R.id.et_sign_in_fragment_confirm_pass) != null));
        type(activity, R.id.et_sign_in_fragment_password, "other1");
        type(activity, R.id.et_sign_in_fragment_confirm_pass, "other1");
        tap(activity, R.id.button_sign_in_fragment_sign_in);

        assertTrue(waitFor(() -> toastIs("User already registered.")));
        assertEquals("secret1", server.users.get("tenant@riverside.test").get("password"));
        assertEquals("", Storage.getString("access_token", ""));
    }
}
