/*
 * Stand-in for the platform's android.net.sip, which Android 15 no longer has: see SipManager.
 */
package android.net.sip;

public interface SipRegistrationListener {

    void onRegistering(String localProfileUri);

    void onRegistrationDone(String localProfileUri, long expiryTime);

    void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage);
}
