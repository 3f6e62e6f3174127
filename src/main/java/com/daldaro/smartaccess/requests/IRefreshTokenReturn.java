/*
 * Receives the outcome of TokenRequestService.refreshTokenTask: new access token or Volley error.
 */
package com.daldaro.smartaccess.requests;

import com.android.volley.VolleyError;

public interface IRefreshTokenReturn {
    void onTokenRefreshComplete(String status);

    void onTokenRefreshFailed(VolleyError error);
}
