/*
 * Places an outgoing SIP call to the intent's "extension" and relays each stage as a
 * CALL_NOTIFICATOR broadcast whose NOTIFICATOR_TYPE is one of the CALL_* constants. The listener
 * reports calling, ring back, busy, established and ended. On establishment it also starts audio
 * and logs a successful CALL_HOST event, and on error it logs a failed one. After a successful
 * dial the call goes into the static outgoingCall and the SASipService's call field, and
 * OutgoingCallGui opens with the intent's extras. A dial that throws clears both fields and opens
 * nothing, and finishCall ends and closes the stored call from outside.
 */
package com.daldaro.smartaccess.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;

import com.daldaro.smartaccess.fragments.OutgoingCallGui;
import com.daldaro.smartaccess.helper.EventLoggingUtils;
import com.daldaro.smartaccess.helper.Log;
import com.daldaro.smartaccess.helper.Storage;
import com.daldaro.smartaccess.services.SASipService;

import org.json.JSONException;
import org.json.JSONObject;

public class OutgoingCallReceiver extends BroadcastReceiver {

    /**
     * Values carried under NOTIFICATOR_TYPE; CALL_ERROR is also the key for the error code.
     */
    public static final String CALL_ERROR = "CALL_ERROR";
    public static final String NOTIFICATOR_TYPE = "NOTIFICATOR_TYPE";
    public static final String CALL_BUSY = "CALL_BUSY";
    public static final String CALL_ENDED = "CALL_ENDED";
    public static final String CALL_CALLING = "CALL_CALLING";
    public static final String CALL_ESTABLISHED = "CALL_ESTABLISHED";
    public static final String CALL_RING_BACK = "CALL_RING_BACK";

    private static final String TAG = "OutgoingCallReceiver";
    private SASipService sipService;
    /**
     * Static, so finishCall can reach the last call placed here; null after a failed dial.
     */
    static SipAudioCall outgoingCall;
    private Intent outgoing;
    private SipAudioCall.Listener listener;

    private AudioManager audioManager;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        try {
            listener = new SipAudioCall.Listener() {
                // One intent per listener, reused by every callback, so extras accumulate: a
                // CALL_ERROR code put by onError stays on later broadcasts.
                Intent callNotificatior = new Intent("CALL_NOTIFICATOR");

                @Override
                public void onCalling(SipAudioCall call) {
                    Log.i(TAG, "onCalling");
                    callNotificatior.putExtra(NOTIFICATOR_TYPE, CALL_CALLING);
                    context.sendBroadcast(callNotificatior);
                }

                @Override
                public void onError(SipAudioCall call, int errorCode,
                                    String errorMessage) {
                    Log.i(TAG, "onError " + errorMessage + ", code: " + errorCode);
                    callNotificatior.putExtra(NOTIFICATOR_TYPE, CALL_ERROR);
                    // The code goes in as an int, so readers need getIntExtra, unlike
                    // DoorOpenReceiver, which puts the message string under this key.
                    callNotificatior.putExtra(CALL_ERROR, errorCode);
                    context.sendBroadcast(callNotificatior);

                    JSONObject event = new JSONObject();
                    try {
                        JSONObject log = new JSONObject();

                        // Read from the captured intent when the callback runs, so it is the
                        // extension that was dialed.
                        log.put("extension",intent.getStringExtra("extension"));
                        log.put("error", errorMessage);

                        event.put("event_type", "CALL_HOST");
                        event.put("success", false);
                        event.put("log", log);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    EventLoggingUtils.logEvent(event);
                }

                @Override
                public void onCallBusy(SipAudioCall call) {
                    Log.i(TAG, "onCallBusy");
                    callNotificatior.putExtra(NOTIFICATOR_TYPE, CALL_BUSY);
                    context.sendBroadcast(callNotificatior);
                }

                @Override
                public void onCallEnded(SipAudioCall call) {
                    Log.i(TAG, "onCallEnded");
                    // Closed before the broadcast, so receivers of CALL_ENDED find the call
                    // already released.
                    call.close();
                    callNotificatior.putExtra(NOTIFICATOR_TYPE, CALL_ENDED);
                    context.sendBroadcast(callNotificatior);
                }

                @Override
                public void onCallEstablished(SipAudioCall call) {
                    Log.i(TAG, "onCallEstablished");

                    // Audio starts before the volume change and before CALL_ESTABLISHED goes out.
                    call.startAudio();

                    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    int audioMode = audioManager.getMode();
                    audioManager.getStreamVolume(audioMode);

                    // Voice-call stream set to its maximum volume with no UI flags.
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                    audioManager.setParameters("noise_suppression=on");

                    callNotificatior.putExtra(NOTIFICATOR_TYPE, CALL_ESTABLISHED);
                    context.sendBroadcast(callNotificatior);


                    // Only an established call is logged as a success; busy, ring back and ended
                    // log nothing.
                    JSONObject event = new JSONObject();
                    try {
                        JSONObject log = new JSONObject();

                        log.put("extension",intent.getStringExtra("extension"));

                        event.put("event_type", "CALL_HOST");
                        event.put("success", true);
                        event.put("log", log);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    EventLoggingUtils.logEvent(event);
                }

                @Override
                public void onRingingBack(SipAudioCall call) {
                    // Remote side is ringing
                    callNotificatior.putExtra(NOTIFICATOR_TYPE, CALL_RING_BACK);
                    context.sendBroadcast(callNotificatior);
                }
            };
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Throws ClassCastException unless the context is the SASipService, whose manager and
        // profile are used next.
        sipService = (SASipService) context;

        try {
            // For extension 205 and a stored domain of 2001:db8::5 this yields
            // sip:205@[2001:db8::5].
            String code = "sip:" + intent.getStringExtra("extension") + "@[" + Storage.getString("sip_domain_v6", "") + "]";
            Log.d(TAG, "Call code: " + code);
            // Timeout of 60 seconds; callbacks arrive through the listener built above.
            outgoingCall = sipService.manager.makeAudioCall(sipService.profile.getUriString(), code, listener, 60);
        } catch (SipException e) {
            // No call was placed: the service holds none, the error is told as the listener's
            // onError tells it, and no call screen opens.
            e.printStackTrace();
            outgoingCall = null;
            sipService.call = null;
            Intent callNotificatior = new Intent("CALL_NOTIFICATOR");
            // Unlike onError, this broadcast has no CALL_ERROR extra, so getIntExtra readers see
            // their default.
            callNotificatior.putExtra(NOTIFICATOR_TYPE, CALL_ERROR);
            context.sendBroadcast(callNotificatior);
            return;
        }

        sipService.call = outgoingCall;
        // Reached only when dialing returned, so the screen opens with a call already stored.
        showOutgoingCallGui(intent, context);
    }

    public void showOutgoingCallGui(Intent intent, Context context) {
        outgoing = new Intent(context, OutgoingCallGui.class);

        if (intent != null && intent.getExtras() != null) {
            outgoing.putExtras(intent.getExtras());
        }

        // Needed to start an activity from the service context.
        outgoing.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(outgoing);
    }

    /**
     * Ends and then closes the stored call, skipping a null one; exceptions are printed, not
     * rethrown, and outgoingCall keeps its reference.
     */
    public static void finishCall() {
        try {
            if (outgoingCall != null) {
                outgoingCall.endCall();
                outgoingCall.close();
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }
}
