/*
 * Stand-in for the platform's android.net.sip, which Android 15 no longer has: see SipManager.
 */
package android.net.sip;

import java.util.ArrayList;
import java.util.List;

/**
 * One call of the stand-in SIP service. Its state changes are reported to its Listener on the
 * main thread, as the platform does.
 */
public class SipAudioCall {

    /**
     * Every callback is empty here, whereas the platform's defaults all call onChanged, which this
     * stub lacks.
     */
    public static class Listener {
        public void onReadyToCall(SipAudioCall call) {
        }

        public void onCalling(SipAudioCall call) {
        }

        public void onRinging(SipAudioCall call, SipProfile caller) {
        }

        public void onRingingBack(SipAudioCall call) {
        }

        public void onCallEstablished(SipAudioCall call) {
        }

        public void onCallEnded(SipAudioCall call) {
        }

        public void onCallBusy(SipAudioCall call) {
        }

        public void onError(SipAudioCall call, int errorCode, String errorMessage) {
        }
    }

    private final SipProfile localProfile;
    private final SipProfile peerProfile;
    private Listener listener;
    private boolean inCall;
    private boolean ended;
    private boolean muted;
    private boolean speakerMode;
    private boolean audioStarted;
    private final List<Integer> dtmfSent = new ArrayList<>();

    SipAudioCall(SipProfile localProfile, SipProfile peerProfile, Listener listener) {
        this.localProfile = localProfile;
        this.peerProfile = peerProfile;
        this.listener = listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public SipProfile getLocalProfile() {
        return localProfile;
    }

    public SipProfile getPeerProfile() {
        return peerProfile;
    }

    public boolean isInCall() {
        return inCall;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isSpeakerMode() {
        return speakerMode;
    }

    public boolean isAudioStarted() {
        return audioStarted;
    }

    /** The DTMF codes sent on this call, in order. */
    public List<Integer> getDtmfSent() {
        return dtmfSent;
    }

    public void answerCall(int timeout) throws SipException {
        if (ended) {
            throw new SipException("Call already ended");
        }
        inCall = true;
        SipManager.post(() -> listener.onCallEstablished(this));
    }

    public void endCall() throws SipException {
        if (!ended) {
            end();
        }
    }

    public void close() {
        inCall = false;
        ended = true;
        audioStarted = false;
    }

    /**
     * Only sets a flag; unlike the platform, no audio stream is started.
     */
    public void startAudio() {
        audioStarted = true;
    }

    /**
     * Flips a flag only; no audio is actually muted, unlike the platform.
     */
    public void toggleMute() {
        muted = !muted;
    }

    public void setSpeakerMode(boolean speakerMode) {
        this.speakerMode = speakerMode;
    }

    /**
     * Records the code here and in SipManager's log instead of sending a tone.
     */
    public void sendDtmf(int code) {
        dtmfSent.add(code);
        SipManager.recordDtmf(code);
    }

    /** The other end hung up, or this end did. */
    void end() {
        inCall = false;
        ended = true;
        audioStarted = false;
        SipManager.post(() -> listener.onCallEnded(this));
    }

    void busy() {
        ended = true;
        SipManager.post(() -> listener.onCallBusy(this));
    }

    void error(int errorCode, String message) {
        ended = true;
        SipManager.post(() -> listener.onError(this, errorCode, message));
    }

    void ringBackThenConnect() {
        SipManager.post(() -> listener.onCalling(this));
        SipManager.post(() -> listener.onRingingBack(this));
        SipManager.post(() -> {
            if (!ended) {
                inCall = true;
                listener.onCallEstablished(this);
            }
        });
    }

    boolean isEnded() {
        return ended;
    }
}
