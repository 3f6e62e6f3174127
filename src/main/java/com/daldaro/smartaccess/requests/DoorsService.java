package com.daldaro.smartaccess.requests;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.helper.Storage;

import org.json.JSONObject;

/**
 * Utility class with requests for doors.
 */
public class DoorsService {

    /**
     * Request servive for getting tenant doors.
     * @param context Android context
     * @return WLJsonRequest
     */
    public static WLJsonRequest getTenantDoors (Context context, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        String url = Storage.getString("resource_url", "") + context.getString(R.string.api_version) + Storage.getString("namespace", "") + "/" + context.getString(R.string.tenant_doors);
        return new WLJsonRequest(context, Request.Method.GET, url, null, Storage.getString("access_token", ""), listener, errorListener);
    }
}
