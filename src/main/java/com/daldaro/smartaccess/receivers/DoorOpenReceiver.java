/*
 * Dials the SIP extension named in the intent's "extension" extra and reports a failed or busy
 * attempt. onReceive builds a listener that broadcasts DOOR_OPEN_INTENT with NOTIFICATOR_TYPE set
 * and logs an event typed by the intent's "action" extra. It then dials through the SipManager and
 * profile of the SASipService, which must be the receiving context. The call, or null if dialing
 * throws, goes into the static doorOpenCall and the service's call field.
 */
package com.daldaro.smartaccess.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;

import com.daldaro.smartaccess.helper.EventLoggingUtils;
import com.daldaro.smartaccess.helper.Log;
import com.daldaro.smartaccess.helper.Storage;
import com.daldaro.smartaccess.services.SASipService;

import org.json.JSONException;
import org.json.JSONObject;

public class DoorOpenReceiver extends BroadcastReceiver {

    private static final String TAG = DoorOpenReceiver.class.getSimpleName();

    /**
     * Static, so every instance shares it; it keeps the last call placed here, or null after a
     * failed dial.
     */
    static SipAudioCall doorOpenCall;
    public static final String NOTIFICATOR_TYPE = "NOTIFICATOR_TYPE";
    public static final String CALL_ERROR = "CALL_ERROR";
    public static final String CALL_BUSY = "CALL_BUSY";
    public static final String DOOR_OPEN_INTENT = "DOOR_OPEN_INTENT";

    private SASipService sipService;
    private SipAudioCall.Listener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getStringExtra("action");
        final String extension = intent.getStringExtra("extension");
        try {
            listener = new SipAudioCall.Listener() {
                // Created once per listener and reused, so extras put by one callback stay on it
                // for any later broadcast.
                Intent doorOpenNotification = new Intent(DOOR_OPEN_INTENT);

                @Override
                public void onError(SipAudioCall call, int errorCode,
                                    String errorMessage) {

                    doorOpenNotification.putExtra(NOTIFICATOR_TYPE, CALL_ERROR);
                    // CALL_ERROR serves both as the NOTIFICATOR_TYPE value and as the key carrying
                    // the error message text.
                    doorOpenNotification.putExtra(CALL_ERROR, errorMessage);
                    context.sendBroadcast(doorOpenNotification);

                    JSONObject event = new JSONObject();
                    try {
                        JSONObject log = new JSONObject();

                        log.put("extension", extension);
                        log.put("error", errorMessage);

                        // When the intent had no "action" extra, putting null removes the key, so
                        // the event has no event_type.
                        event.put("event_type", action);
                        event.put("success", false);
                        event.put("log", log);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    EventLoggingUtils.logEvent(event);
                }

                @Override
                public void onCallBusy(SipAudioCall call) {
                    Log.i(TAG, "TEST onCallBusy");
                    doorOpenNotification.putExtra(NOTIFICATOR_TYPE, CALL_BUSY);
                    context.sendBroadcast(doorOpenNotification);

                    JSONObject event = new JSONObject();
                    try {
                        JSONObject log = new JSONObject();

                        log.put("extension", extension);

                        event.put("event_type", action);
                        // A busy line is logged as success true, with only the extension and no
                        // error entry.
                        event.put("success", true);
                        event.put("log", log);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    EventLoggingUtils.logEvent(event);
                }
            };
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Throws ClassCastException unless the context passed in is the SASipService.
        sipService = (SASipService) context;

        try {
            // With extension 101 and a stored sip_domain_v6 of 2001:db8::1 the address is
            // sip:101@[2001:db8::1]; the brackets enclose the host as an IPv6 literal.
            String code = "sip:" + intent.getStringExtra("extension") + "@[" + Storage.getString("sip_domain_v6", "") + "]";
            Log.i(TAG, "Call code: " + code);
            // The last argument is the call timeout in seconds.
            doorOpenCall = sipService.manager.makeAudioCall(sipService.profile.getUriString(), code, listener, 60);
        }
        catch (SipException e) {
            Log.d(TAG, "onReceive exception:" + e.getMessage());
            // Reports the failure the way onError does, with a fixed message in place of the SIP
            // stack's.
            Intent sip = new Intent(DOOR_OPEN_INTENT);
            sip.putExtra(NOTIFICATOR_TYPE, CALL_ERROR);
            sip.putExtra(CALL_ERROR, "Error with sip");
            context.sendBroadcast(sip);
            e.printStackTrace();
            doorOpenCall = null;
        }
        // After a SipException the service holds no call.
        sipService.call = doorOpenCall;
    }
}
