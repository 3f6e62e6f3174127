package com.daldaro.smartaccess.requests;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.helper.Storage;

import org.json.JSONObject;

/**
 * Utility class with requests for firebase.
 */
public abstract class FirebaseRequests {

    /**
     * Request service for pushing new token to cloud.
     * @param context Android context
     * @return WLJsonRequest
     */
    public static WLJsonRequest pushNewTokenToCloud (Context context, JSONObject params, String baseUrl, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        String url = "";
        // change url if user type is friendly or social
        if (Storage.getString("user_type", "").equals("friendly") || Storage.getString("user_type", "").equals("social"))
            url = Storage.getString("resource_url", "") + context.getString(R.string.api_version) + Storage.getString("namespace", "") + "/" + context.getString(R.string.push_firebase_token) + "/" + baseUrl;
        else
            url = context.getString(R.string.domain) + context.getString(R.string.api_v2) + context.getString(R.string.push_firebase_token) + "/" + baseUrl;
        return new WLJsonRequest(context, Request.Method.POST, url, params, Storage.getString("access_token", ""), listener, errorListener);
    }
}
