package com.daldaro.smartaccess.requests;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.daldaro.smartaccess.R;

import org.json.JSONObject;

/**
 * Utility class with requests for error codes.
 */
public class ErrorCodesService {

    /**
     * Request service for getting error codes.
     * @param context Android context
     * @return WLJsonRequest
     */
    public static WLJsonRequest getErrorCodes (Context context, JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        String url = context.getString(R.string.domain) + context.getString(R.string.api_v2) + context.getString(R.string.error_codes);
        return new WLJsonRequest(context, Request.Method.GET, url, params, "", listener, errorListener);
    }
}
