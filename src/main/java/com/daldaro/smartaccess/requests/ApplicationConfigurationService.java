package com.daldaro.smartaccess.requests;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.helper.Log;
import com.daldaro.smartaccess.helper.Storage;

import org.json.JSONObject;

/**
 * Requests service for application configuration data.
 */
public abstract class ApplicationConfigurationService {

    private static final String TAG = ApplicationConfigurationService.class.getSimpleName();

    /**
     * Requests service for application configuration data.
     * @param context application context
     * @param listener volley listener
     * @param errorListener volley error listener
     * @return WLStringRequest
     */
    public static WLStringRequest getAppConfig (Context context, Response.Listener<String> listener, Response.ErrorListener errorListener){
        String url = Storage.getString("resource_url", "") + context.getString(R.string.api_version) + Storage.getString("namespace", "") + "/" + context.getString(R.string.app_config);

        return new WLStringRequest(context, Request.Method.GET, url, Storage.getString("access_token", ""), listener, errorListener);
    }

    /**
     * Request service for checking status of application.
     * @param context Android context
     * @return WLJsonRequest
     */
    public static WLJsonRequest checkAppStatus (Context context, JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        String url = Storage.getString("resource_url", "") + context.getString(R.string.api_version) + Storage.getString("namespace", "") + "/" + context.getString(R.string.check_app_status);
        try {
            url += params.getString("sip_id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "checkAppStatus url: " + url);

        return new WLJsonRequest(context, Request.Method.GET, url, params, Storage.getString("access_token", ""), listener, errorListener);
    }
}
