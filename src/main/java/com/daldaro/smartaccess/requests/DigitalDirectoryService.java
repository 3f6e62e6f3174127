/*
 * Builds Volley JSON requests for the digital directory endpoints but does not send them; the
 * caller queues the returned request, for example through HttpRequestServiceQueue. Two URL bases
 * are used: the fixed domain plus api_v2 from string resources, and the stored resource_url plus
 * api_version plus the stored namespace for the opt-in calls. Each method copies one or more
 * fields of params into the query or path, still hands params itself to WLJsonRequest, and
 * authorises with the access_token currently in Storage, which falls back to an empty string.
 */
package com.daldaro.smartaccess.requests;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.helper.Storage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Requests service for digital directory API.
 */
public class DigitalDirectoryService {

    /**
     * Request service for getting directory regions.
     * @param context Android context
     * @return WLJsonRequest
     */
    public static WLJsonRequest getDirectoryRegions (Context context, JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        String url = context.getString(R.string.domain) + context.getString(R.string.api_v2) + context.getString(R.string.directory_regions);

        return new WLJsonRequest(context, Request.Method.GET, url, params, Storage.getString("access_token", ""), listener, errorListener);
    }

    /**
     * Request service for getting directory devices.
     * @param context Android context
     * @return WLJsonRequest
     */
    public static WLJsonRequest getDirectory (Context context, JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        String url = context.getString(R.string.domain) + context.getString(R.string.api_v2) + context.getString(R.string.directory);
        try {
            // Hyphens are stripped from the UUID before it goes into the query, so "a1b2-c3d4" is
            // sent as "a1b2c3d4".
            String uuid = params.getString("uuid").replace("-", "");
            // Major and minor arrive as decimal strings; a non-numeric value throws
            // NumberFormatException out of this method, because only JSONException is caught
            // below.
            int major = Integer.parseInt(params.getString("major"));
            int minor = Integer.parseInt(params.getString("minor"));
            // Each number is written as at least four lowercase hex digits: major "255" becomes
            // "00ff" and minor "4660" becomes "1234", while values above 65535 produce more than
            // four digits.
            url += "?major=" + String.format("%04x", major) +
                    "&minor=" + String.format("%04x", minor) +
                    "&uuid=" + uuid;
        } catch (JSONException e) {
            // If any of the three keys is missing, the whole query is skipped and the request goes
            // to the bare directory URL.
            e.printStackTrace();
        }

        return new WLJsonRequest(context, Request.Method.GET, url, params, Storage.getString("access_token", ""), listener, errorListener);
    }

    /**
     * Request service for getting tenant profile picture.
     * @param context Android context
     * @return WLJsonRequest
     */
    public static WLJsonRequest getTenantProfilePicture (Context context, JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        String url = context.getString(R.string.domain) + context.getString(R.string.api_v2) + context.getString(R.string.directory_image);

        try {
            url += "?email=" + URLEncoder.encode(params.getString("email"), "UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            // A missing email key leaves the URL without any query.
            e.printStackTrace();
        }

        return new WLJsonRequest(context, Request.Method.GET, url, params, Storage.getString("access_token", ""), listener, errorListener);
    }

    /**
     * Request service for getting profile picure for incoming call.
     * @param context Android context
     * @return WLJsonRequest
     */
    public static WLJsonRequest getIncomingCallProfilePicture (Context context, JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        String url = context.getString(R.string.domain) + context.getString(R.string.api_v2) + context.getString(R.string.call_image);

        try {
            // Same encoding as the email lookup; a space in the peer name becomes "+".
            url += "?peer_user_name=" + URLEncoder.encode(params.getString("peer_user_name"), "UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return new WLJsonRequest(context, Request.Method.GET, url, params, Storage.getString("access_token", ""), listener, errorListener);
    }

    /**
     * Request service for cheking opt in status.
     * @param context Android context
     * @return WLJsonRequest
     */
    public static WLJsonRequest checkOptInStatus (Context context, JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        // The opt-in status check uses the namespaced base rather than the fixed domain used by
        // the lookups above.
        String url = Storage.getString("resource_url", "") + context.getString(R.string.api_version) + Storage.getString("namespace", "") + "/" + context.getString(R.string.directory_opt_in);

        try {
            // Here sip_id goes into the query, while the opt-in and opt-out calls below put it in
            // the path.
            url += "?sip_id=" + params.getString("sip_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new WLJsonRequest(context, Request.Method.GET, url, params, Storage.getString("access_token", ""), listener, errorListener);
    }

    /**
     * Request service for sip device opt in.
     * @param context Android context
     * @return WLJsonRequest
     */
    public static WLJsonRequest optInSipDevice (Context context, final JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        String url = Storage.getString("resource_url", "") + context.getString(R.string.api_version) + Storage.getString("namespace", "") + "/" + context.getString(R.string.directory_opt_in);
        try {
            // This shares the opt-in resource with the status check, so the two are told apart by
            // method and shape: GET with "?sip_id=" for status, PUT with "/<sip_id>" for opting
            // in.
            url += "/" + params.getString("sip_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new WLJsonRequest(context, Request.Method.PUT, url, params, Storage.getString("access_token", ""), listener, errorListener);
    }

    /**
     * Request service for sip device opt out.
     * @param context Android context
     * @return WLJsonRequest
     */
    public static WLJsonRequest optOutSipDevice (Context context, final JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        String url = Storage.getString("resource_url", "") + context.getString(R.string.api_version) + Storage.getString("namespace", "") + "/" + context.getString(R.string.directory_opt_out);
        try {
            // Opt-out has its own resource string but the same PUT and path shape as opt-in.
            url += "/" + params.getString("sip_id");
        } catch (JSONException e) {
            // Without sip_id the PUT is sent to the base opt-out URL with no id segment.
            e.printStackTrace();
        }

        return new WLJsonRequest(context, Request.Method.PUT, url, params, Storage.getString("access_token", ""), listener, errorListener);
    }
}
