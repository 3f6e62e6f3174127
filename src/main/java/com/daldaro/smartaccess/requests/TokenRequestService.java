/*
 * Builds and sends the access-token refresh. refreshToken only constructs a PUT carrying
 * client_id, client_secret and refresh_token read from Storage, with an empty auth token;
 * refreshTokenTask wraps it, queues it, and on success writes the returned access and refresh
 * tokens back to Storage before reporting to the IRefreshTokenReturn callback.
 */
package com.daldaro.smartaccess.requests;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.helper.Log;
import com.daldaro.smartaccess.helper.Storage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class with requests for token.
 */
public abstract class TokenRequestService {

    private static final String TAG = "TokenRequestService";

    /**
     * Request service for refreshing access token.
     * @param context Android context
     * @return WLJsonRequest
     */
    public static WLJsonRequest refreshToken (Context context, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        String url = context.getString(R.string.domain) + context.getString(R.string.api_v2) + context.getString(R.string.refresh_token);
        JSONObject params = new JSONObject();
        try {
            params.put("client_id", Storage.getString("client_id", ""));
            params.put("client_secret", Storage.getString("client_secret", ""));
            // Values missing from Storage are sent as empty strings rather than left out of the
            // body.
            params.put("refresh_token", Storage.getString("refresh_token", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new WLJsonRequest(context, Request.Method.PUT, url, params, "", listener, errorListener);
    }

    public static void refreshTokenTask(Context context, final IRefreshTokenReturn callback) {
        WLJsonRequest request = refreshToken (context, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i(TAG,response.toString());
                try {
                    // Both tokens are stored before the callback runs, so requests built inside
                    // onTokenRefreshComplete pick up the new access_token. If the response lacks
                    // refresh_token, the new access_token is already stored but neither callback
                    // method is called.
                    Storage.putString("access_token", response.getString("access_token"));
                    Storage.putString("refresh_token", response.getString("refresh_token"));
                    callback.onTokenRefreshComplete(response.getString("access_token"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Greska prilikom refresovanja tokena!!!");
                callback.onTokenRefreshFailed(error);
            }
        });
        // Without a network connection the queue shows a toast and drops the request, so neither
        // callback method runs.
        HttpRequestServiceQueue.getInstance().addRequestInQueue(request);
    }
}
