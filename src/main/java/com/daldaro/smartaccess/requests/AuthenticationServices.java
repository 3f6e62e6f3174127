package com.daldaro.smartaccess.requests;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.daldaro.smartaccess.R;

import org.json.JSONObject;


/**
 * Utility class with requests for authentication.
 */
public abstract class AuthenticationServices {

    public static final String FACEBOOK = "facebook";
    public static final String GOOGLE_PLUS = "googleplus";
    public static final String LINKEDIN = "linkedin2";

    /**
     * Request service for verifying email address.
     * @param context Android context
     * @return WLJsonRequest
     */
    public static WLJsonRequest verifyEmail (Context context, JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        String url = context.getString(R.string.domain) + context.getString(R.string.api_v2) + context.getString(R.string.email_verification);
        return new WLJsonRequest(context, Request.Method.POST, url, params, "", listener, errorListener);
    }

    /**
     * Request service for checking if email is already registered.
     * @param context Android context
     * @return WLJsonRequest
     */
    public static WLJsonRequest checkEmailStatus (Context context, JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        String url = context.getString(R.string.domain) + context.getString(R.string.api_v2) + context.getString(R.string.check_email_status);
        return new WLJsonRequest(context, Request.Method.POST, url, params, "", listener, errorListener);
    }

    /**
     * Request service for creating user with friendly registration.
     * @param context Android context
     * @return WLJsonRequest
     */
    public static WLJsonRequest friendlyRegisterUser (Context context, final JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        String url = context.getString(R.string.domain) + context.getString(R.string.api_v2) + context.getString(R.string.friendly_register);
        return new WLJsonRequest(context, Request.Method.POST, url, params, "", listener, errorListener);
    }

    /**
     * Request service for login with friendly user account.
     * @param context Android context
     * @return WLJsonRequest
     */
    public static WLJsonRequest friendlyLoginUser (Context context, final JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        String url = context.getString(R.string.domain) + context.getString(R.string.api_v2) + context.getString(R.string.friendly_login);
        return new WLJsonRequest(context, Request.Method.POST, url, params, "", listener, errorListener);
    }

    /**
     * Request service for social authentication.
     * @param context Android context
     * @return WLJsonRequest
     */
    public static WLJsonRequest socialLoginUser (Context context, JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        String url = context.getString(R.string.domain) + context.getString(R.string.api_v2) + context.getString(R.string.social_login);

        return new WLJsonRequest(context, Request.Method.POST, url, params, "", listener, errorListener);
    }

    /**
     * Request service to register first/last name for social account user.
     * @param context Android context
     * @return WLJsonRequest
     */
    public static WLJsonRequest socialRegisterUser (Context context, final JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        String url = context.getString(R.string.domain) + context.getString(R.string.api_v2) + context.getString(R.string.social_register);
        return new WLJsonRequest(context, Request.Method.POST, url, params, "", listener, errorListener);
    }

    /**
     * Request service for first time login for friendly declaration.
     * @param context Android context
     * @return WLJsonRequest
     */
    public static WLJsonRequest firstTimeLogin (Context context, final JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        String url = context.getString(R.string.domain) + context.getString(R.string.api_v2) + context.getString(R.string.first_time_login);
        // The credentials go in the body, where no request log records them.
        return new WLJsonRequest(context, Request.Method.POST, url, params, "", listener, errorListener);
    }

    /**
     * Request service for guest registration.
     * @param context Android context
     * @return WLJsonRequest
     */
    public static WLJsonRequest guestRegistration (Context context, final JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        String url = context.getString(R.string.domain) + context.getString(R.string.api_v2) + context.getString(R.string.guest_registration);
        return new WLJsonRequest(context, Request.Method.POST, url, params, "", listener, errorListener);
    }

    /**
     * Request service for forgot password.
     * @param context Android context
     * @return WLJsonRequest
     */
    public static WLJsonRequest forgotPassword (Context context, final JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        String url = context.getString(R.string.domain) + context.getString(R.string.api_v2) + context.getString(R.string.passwor_recovery);
        return new WLJsonRequest(context, Request.Method.POST, url, params, "", listener, errorListener);
    }

    /**
     * Request service for renew password.
     * @param context Android context
     * @return WLJsonRequest
     */
    public static WLJsonRequest reNewPassword (Context context, final JSONObject params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        String url = context.getString(R.string.domain) + context.getString(R.string.api_v2) + context.getString(R.string.renew_password);
        return new WLJsonRequest(context, Request.Method.POST, url, params, "", listener, errorListener);
    }
}
