package com.daldaro.smartaccess.requests;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.helper.Storage;

/**
 * Request service for data about access codes API.
 */
public abstract class AccessCodesService {

    public enum ACCES_CODE_STATE {
        ACTIVE,
        EXPIRED
    }

    /**
     * Request service for getting access codes of the given state.
     * @param context Android context
     * @return WLStringRequest
     */
    public static WLStringRequest getAccessCodes (Context context, ACCES_CODE_STATE state, Response.Listener<String> listener, Response.ErrorListener errorListener){
        String url = context.getString(R.string.domain) + context.getString(R.string.api_v2) + context.getString(R.string.access_codes);
        switch (state) {
            case ACTIVE:
                url += "?type=active";
                break;
            case EXPIRED:
                url += "?type=expired";
                break;
        }

        return new WLStringRequest(context, Request.Method.GET, url, Storage.getString("access_token", ""), listener, errorListener);
    }
}
