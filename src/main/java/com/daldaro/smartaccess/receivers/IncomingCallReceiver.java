/*
 * Handles an incoming SIP call. It rings the default ringtone, takes the call from the broadcast
 * intent through the SASipService's SipManager, and opens IncomingCallGui with the intent's extras
 * plus peer_user_name and incoming=true. The listener answers automatically on ringing and starts
 * audio at full voice-call volume once the call is established. When the call ends, the listener
 * closes it and broadcasts STOP_RINGING. The static fields carry state from onReceive to the
 * static methods that answer, reject, send door tones or stop ringing, so those act on a call only
 * after onReceive has stored one.
 */
package com.daldaro.smartaccess.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.sip.SipAudioCall;
import android.net.sip.SipProfile;

import com.daldaro.smartaccess.fragments.IncomingCallGui;
import com.daldaro.smartaccess.helper.Log;
import com.daldaro.smartaccess.services.SASipService;

public class IncomingCallReceiver extends BroadcastReceiver {

    /**
     * Static and replaced by each incoming call; the service's call field points to the same
     * object.
     */
    static SipAudioCall incomingCall;
    static Ringtone ringtone;
    /**
     * Set only by openTheDoor; the listener hides the progress bar only when this is an
     * IncomingCallGui.
     */
    private static Activity activity;

    private final static String TAG = "IncomingCallReceiver";

    private Intent incoming;
    private AudioManager audioManager;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Ringing starts before the call is taken, after stopping the ringtone of an earlier call.
        // Only the catch below stops it; otherwise it plays until stopRinging() is called.
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // Stops a ringtone still playing from an earlier call before its reference is replaced and
        // lost.
        if (ringtone != null) {
            ringtone.stop();
        }
        ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
        Log.i(TAG, ringtone.toString());

        ringtone.play();

        SipAudioCall taken = null;
        try {
            SipAudioCall.Listener listener = new SipAudioCall.Listener() {
                @Override
                public void onRinging(SipAudioCall call, SipProfile caller) {
                    super.onRinging(call, caller);

                    try {
                        // Answers by itself with a 30 second timeout, without waiting for the
                        // user.
                        call.answerCall(30);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (activity instanceof IncomingCallGui) {
                        ((IncomingCallGui) activity).hideProgressBar();
                    }

                }

                @Override
                public void onCallEnded(SipAudioCall call) {
                    call.close();

                    Intent stopRinging = new Intent("STOP_RINGING");
                    // The listener does not stop the ringtone itself; it only broadcasts
                    // STOP_RINGING for others to act on.
                    context.sendBroadcast(stopRinging);

                    super.onCallEnded(call);

                    if (activity instanceof IncomingCallGui) {
                        ((IncomingCallGui) activity).hideProgressBar();
                    }
                }

                @Override
                public void onCallEstablished(SipAudioCall call) {
                    super.onCallEstablished(call);

                    // Starts audio on the static incomingCall, not on the call argument, so it
                    // acts on whichever call onReceive stored last.
                    incomingCall.startAudio();

                    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    int audioMode = audioManager.getMode();
                    audioManager.getStreamVolume(audioMode);

                    // Voice-call stream raised to its maximum; flags 0 shows no volume UI.
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                    audioManager.setParameters("noise_suppression=on");

                    if (activity instanceof IncomingCallGui) {
                        ((IncomingCallGui) activity).hideProgressBar();
                    }
                }
            };

            SASipService sipService = (SASipService) context;
            taken = sipService.manager.takeAudioCall(intent, listener);
            incomingCall = taken;
            sipService.call = incomingCall;
            // Added to the received intent before showIncomingCallGui copies its extras, so the
            // GUI gets the caller's user name.
            intent.putExtra("peer_user_name", incomingCall.getPeerProfile().getUserName());
            intent.putExtra("incoming", true);
            showIncomingCallGui(intent, context);

        }
        catch (Exception e) {
            // On any failure the GUI is not shown, and the call taken here, if any, is closed.
            Log.e(TAG, "Incoming call not taken", e);
            if (taken != null) {
                taken.close();
            }

            ringtone.stop();
        }
    }

    public void showIncomingCallGui(Intent intent, Context context) {
        incoming = new Intent(context, IncomingCallGui.class);

        if (intent != null && intent.getExtras() != null) {
            incoming.putExtras(intent.getExtras());
        }

        // Needed to start an activity from a non-activity context such as the service.
        incoming.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(incoming);
    }

    /**
     * Answers with a 30 second timeout, turns the speaker off and unmutes if muted; any exception,
     * including one from a null incomingCall, is only printed.
     */
    public static void answerIncomingCall() {
        try {
            incomingCall.answerCall(30);
            incomingCall.setSpeakerMode(false);

            if (incomingCall.isMuted()) {
                incomingCall.toggleMute();
            }

        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    public static void rejectIncomingCall() {
        try {
            if (incomingCall != null) {
                incomingCall.endCall();
                incomingCall.close();
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Records the given activity for the listener, then sends DTMF code 11 and, 100 ms later, code
     * 1; with no null check it needs a stored call.
     */
    public static void openTheDoor(Activity activity) {
        IncomingCallReceiver.activity = activity;

        incomingCall.sendDtmf(11);
        try {
            Thread.sleep(100); // short pause between the two DTMF tones
            incomingCall.sendDtmf(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void stopRinging() {
        // Throws if no call has ever reached onReceive, since ringtone is then null.
        ringtone.stop();
    }
}
