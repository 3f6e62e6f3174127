/*
 * Background service that keeps a SIP profile open so incoming calls reach the app. onCreate
 * registers three receivers for the app's call and door actions. Each onStartCommand creates the
 * SipManager if needed and reopens the profile from stored credentials, giving SIP a pending
 * broadcast that the incoming-call receiver catches. Registration failures are recorded through
 * EventLoggingUtils. Bound clients get the service itself through SipServiceBinder and can reach
 * its public manager and profile; onDestroy closes the profile and unregisters the receivers.
 */
package com.daldaro.smartaccess.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.sip.SipAudioCall;
import android.net.sip.SipErrorCode;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.sip.SipRegistrationListener;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.daldaro.smartaccess.helper.EventLoggingUtils;
import com.daldaro.smartaccess.helper.Log;
import com.daldaro.smartaccess.helper.Storage;
import com.daldaro.smartaccess.receivers.DoorOpenReceiver;
import com.daldaro.smartaccess.receivers.IncomingCallReceiver;
import com.daldaro.smartaccess.receivers.OutgoingCallReceiver;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class SASipService extends Service {
    public IncomingCallReceiver callReceiver;
    public OutgoingCallReceiver outgoingCallReceiver;
    public DoorOpenReceiver doorOpenReceiver;

    /**
     * manager is created on the first start and reused, while profile is rebuilt on every start.
     */
    public SipManager manager = null;
    public SipProfile profile = null;
    public SipAudioCall call = null;

    private SipServiceBinder iBinder = new SipServiceBinder();
    private static final String TAG = "SASipService";

    public static final String WIFI_RESET = "wifi_reset";

    /**
     * getService returns the outer instance, so a bound client casts it to SASipService to reach
     * its fields and closeLocalProfile.
     */
    public class SipServiceBinder extends Binder {
        public Service getService() {
            return SASipService.this;
        }
    }

    public SASipService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //  INCOMING CALL RECEIVER
        IntentFilter filter = new IntentFilter();
        // This is the same action set on the PendingIntent given to SipManager.open, so the
        // broadcast SIP sends for an incoming call lands in callReceiver.
        filter.addAction("com.daldaro.smartaccess.INCOMING_CALL");
        callReceiver = new IncomingCallReceiver();
        registerAppReceiver(callReceiver, filter);

        //  OUTGOING CALL RECEIVER
        IntentFilter outgoingFilter = new IntentFilter();
        outgoingFilter.addAction("com.daldaro.smartaccess.OUTGOING_CALL");
        outgoingCallReceiver = new OutgoingCallReceiver();
        registerAppReceiver(outgoingCallReceiver, outgoingFilter);

        // OPEN DOOR CALL RECEIVER
        IntentFilter openDoorFilter = new IntentFilter();
        openDoorFilter.addAction("com.daldaro.smartaccess.OPEN_DOOR_CALL");
        doorOpenReceiver = new DoorOpenReceiver();
        registerAppReceiver(doorOpenReceiver, openDoorFilter);
    }

    /**
     * From TIRAMISU on, the flag form registers the receiver as not exported, so other apps cannot
     * deliver to it; older releases lack that overload and use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent i, int flag, int startId) {
        // Runs on every start request, so a repeated startService rebuilds the profile from
        // whatever credentials are stored at that moment.
        initializeManager();

        return super.onStartCommand(i, flag, startId);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    private void initializeManager() {
        if (manager == null) {
            manager = SipManager.newInstance(this);
        }

        Log.d(TAG, manager.toString());
        initializeLocalProfile();
    }

    private void initializeLocalProfile() {
        // Returns early when no manager exists.
        if (manager == null) {
            return;
        }

        // The earlier profile is closed first so a restart does not leave the previous
        // registration open next to the new one.
        if (profile != null) {
            closeLocalProfile();
        }

        String username = Storage.getString("sip_username", "");
        String domain = Storage.getString("sip_domain_v6", "");
        String secret = Storage.getString("sip_secret", "");

        Log.d(TAG, "Data: " + username + " " + domain);
        // If any of the three values is empty, the method stops without opening a profile; for
        // example, a stored username and domain with no secret leave the service running but
        // unregistered.
        if (username.isEmpty() || domain.isEmpty() || secret.isEmpty()) {
            Log.d(TAG, "User data not valid!");
            return;
        }

        try {
            SipProfile.Builder builder = new SipProfile.Builder(username, domain);
            builder.setPassword(secret);
            profile = builder.build();

            Log.d(TAG, "Profile: " + profile.getUriString());

            Intent i = new Intent();
            i.setAction("com.daldaro.smartaccess.INCOMING_CALL");
            // Mutable, so that the SIP service can add the call's extras when it sends it.
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, Intent.FILL_IN_DATA | PendingIntent.FLAG_MUTABLE);

            // Opens the profile to receive calls. The listener argument is null here, and the
            // registration listener is attached on the next line, keyed by the profile URI.
            manager.open(profile, pi, null);
            manager.setRegistrationListener(profile.getUriString(), new SipRegistrationListener() {
                public void onRegistering(String localProfileUri) {
                    Log.d(TAG, "Registering with SIP Server... " + localProfileUri);
                }

                public void onRegistrationDone(String localProfileUri, long expiryTime) {
                    Log.d(TAG, "Ready... " + localProfileUri);
                }

                public void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage) {
                    Log.d(TAG, "Registration failed.  Code: " + SipErrorCode.toString(errorCode) + ", message: " + errorMessage);

                    Log.d(TAG, "onRegistrationFailed: " + localProfileUri);

                    // The failure becomes an event of type REGISTER with success false, with the
                    // URI and message under "log"; if a put throws, the partly filled event is
                    // still logged.
                    JSONObject event = new JSONObject();
                    try {
                        JSONObject log = new JSONObject();
                        log.put("local_profile_uri", localProfileUri);
                        log.put("error", errorMessage);

                        event.put("event_type", "REGISTER");
                        event.put("success", false);
                        event.put("log", log);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    EventLoggingUtils.logEvent(event);
                }
            });
        } catch (ParseException pe) {
            // A malformed username or domain makes the builder throw ParseException, and a
            // SipException comes from opening the profile or attaching the listener; in both cases
            // the error is only logged, with no retry.
            Log.d(TAG, "Connection Error.");
        } catch (SipException se) {
            Log.d(TAG, "Connection error.");
        }


    }

    /**
     * Public so bound clients can drop the registration. After close it calls isOpened only to log
     * whether the close worked, and any exception is caught and logged. The profile field stays
     * set afterwards.
     */
    public void closeLocalProfile() {
        if (manager == null) return;

        try {
            if (profile != null) {
                manager.close(profile.getUriString());
                if (manager.isOpened(profile.getUriString())) {
                    Log.e(TAG, "closeLocalProfile: profile not closed!");
                } else {
                    Log.d(TAG, "closeLocalProfile: closed!");
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to close local profile." + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // The SIP profile is closed and the receivers of onCreate unregistered before
        // super.onDestroy runs.
        closeLocalProfile();
        // These calls rely on onCreate having registered all three receivers on this same
        // instance.
        unregisterReceiver(callReceiver);
        unregisterReceiver(outgoingCallReceiver);
        unregisterReceiver(doorOpenReceiver);
        super.onDestroy();
    }
}
