package com.daldaro.smartaccess.requests;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.helper.Storage;

import org.json.JSONObject;

/**
 * Utility class with requests for accessing user data and management of logged user.
 */
public class UserService {

    /**
     * Request servive for getting user profile data.
     * @param context Android context
     * @return WLJsonRequest
     */
    public static WLJsonRequest getUserProfile (Context context, JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        String url = context.getString(R.string.domain) + context.getString(R.string.api_v2) + context.getString(R.string.users);

        return new WLJsonRequest(context, Request.Method.GET, url, params, Storage.getString("access_token", ""), listener, errorListener);
    }

    /**
     * Request service for updating user profile.
     * @param context Android context
     * @return WLJsonRequest
     */
    public static WLJsonRequest updateUserProfile (Context context, JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        String url = context.getString(R.string.domain) + context.getString(R.string.api_v2) + context.getString(R.string.users);

        return new WLJsonRequest(context, Request.Method.PUT, url, params, Storage.getString("access_token", ""), listener, errorListener);
    }
}
