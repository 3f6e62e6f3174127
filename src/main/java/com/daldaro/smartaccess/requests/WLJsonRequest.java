package com.daldaro.smartaccess.requests;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * JSON request carrying the access token as a bearer token. A request with a token gets
 * WLTokenRetryPolicy, so a 401 refreshes the token and sends the request again instead of
 * reaching the error listener, which hears only of a refused refresh. An error's message is the
 * server's response body.
 */
public class WLJsonRequest extends JsonObjectRequest {

    private String token;

    public WLJsonRequest(Context context, int method, String url, JSONObject params, String token,
                         Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
        this.token = token;
        if (!token.isEmpty()) {
            setRetryPolicy(new WLTokenRetryPolicy(context, this));
        }
    }

    public void resetToken(String token) {
        this.token = token;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return bearerHeaders(token);
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        return withBodyAsMessage(volleyError);
    }

    @Override
    public void deliverError(VolleyError error) {
        if (!isRefreshingToken(token, error)) {
            super.deliverError(error);
        }
    }

    static Map<String, String> bearerHeaders(String token) {
        Map<String, String> headers = new HashMap<>();
        if (!token.isEmpty()) {
            headers.put("Authorization", "Bearer " + token);
        }
        return headers;
    }

    /**
     * Keeps the status and type of the error, with the response body as its message.
     */
    static VolleyError withBodyAsMessage(VolleyError volleyError) {
        if (volleyError.networkResponse == null || volleyError.networkResponse.data == null) {
            return volleyError;
        }
        final String body = new String(volleyError.networkResponse.data, StandardCharsets.UTF_8);
        return volleyError instanceof AuthFailureError
                ? new AuthFailureError(volleyError.networkResponse) {
                    @Override
                    public String getMessage() {
                        return body;
                    }
                }
                : new VolleyError(volleyError.networkResponse) {
                    @Override
                    public String getMessage() {
                        return body;
                    }
                };
    }

    /**
     * A 401 on a request with a token is answered by the retry policy, which refreshes the token
     * and sends the request again.
     */
    static boolean isRefreshingToken(String token, VolleyError error) {
        return !token.isEmpty() && error instanceof AuthFailureError;
    }
}
