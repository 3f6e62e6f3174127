/*
 * Builds Volley string requests for listing messages and deleting one, both on the stored
 * resource_url, api_version and namespace base. Both are authorised with a token the caller passes
 * in rather than the access_token read from Storage.
 */
package com.daldaro.smartaccess.requests;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.helper.Log;
import com.daldaro.smartaccess.helper.Storage;

/**
 * Utility class with requests for messages.
 */
public abstract class MessagesRequestsService {

    private static final String TAG = MessagesRequestsService.class.getSimpleName();

    /**
     * Request for getting all notifications.
     * @param context - Android context
     * @return WLStringRequest
     */
    public static WLStringRequest getMessageInformation (Context context,String accessToken, Response.Listener<String> listener, Response.ErrorListener errorListener){
        String url = Storage.getString("resource_url", "") + context.getString(R.string.api_version) + Storage.getString("namespace", "") + "/" + context.getString(R.string.url_get_message);
        return new WLStringRequest(context, Request.Method.GET, url, accessToken, listener, errorListener);
    }

    /**
     * Request for deleting notification.
     * @param context - Android context
     * @return WLStringRequest
     */
    public static WLStringRequest deleteMessage (Context context,String accessToken, Long id, Response.Listener<String> listener, Response.ErrorListener errorListener){
        // Deletion uses the same base URL as the listing and differs only by the DELETE method and
        // the trailing id.
        String url = Storage.getString("resource_url", "") + context.getString(R.string.api_version) + Storage.getString("namespace", "") + "/" + context.getString(R.string.url_get_message);
        // The id becomes the last path segment: id 42 gives "<messages URL>/42", and a null Long
        // is concatenated as "/null".
        url += ("/" + id);
        Log.i(TAG,url);
        return new WLStringRequest(context, Request.Method.DELETE, url, accessToken, listener, errorListener);
    }
}
