package com.daldaro.smartaccess.requests;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.SmartAccessApplication;
import com.daldaro.smartaccess.helper.Storage;

import org.json.JSONObject;

/**
 * Class used for posting logs to cloud.
 */
public class EventLoggingService {

    /**
     * Request service for logging events.
     * @param params json object with log data
     *  @param listener Volley listener
     * @param errorListener Volley error listener
     * @return WLJsonRequest
     */
    public static WLJsonRequest postUserEvent (JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){

        final Context context = SmartAccessApplication.getAppContext();
        String sipId = Storage.getString("sip_id", "");

        //  Return null if sip_id is not set, cant log any events without it
        if (sipId.isEmpty()) {
            return null;
        }

        String url = Storage.getString("resource_url", "") + context.getString(R.string.api_version) + Storage.getString("namespace", "") + "/" + context.getString(R.string.app_log) + "/" + sipId;

        return new WLJsonRequest(context, Request.Method.POST, url, params, Storage.getString("access_token", ""), listener, errorListener);
    }

    /**
     * Request service for logging events.
     * @param params json object with log data
     *  @param listener Volley listener
     * @param errorListener Volley error listener
     * @return WLJsonRequest
     */
    public static WLJsonRequest postGuestEvent (JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){

        final Context context = SmartAccessApplication.getAppContext();
        String sipId = Storage.getString("sip_id", "");

        // If sip_id is empty return
        if(sipId.isEmpty()) {
            return null;
        }

        String url = context.getString(R.string.domain) + context.getString(R.string.api_v2) + context.getString(R.string.app_log) + "/" + sipId;

        return new WLJsonRequest(context, Request.Method.POST, url, params, Storage.getString("access_token", ""), listener, errorListener);
    }
}
