/*
 * Stand-in for the platform's android.net.sip, which Android 15 no longer has: see SipManager.
 */
package android.net.sip;

public class SipException extends Exception {

    public SipException(String message) {
        super(message);
    }
}
