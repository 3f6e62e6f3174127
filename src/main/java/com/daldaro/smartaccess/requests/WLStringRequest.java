/*
 * Builds a Volley string request whose headers are rebuilt from the current token on each send, so
 * a resend after resetToken carries the new one. A non-empty token also gets a WLTokenRetryPolicy
 * bound to this request. An error is held back from the listener while
 * WLJsonRequest.isRefreshingToken reports a refresh for this token and error.
 */
package com.daldaro.smartaccess.requests;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * String request carrying the access token as a bearer token, handled as WLJsonRequest handles
 * its own: a 401 refreshes the token and sends the request again.
 */
public class WLStringRequest extends StringRequest {

    private String token;

    public WLStringRequest(Context context, int method, String url, String token,
                           Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.token = token;
        // An empty token attaches no token retry policy, so the request keeps Volley's default
        // retry.
        if (!token.isEmpty()) {
            setRetryPolicy(new WLTokenRetryPolicy(context, this));
        }
    }

    public void resetToken(String token) {
        this.token = token;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return WLJsonRequest.bearerHeaders(token);
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        return WLJsonRequest.withBodyAsMessage(volleyError);
    }

    @Override
    public void deliverError(VolleyError error) {
        if (!WLJsonRequest.isRefreshingToken(token, error)) {
            super.deliverError(error);
        }
    }
}
