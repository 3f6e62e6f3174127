/*
 * Full-screen call screen for an incoming intercom call, shown over the lock screen with the
 * screen kept on. ButterKnife binds the views, and one click handler sends the accept, reject or
 * hang-up, door and speaker buttons to the static IncomingCallReceiver helpers. If the launching
 * intent carries peer_user_name, the caller's picture and first name are fetched and filled in
 * when the answer arrives. A receiver registered in onCreate and unregistered in onDestroy closes
 * the screen when a STOP_RINGING broadcast arrives.
 */
package com.daldaro.smartaccess.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.SmartAccessApplication;
import com.daldaro.smartaccess.helper.ImageHelper;
import com.daldaro.smartaccess.receivers.IncomingCallReceiver;
import com.daldaro.smartaccess.requests.DigitalDirectoryService;
import com.daldaro.smartaccess.requests.HttpRequestServiceQueue;
import com.daldaro.smartaccess.requests.WLJsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("Registered")
public class IncomingCallGui extends Activity {

    private final static String TAG = "IncomingCallGui";

    /**
     * Broadcast action this screen listens for; receiving it stops the ringing and closes the
     * activity.
     */
    public static final String STOP_RINGING_INTENT = "STOP_RINGING";

    @BindView(R.id.hangup_image)
    ImageView callHangup;

    @BindView(R.id.finish_call_incoming)
    ImageView incomingCallReject;

    @BindView(R.id.accept_image_btn)
    ImageView incomingCallAccept;

    @BindView(R.id.buzzin_button_image)
    ImageView incomingCallBuzzin;

    @BindView(R.id.speaker_on_of_image)
    ImageView callSpeaker;

    @BindView(R.id.buzzin_incall_image)
    ImageView callOpen;

    @BindView(R.id.chronometer)
    Chronometer chronometer;

    @BindView(R.id.username)
    TextView username;

    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    @BindView(R.id.incloming_call_layout)
    ConstraintLayout incomingCallLayout;

    @BindView(R.id.call_in_progress_layout)
    ConstraintLayout callLayout;

    @BindView(R.id.profilePicture)
    CircularImageView profilePicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView below; Android throws if it comes
        // later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Window window = getWindow();
        // These flags let the call screen appear and wake the device even when it is locked.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.incoming_call);
        ButterKnife.bind(this);

        // Registered after binding; onDestroy unregisters it, so the two calls stay paired for
        // each activity instance.
        registerReceiver(receiver, new IntentFilter(STOP_RINGING_INTENT));

        if(getIntent()!=null && getIntent().getExtras()!=null){
            Bundle bundle = getIntent().getExtras();
            if(bundle.containsKey("peer_user_name")){
                loadProfilePicture(bundle.getString("peer_user_name"));
            }

        }

    }

    @OnClick({R.id.accept_image_btn, R.id.finish_call_incoming, R.id.hangup_image, R.id.buzzin_incall_image, R.id.buzzin_button_image, R.id.speaker_on_of_image
    })
    void onClick(View view) {
        switch (view.getId()) {
            // Ringing is stopped before the call is answered, and the incoming layout is swapped
            // for the in-call layout with a running timer.
            case R.id.accept_image_btn:
                IncomingCallReceiver.stopRinging();
                incomingCallLayout.setVisibility(View.GONE);
                callLayout.setVisibility(View.VISIBLE);
                chronometer.start();
                IncomingCallReceiver.answerIncomingCall();
                break;

            // Rejecting before answering and hanging up during the call share one path: stop the
            // timer, reject the call, close the screen.
            case R.id.finish_call_incoming:
            case R.id.hangup_image:
                chronometer.stop();
                hangupCall();
                break;

            // The door buttons on the incoming layout and the in-call layout do the same thing.
            case R.id.buzzin_incall_image:
            case R.id.buzzin_button_image:
                openDoor();
                break;

            case R.id.speaker_on_of_image:
                toggleSpeaker();
                break;
        }
    }

    /**
     * Sends peer_user_name and, on success, decodes the base64 image field into the avatar and
     * shows first_name; failures are only logged.
     */
    private void loadProfilePicture(String user){
        JSONObject params = new JSONObject();
        try {
            params.put("peer_user_name", user);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WLJsonRequest jsonObjReq = DigitalDirectoryService.getIncomingCallProfilePicture(SmartAccessApplication.getAppContext(), params,
                response -> {
                    try {
                        Bitmap img = ImageHelper.convertBase64ToBitmap(response.getString("image"));
                        profilePicture.setImageBitmap(img);
                        username.setText(response.getString("first_name"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    Log.d(TAG, "onErrorResponse: Error: " + error.getMessage());
                });

        HttpRequestServiceQueue.getInstance().addRequestInQueue(jsonObjReq);
    }

    /**
     * Closes the whole task; if finishAndRemoveTask throws, ringing is stopped again and a plain
     * finish is used instead.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                IncomingCallReceiver.stopRinging();
                finishAndRemoveTask();
            } catch (Exception e) {
                IncomingCallReceiver.stopRinging();
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * The call is rejected first, then the screen closes with the same fallback as the broadcast
     * receiver.
     */
    private void hangupCall() {
        IncomingCallReceiver.rejectIncomingCall();
        try {
            IncomingCallReceiver.stopRinging();
            finishAndRemoveTask();
        } catch (Exception e) {
            IncomingCallReceiver.stopRinging();
            finish();
        }
    }

    /**
     * Shows the progress bar before asking IncomingCallReceiver to open the door, handing it this
     * activity.
     */
    private void openDoor() {
        showProgressBar();
        IncomingCallReceiver.openTheDoor(this);
    }

    /**
     * The audio mode is set to in-call before each toggle. A green tint on the speaker icon marks
     * speakerphone on, and clearing the filter marks it off.
     */
    public void toggleSpeaker(){
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_CALL);

        if (!audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(true);
            callSpeaker.setColorFilter(getResources().getColor(R.color.colorGreen));
        } else {
            audioManager.setSpeakerphoneOn(false);
            callSpeaker.setColorFilter(null);
        }
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the bar's space in the layout, unlike GONE.
     */
    public void hideProgressBar() {
        progressBar.setVisibility(View.INVISIBLE);
    }
}
