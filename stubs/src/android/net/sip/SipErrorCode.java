/*
 * Stand-in for the platform's android.net.sip, which Android 15 no longer has: see SipManager.
 */
package android.net.sip;

/**
 * Only four of the platform's codes exist here, so toString gives UNKNOWN for the rest.
 */
public class SipErrorCode {

    public static final int NO_ERROR = 0;
    public static final int INVALID_REMOTE_URI = -6;
    public static final int PEER_NOT_REACHABLE = -7;
    public static final int SERVER_UNREACHABLE = -12;

    public static String toString(int errorCode) {
        switch (errorCode) {
            case NO_ERROR:
                return "NO_ERROR";
            case INVALID_REMOTE_URI:
                return "INVALID_REMOTE_URI";
            case PEER_NOT_REACHABLE:
                return "PEER_NOT_REACHABLE";
            case SERVER_UNREACHABLE:
                return "SERVER_UNREACHABLE";
            default:
                return "UNKNOWN";
        }
    }
}
