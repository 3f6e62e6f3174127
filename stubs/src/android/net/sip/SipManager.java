/*
 * Stand-in for the platform's SIP service (android.net.sip, gone from Android 15, and no SIP
 * server here). It keeps the profiles the app opens and the calls it places in memory:
 * - open() registers a profile and tells its registration listener; a domain that is not this
 *   machine's SIP server (SERVER_DOMAIN) fails with SERVER_UNREACHABLE;
 * - makeAudioCall() to a door's extension (addDoorExtension) answers busy, which is the door
 *   opening; any other extension rings back and connects; an unparsable peer, or one on another
 *   domain than SERVER_DOMAIN (no server answers there), gives an error;
 * - ringIncomingCall() plays the intercom: it sends the PendingIntent the app gave open(), and
 *   takeAudioCall() hands the app the call that rang, from the named caller; answerCall()
 *   establishes it;
 * - the DTMF codes sent on any call are recorded (getDtmfLog()).
 * Listeners are called on the main thread, as the platform calls them.
 */
package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SipManager {

    /** The SIP server domain this stand-in answers for. */
    public static final String SERVER_DOMAIN = "::1";

    private static final String EXTRA_CALL_ID = "android.net.sip.stub.CALL_ID";

    private static final Map<String, PendingIntent> openProfiles = new HashMap<>();
    private static final Map<String, SipProfile> profiles = new HashMap<>();
    private static final Map<String, SipRegistrationListener> registrationListeners = new HashMap<>();
    private static final Set<String> doorExtensions = new HashSet<>();
    private static final Map<Integer, SipAudioCall> incomingCalls = new HashMap<>();
    private static final List<String> placedCalls = new ArrayList<>();
    private static final List<Integer> dtmfLog = new ArrayList<>();
    private static SipAudioCall lastCall;
    private static int nextCallId = 1;

    private SipManager() {
    }

    public static SipManager newInstance(Context context) {
        return new SipManager();
    }

    public void open(SipProfile localProfile, PendingIntent incomingCallPendingIntent,
                     SipRegistrationListener listener) throws SipException {
        String uri = localProfile.getUriString();
        openProfiles.put(uri, incomingCallPendingIntent);
        profiles.put(uri, localProfile);
        if (listener != null) {
            registrationListeners.put(uri, listener);
        }
        post(() -> register(uri));
    }

    public void setRegistrationListener(String localProfileUri, SipRegistrationListener listener) {
        registrationListeners.put(localProfileUri, listener);
    }

    private static void register(String uri) {
        SipRegistrationListener listener = registrationListeners.get(uri);
        SipProfile profile = profiles.get(uri);
        if (listener == null || profile == null) {
            return;
        }
        listener.onRegistering(uri);
        if (SERVER_DOMAIN.equals(profile.getSipDomain())) {
            listener.onRegistrationDone(uri, System.currentTimeMillis() + 3600_000L);
        } else {
            listener.onRegistrationFailed(uri, SipErrorCode.SERVER_UNREACHABLE, "No SIP server at " + profile.getSipDomain());
        }
    }

    public void close(String localProfileUri) {
        openProfiles.remove(localProfileUri);
        registrationListeners.remove(localProfileUri);
    }

    public boolean isOpened(String localProfileUri) {
        return openProfiles.containsKey(localProfileUri);
    }

    /**
     * Places a call to peerProfileUri ("sip:EXTENSION@[domain]").
     */
    public SipAudioCall makeAudioCall(String localProfileUri, String peerProfileUri,
                                      SipAudioCall.Listener listener, int timeout) throws SipException {
        if (!openProfiles.containsKey(localProfileUri)) {
            throw new SipException("Profile not opened: " + localProfileUri);
        }
        placedCalls.add(peerProfileUri);
        String extension = peerProfileUri.startsWith("sip:") && peerProfileUri.contains("@")
                ? peerProfileUri.substring(4, peerProfileUri.indexOf('@')) : "";
        String domain = peerProfileUri.substring(peerProfileUri.indexOf('@') + 1).replaceAll("^\\[|\\]$", "");
        SipProfile peer;
        try {
            peer = new SipProfile.Builder(extension.isEmpty() ? "-" : extension, SERVER_DOMAIN).build();
        } catch (java.text.ParseException e) {
            throw new SipException(e.getMessage());
        }
        SipAudioCall call = new SipAudioCall(profiles.get(localProfileUri), peer, listener);
        lastCall = call;
        if (extension.isEmpty() || extension.equals("null")) {
            call.error(SipErrorCode.INVALID_REMOTE_URI, "Invalid remote URI " + peerProfileUri);
        } else if (!SERVER_DOMAIN.equals(domain)) {
            call.error(SipErrorCode.SERVER_UNREACHABLE, "No SIP server at " + domain);
        } else if (doorExtensions.contains(extension)) {
            call.busy();
        } else {
            call.ringBackThenConnect();
        }
        return call;
    }

    public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener) throws SipException {
        SipAudioCall call = incomingCalls.remove(incomingCallIntent.getIntExtra(EXTRA_CALL_ID, -1));
        if (call == null) {
            throw new SipException("No incoming call in this intent");
        }
        call.setListener(listener);
        lastCall = call;
        return call;
    }

    // ---- the network's side, played by a run or a test ----

    /** A door: calls to this extension are answered busy, which opens it. */
    public static void addDoorExtension(String extension) {
        doorExtensions.add(extension);
    }

    /**
     * The intercom calls the profile opened as localProfileUri, from callerName: the app's
     * PendingIntent is sent. Returns the call, or null when no such profile is open.
     */
    public static SipAudioCall ringIncomingCall(Context context, String localProfileUri, String callerName) throws Exception {
        PendingIntent pendingIntent = openProfiles.get(localProfileUri);
        if (pendingIntent == null) {
            return null;
        }
        SipAudioCall call = new SipAudioCall(profiles.get(localProfileUri),
                new SipProfile.Builder(callerName, SERVER_DOMAIN).build(), new SipAudioCall.Listener());
        int id = nextCallId++;
        incomingCalls.put(id, call);
        pendingIntent.send(context, 0, new Intent().putExtra(EXTRA_CALL_ID, id));
        return call;
    }

    /** The other end hangs up the last call. */
    public static void hangUpLastCall() {
        if (lastCall != null && !lastCall.isEnded()) {
            lastCall.end();
        }
    }

    public static SipAudioCall getLastCall() {
        return lastCall;
    }

    public static List<String> getPlacedCalls() {
        return placedCalls;
    }

    public static List<Integer> getDtmfLog() {
        return dtmfLog;
    }

    public static Set<String> getOpenProfiles() {
        return openProfiles.keySet();
    }

    static void recordDtmf(int code) {
        dtmfLog.add(code);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
