/*
 * Sends an analytics event to the server. The caller's JSON is stamped with device model, OS
 * level, connection type and carrier. It is then posted to the user or guest endpoint, depending
 * on the stored user type. Sending is fire-and-forget: the results are only written to the debug
 * log.
 */
package com.daldaro.smartaccess.helper;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.android.volley.Response;
import com.daldaro.smartaccess.SmartAccessApplication;
import com.daldaro.smartaccess.requests.EventLoggingService;
import com.daldaro.smartaccess.requests.HttpRequestServiceQueue;
import com.daldaro.smartaccess.requests.WLJsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class EventLoggingUtils {

    private static final String TAG = "EventLoggingUtils";

    /**
     * The action names are plain strings placed in event payloads; the server sees these exact
     * values.
     */
    public static final String ACTION_CALL_HOST = "CALL_HOST";
    public static final String ACTION_REGISTER = "REGISTER";
    public static final String ACTION_DOOR_OPEN = "DOOR_OPEN";
    public static final String ACTION_USE_KEY = "USE_KEY";

    /**
     * Mutates the caller's jsonObject in place, so the device fields remain in it after the call.
     */
    public static void logEvent(JSONObject jsonObject) {

        // Neither listener retries or reports failures, so a lost event is only visible in logcat.
        Response.Listener<JSONObject> myEventLogSuccessResponseHandler = response -> android.util.Log.d(TAG, "logEvent onResponse: " + response.toString());

        Response.ErrorListener myEventLogErrorResponseHandler = error -> android.util.Log.d(TAG, "logEvent: onErrorResponse: " + error.getMessage());

        WLJsonRequest myEventLoggingRequest = null;

        TelephonyManager manager = (TelephonyManager) SmartAccessApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

        // If any put throws, the remaining fields are skipped, but the partially filled event is
        // still sent.
        try {
            jsonObject.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);
            jsonObject.put("device_type", "Android");
            jsonObject.put("connection_type", InternetConnectionHelper.getNetworkType());
            jsonObject.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
            jsonObject.put("carrier", manager.getNetworkOperatorName());
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // A missing or unknown user type makes isUser false, so such events go to the guest
        // endpoint.
        if (isUser()) {
            myEventLoggingRequest = EventLoggingService.postUserEvent(jsonObject, myEventLogSuccessResponseHandler, myEventLogErrorResponseHandler); // user event
        } else {
            myEventLoggingRequest = EventLoggingService.postGuestEvent(jsonObject, myEventLogSuccessResponseHandler, myEventLogErrorResponseHandler); // guest event
        }

        // The null check means nothing is queued if the service returns no request.
        if (myEventLoggingRequest != null) {
            HttpRequestServiceQueue.getInstance().addRequestInQueue(myEventLoggingRequest);
        }
    }

    /**
     * True only when the stored user type is exactly "friendly" or "social". An absent value
     * defaults to "", which counts as guest.
     */
    public static boolean isUser() {
        return Storage.getString(StorageKeys.USER_TYPE, "").equals("friendly") || Storage.getString(StorageKeys.USER_TYPE, "").equals("social");
    }

}
