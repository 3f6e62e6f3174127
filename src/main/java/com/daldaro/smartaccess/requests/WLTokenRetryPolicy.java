package com.daldaro.smartaccess.requests;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.daldaro.smartaccess.helper.Log;

/**
 * On an auth failure, starts a token refresh and, once it completes, re-queues the failed request
 * with the new token; if the refresh fails, the failed request's error listener is told.
 */
public class WLTokenRetryPolicy implements RetryPolicy, IRefreshTokenReturn {

    private static final String TAG = WLTokenRetryPolicy.class.getSimpleName();

    /** The current timeout in milliseconds. */
    private int mCurrentTimeoutMs;

    /** The current retry count. */
    private int mCurrentRetryCount;

    /** The maximum number of attempts. */
    private final int mMaxNumRetries;

    /** The backoff multiplier for the policy. */
    private final float mBackoffMultiplier;

    /** The default socket timeout in milliseconds */
    public static final int DEFAULT_TIMEOUT_MS = 60 * 1000;

    /** The default number of retries */
    public static final int DEFAULT_MAX_RETRIES = 1;

    /** The default backoff multiplier */
    public static final float DEFAULT_BACKOFF_MULT = 1f;

    private Request callThatFailed;
    private Context context;

    public WLTokenRetryPolicy(Context ctx, Request failedRequest) {
        this(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT);

        callThatFailed = failedRequest;
        context = ctx;
    }

    /**
     * Constructs a new retry policy.
     * @param initialTimeoutMs The initial timeout for the policy.
     * @param maxNumRetries The maximum number of retries.
     * @param backoffMultiplier Backoff multiplier for the policy.
     */
    public WLTokenRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        mCurrentTimeoutMs = initialTimeoutMs;
        mMaxNumRetries = maxNumRetries;
        mBackoffMultiplier = backoffMultiplier;

        // The count starts at 1, so with DEFAULT_MAX_RETRIES of 1 the first retry() raises it to 2
        // and rethrows. Re-sending then happens only through onTokenRefreshComplete.
        mCurrentRetryCount = 1;
    }

    /**
     * Returns the current timeout.
     */
    @Override
    public int getCurrentTimeout() {
        return mCurrentTimeoutMs;
    }

    /**
     * Returns the current retry count.
     */
    @Override
    public int getCurrentRetryCount() {
        return mCurrentRetryCount;
    }

    /**
     * Prepares for the next retry by applying a backoff to the timeout.
     * @param error The error code of the last attempt.
     */
    @Override
    public void retry(VolleyError error) throws VolleyError {
        mCurrentRetryCount++;
        // The timeout grows by multiplier times itself: with the default 1f, 60000 ms becomes
        // 120000.
        mCurrentTimeoutMs += (mCurrentTimeoutMs * mBackoffMultiplier);

        if (error instanceof AuthFailureError) {
            Log.e(TAG, "AuthError " + mCurrentRetryCount);
            // The refresh starts before the attempt check, so it runs even when the error is about
            // to be rethrown.
            TokenRequestService.refreshTokenTask(context, this);
        }

        if (!hasAttemptRemaining()) {
            throw error;
        }
    }

    /**
     * Returns true if this policy has attempts remaining, false otherwise.
     */
    protected boolean hasAttemptRemaining() {
        return mCurrentRetryCount <= mMaxNumRetries;
    }

    @Override
    public void onTokenRefreshComplete(String accessToken) {
        // Only these two request types receive the new token; any other Request is re-queued still
        // carrying its old one.
        if (callThatFailed instanceof WLJsonRequest) {
            ((WLJsonRequest)callThatFailed).resetToken(accessToken);

        } else if (callThatFailed instanceof WLStringRequest) {
            ((WLStringRequest)callThatFailed).resetToken(accessToken);
        }

        Log.i(TAG, "Token refreshed");
        HttpRequestServiceQueue.getInstance().addRequestInQueue(callThatFailed);
    }

    @Override
    public void onTokenRefreshFailed(VolleyError error) {
        // With no new token the request is not sent again. Its own error listener gets the
        // refusal, as a plain error so that it is not taken for one that starts a refresh.
        callThatFailed.deliverError(new VolleyError(error.getMessage()));
    }
}
