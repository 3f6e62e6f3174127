/*
 * Builds Volley JSON requests for the access-voucher, timestamped-voucher, SIP-extension and guest
 * endpoints, but does not send them. Every method builds a URL. Some then append a query parameter
 * or path segment read from the passed JSON. The result is wrapped in a WLJsonRequest along with
 * the HTTP method, that same JSON as body, the stored access token and the caller's listeners.
 * Methods without "Guest" in their name build on the stored resource URL and namespace, while the
 * guest-named ones build on the domain string resource. Nothing is kept between calls, and no
 * method queues what it returns, so the caller must queue each request.
 */
package com.daldaro.smartaccess.requests;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.helper.Log;
import com.daldaro.smartaccess.helper.Storage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static factories, so the class is never instantiated; each call reads Storage afresh,
 * so a changed token or namespace takes effect on the next request built.
 */
public class VouchersRequestService {
    private static final String TAG = VouchersRequestService.class.getSimpleName();

    /**
     * Targets the SIP-extension path with GET and passes the extension's sip_id as a query
     * parameter; with sip_id 42 the URL ends in the app_sip_extension string followed by
     * "?sip_id=42".
     */
    public static WLJsonRequest getIntercomCallingCode(Context context, JSONObject object,
                                                       Response.Listener<JSONObject> response,
                                                       Response.ErrorListener responseError) {
        // The parts are joined in the order resource_url, version string, namespace, "/",
        // resource, and the only separator added is that one slash, so the stored values must
        // carry any other slashes themselves.
        StringBuilder url = new StringBuilder(Storage.getString("resource_url", "")
                + context.getString(R.string.api_version)
                + Storage.getString("namespace", "")
                + "/" + context.getString(R.string.app_sip_extension));
        try {
            // A missing sip_id makes getString throw JSONException, which is printed; the request
            // is still built, just without the query string. The value is appended as is, without
            // URL encoding.
            url.append("?sip_id=").append(object.getString("sip_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "getIntercomCallingCode: URL : " + url.toString());

        // The same JSON object is handed over as the request body even for this GET.
        WLJsonRequest request = new WLJsonRequest(context,
                Request.Method.GET,
                url.toString(),
                object,
                Storage.getString("access_token", ""),
                response,
                responseError);

        return request;
    }

    /**
     * Same path as getIntercomCallingCode but POST with no query; everything the server needs
     * travels in data.
     */
    public static WLJsonRequest postSipExtension(Context context, JSONObject data,
                                                 Response.Listener<JSONObject> response,
                                                 Response.ErrorListener responseError) {

        String url = Storage.getString("resource_url", "")
                + context.getString(R.string.api_version)
                + Storage.getString("namespace", "")
                + "/" + context.getString(R.string.app_sip_extension);

        Log.i(TAG, "postSipExtension: URL : " + url);

        WLJsonRequest request = new WLJsonRequest(context,
                Request.Method.POST,
                url,
                data,
                Storage.getString("access_token", ""),
                response,
                responseError);

        return request;
    }

    /**
     * Lists version-one vouchers filtered by the "type" value in data; a type of x gives a URL
     * ending in the access_voucher_api string plus "?type=x".
     */
    public static WLJsonRequest getAccessTokens(Context context, JSONObject data,
                                                Response.Listener<JSONObject> response,
                                                Response.ErrorListener responseError) {

        StringBuilder url = new StringBuilder(Storage.getString("resource_url", "")
                + context.getString(R.string.api_version)
                + Storage.getString("namespace", "")
                + "/" + context.getString(R.string.access_voucher_api));

        try {
            // A missing "type" is printed and skipped, leaving a plain GET on the voucher
            // collection path.
            url.append("?type=").append(data.getString("type"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WLJsonRequest request = new WLJsonRequest(context,
                Request.Method.GET,
                url.toString(),
                data,
                Storage.getString("access_token", ""),
                response,
                responseError);

        return request;
    }

    /**
     * Deletes one voucher by putting its tokenId as a trailing path segment; tokenId 7 gives a URL
     * ending in the access_voucher_api string plus "/7".
     */
    public static WLJsonRequest deleteAccessToken(Context context, JSONObject data,
                                                  Response.Listener<JSONObject> response,
                                                  Response.ErrorListener responseError) {
        StringBuilder url = new StringBuilder(Storage.getString("resource_url", "")
                + context.getString(R.string.api_version)
                + Storage.getString("namespace", "")
                + "/" + context.getString(R.string.access_voucher_api));

        try {
            // If tokenId is absent the exception is printed and the DELETE is aimed at the
            // collection path itself, with no segment.
            url.append("/").append(data.getString("tokenId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WLJsonRequest request = new WLJsonRequest(context,
                Request.Method.DELETE,
                url.toString(),
                data,
                Storage.getString("access_token", ""),
                response,
                responseError);

        return request;
    }

    /**
     * Like getAccessTokens, but with the api_v2 version string and the timestamped voucher path in
     * place of the version-one ones.
     */
    public static WLJsonRequest getTimestampedAccessTokens(Context context, JSONObject data,
                                                           Response.Listener<JSONObject> response,
                                                           Response.ErrorListener responseError) {

        StringBuilder url = new StringBuilder(Storage.getString("resource_url", "")
                + context.getString(R.string.api_v2)
                + Storage.getString("namespace", "")
                + "/" + context.getString(R.string.timestamped_access_voucher_api));

        try {
            url.append("?type=").append(data.getString("type"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WLJsonRequest request = new WLJsonRequest(context,
                Request.Method.GET,
                url.toString(),
                data,
                Storage.getString("access_token", ""),
                response,
                responseError);

        return request;
    }

    /**
     * Version-two counterpart of deleteAccessToken, with the same tokenId path segment and the
     * same behaviour when the key is missing.
     */
    public static WLJsonRequest deleteTimestampedAccessToken(Context context, JSONObject data,
                                                             Response.Listener<JSONObject> response,
                                                             Response.ErrorListener responseError) {
        StringBuilder url = new StringBuilder(Storage.getString("resource_url", "")
                + context.getString(R.string.api_v2)
                + Storage.getString("namespace", "")
                + "/" + context.getString(R.string.timestamped_access_voucher_api));

        try {
            url.append("/").append(data.getString("tokenId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WLJsonRequest request = new WLJsonRequest(context,
                Request.Method.DELETE,
                url.toString(),
                data,
                Storage.getString("access_token", ""),
                response,
                responseError);

        return request;
    }

    /**
     * Shares the tokenId URL with deleteTimestampedAccessToken but uses PUT, so the new field
     * values must be in data, which goes as the body.
     */
    public static WLJsonRequest editTimestampedAccessToken(Context context, JSONObject data,
                                                           Response.Listener<JSONObject> response,
                                                           Response.ErrorListener responseError) {
        StringBuilder url = new StringBuilder(Storage.getString("resource_url", "")
                + context.getString(R.string.api_v2)
                + Storage.getString("namespace", "")
                + "/" + context.getString(R.string.timestamped_access_voucher_api));

        try {
            url.append("/").append(data.getString("tokenId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WLJsonRequest request = new WLJsonRequest(context,
                Request.Method.PUT,
                url.toString(),
                data,
                Storage.getString("access_token", ""),
                response,
                responseError);

        return request;
    }

    /**
     * Creates a version-one voucher with a POST to the bare collection path; no key is read from
     * data, so nothing here can throw JSONException.
     */
    public static WLJsonRequest generateNewGuestAccessVoucher(Context context, JSONObject data,
                                                              Response.Listener<JSONObject> response,
                                                              Response.ErrorListener responseError) {
        String url = Storage.getString("resource_url", "")
                + context.getString(R.string.api_version)
                + Storage.getString("namespace", "")
                + "/" + context.getString(R.string.access_voucher_api);

        Log.i(TAG, "generateNewGuestAccessVoucher: URL " + url);

        WLJsonRequest request = new WLJsonRequest(context,
                Request.Method.POST,
                url.toString(),
                data,
                Storage.getString("access_token", ""),
                response,
                responseError);

        return request;
    }

    /**
     * Version-two counterpart of generateNewGuestAccessVoucher, posting data to the timestamped
     * voucher collection.
     */
    public static WLJsonRequest generateNewGuestTimestampedAccessVoucher(Context context, JSONObject data,
                                                                         Response.Listener<JSONObject> response,
                                                                         Response.ErrorListener responseError) {
        String url = Storage.getString("resource_url", "")
                + context.getString(R.string.api_v2)
                + Storage.getString("namespace", "")
                + "/" + context.getString(R.string.timestamped_access_voucher_api);

        WLJsonRequest request = new WLJsonRequest(context,
                Request.Method.POST,
                url.toString(),
                data,
                Storage.getString("access_token", ""),
                response,
                responseError);

        return request;
    }

    /**
     * Guest URLs start from the domain string resource rather than stored values and have no
     * namespace. The resource string is joined straight after the version with no slash inserted.
     * The stored access token is still attached.
     */
    public static WLJsonRequest getGuestSipExtension(Context context, JSONObject data,
                                                     Response.Listener<JSONObject> response,
                                                     Response.ErrorListener responseError) {

        // Uses POST despite the get prefix, with data as the body.
        String url = context.getString(R.string.domain)
                + context.getString(R.string.api_v2)
                + context.getString(R.string.guest_app_sip_extension);

        Log.i(TAG, "getGuestSipExtension: URL : " + url);

        WLJsonRequest request = new WLJsonRequest(context,
                Request.Method.POST,
                url,
                data,
                Storage.getString("access_token", ""),
                response,
                responseError);

        return request;
    }


    /**
     * Guest version of getAccessTokens, built on the domain and voucher_visitor_api strings, with
     * the same "?type=" handling.
     */
    public static WLJsonRequest getGuestAccessTokens(Context context, JSONObject data,
                                                     Response.Listener<JSONObject> response,
                                                     Response.ErrorListener responseError) {

        StringBuilder url = new StringBuilder(context.getString(R.string.domain)
                + context.getString(R.string.api_v2)
                + context.getString(R.string.voucher_visitor_api));

        try {
            url.append("?type=").append(data.getString("type"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WLJsonRequest request = new WLJsonRequest(context,
                Request.Method.GET,
                url.toString(),
                data,
                Storage.getString("access_token", ""),
                response,
                responseError);

        return request;
    }

    /**
     * Guest version of getTimestampedAccessTokens, using the timestamped_visitor_api path and the
     * same type query.
     */
    public static WLJsonRequest getGuestTimestampedAccessTokens(Context context, JSONObject data,
                                                                Response.Listener<JSONObject> response,
                                                                Response.ErrorListener responseError) {
        StringBuilder url = new StringBuilder(context.getString(R.string.domain)
                + context.getString(R.string.api_v2)
                + context.getString(R.string.timestamped_visitor_api));

        try {
            url.append("?type=").append(data.getString("type"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WLJsonRequest request = new WLJsonRequest(context,
                Request.Method.GET,
                url.toString(),
                data,
                Storage.getString("access_token", ""),
                response,
                responseError);

        return request;
    }


    /**
     * Guest version of deleteAccessToken, appending tokenId as a path segment under the
     * voucher_visitor_api path.
     */
    public static WLJsonRequest deleteGuestAccessToken(Context context, JSONObject data,
                                                       Response.Listener<JSONObject> response,
                                                       Response.ErrorListener responseError) {
        StringBuilder url = new StringBuilder(context.getString(R.string.domain)
                + context.getString(R.string.api_v2)
                + context.getString(R.string.voucher_visitor_api));

        // Runs before the tokenId is appended, so the logged URL shows only the collection path.
        Log.i(TAG, "deleteGuestAccessToken: " + url);
        try {
            url.append("/").append(data.getString("tokenId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WLJsonRequest request = new WLJsonRequest(context,
                Request.Method.DELETE,
                url.toString(),
                data,
                Storage.getString("access_token", ""),
                response,
                responseError);

        return request;
    }
}
