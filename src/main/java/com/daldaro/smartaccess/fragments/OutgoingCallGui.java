/*
 * Shows a full-screen call-in-progress screen for an outgoing call, even over the lock screen. It
 * fills in the callee's name from the intent extras and fetches the callee's picture by email
 * through a queued JSON request. After onCreate, a receiver for CALL_NOTIFICATOR broadcasts drives
 * the screen from the NOTIFICATOR_TYPE extra. Ring back starts a repeating tone on a background
 * thread, established stops it, error ends the call and closes the screen, and busy or ended only
 * close it. Hangup ends the call through OutgoingCallReceiver, the speaker button toggles the
 * speakerphone, and onDestroy unregisters the receiver and stops the tone.
 */
package com.daldaro.smartaccess.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.SmartAccessApplication;
import com.daldaro.smartaccess.helper.ImageHelper;
import com.daldaro.smartaccess.receivers.OutgoingCallReceiver;
import com.daldaro.smartaccess.requests.DigitalDirectoryService;
import com.daldaro.smartaccess.requests.HttpRequestServiceQueue;
import com.daldaro.smartaccess.requests.WLJsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to display Call In Progress GUI, for the outgoing calls
 *
 */
public class OutgoingCallGui extends Activity {

  private static final String TAG = "OutgoingCallGui";
  /**
   * The action the receiver is registered for. It is public so that senders can address broadcasts
   * to this screen.
   */
  public static final String CALL_NOTIFICATOR = "CALL_NOTIFICATOR";
  @BindView(R.id.profilePicture) CircularImageView profilePicture;
  @BindView(R.id.finish_call_outgoing) ImageView outgoingCallHangup;
  @BindView(R.id.speaker_outgoing) ImageView outgoingCallSpeaker;
  /**
   * One tone player serves the whole screen. Its start only launches a thread when none is
   * running.
   */
  private RingerTone ringerTone = new RingerTone();

  @BindView(R.id.username) TextView username;

  /**
   * On Lollipop and later, finishAndRemoveTask also removes the task from the recents list. Older
   * versions only finish the activity.
   */
  private void guiFinish() {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
      finishAndRemoveTask();
    } else {
      finish();
    }

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, or Android throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
    );
    Window window = getWindow();
    // These flags let the screen appear over the keyguard and switch the display on.
    window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    setContentView(R.layout.outgoing_call_layout);
    // Binding must come after setContentView, because the views have to exist first.
    ButterKnife.bind(this);

    if (getIntent() != null) {
      if (getIntent().getExtras() != null) {
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
          username.setText(extra.getString("username"));
            if(extra.containsKey("email")){
                // The picture is only requested when an email extra is present, so without one the
                // default image stays.
                loadProfilePicture(extra.getString("email"));
            }
        }
      }
    }

    // This is paired with unregisterReceiver in onDestroy. Both must stay matched, because
    // unregistering a receiver that was never registered throws.
    registerReceiver(receiver, new IntentFilter(OutgoingCallGui.CALL_NOTIFICATOR));
  }

    /**
     * Sends {"email": email} as the request body. On success the base64 "image" field is decoded
     * into the avatar. A missing field only prints a stack trace, and a network error is only
     * logged, so the avatar is left unchanged in both cases.
     */
    private void loadProfilePicture(String email) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WLJsonRequest profilePictureRequest = DigitalDirectoryService.getTenantProfilePicture(
                SmartAccessApplication.getAppContext(),
                jsonObject,
                response -> {
                    try {
                        Bitmap profilePictureBitmap = ImageHelper
                                .convertBase64ToBitmap(response.getString("image"));
                        profilePicture.setImageBitmap(profilePictureBitmap);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> Log.d(TAG, "onErrorResponse: Error: " + error.getMessage()));
        // The request completes asynchronously, so the avatar is set some time after onCreate
        // returns.
        HttpRequestServiceQueue.getInstance().addRequestInQueue(profilePictureRequest);
    }

    /**
     * Both buttons arrive at this handler and are told apart by view id.
     */
    @OnClick({R.id.finish_call_outgoing, R.id.speaker_outgoing})
  void onClick(View v) {
    switch (v.getId()){
      case R.id.finish_call_outgoing:
        // The call is ended before the screen closes.
        OutgoingCallReceiver.finishCall();
        guiFinish();
        break;

      case R.id.speaker_outgoing:
        toggleSpeaker();
        break;

      default:
    }
  }

  private void toggleSpeaker() {
    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    // The mode is set to MODE_IN_CALL on every toggle, before the current speaker state is read. A
    // green tint marks the speaker as on, and a null filter clears the tint.
    audioManager.setMode(AudioManager.MODE_IN_CALL);
    if(!audioManager.isSpeakerphoneOn()) {
      audioManager.setSpeakerphoneOn(true);
      outgoingCallSpeaker.setColorFilter(getResources().getColor(R.color.colorGreen));
    } else {
      audioManager.setSpeakerphoneOn(false);
      outgoingCallSpeaker.setColorFilter(null);
    }

  }

  /**
   * A broadcast receiver that will be receiving all outgoing call gui notifications and
   * update the gui based on those notifications.
   *
   **/
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // These codes exist only to map the type string onto the second switch. -1 stands for an
      // unrecognised type, which reaches default and is ignored.
      final int CALL_ENDED = 1;
      final int CALL_CALLING = 2;
      final int CALL_RING_BACK= 3;
      final int CALL_ERROR = 4;
      final int CALL_ESTABLISHED = 5;
      final int CALL_BUSY = 0;
      int NOTIFICATION_TYPE = -1;

      // Senders must set NOTIFICATOR_TYPE, because the switch on a String needs a non-null value.
      String type = intent.getStringExtra("NOTIFICATOR_TYPE");
      switch (type) {
        case "CALL_BUSY":
          NOTIFICATION_TYPE = CALL_BUSY;
          break;
        case "CALL_ENDED":
          NOTIFICATION_TYPE = CALL_ENDED;
          break;
        case "CALL_CALLING":
          NOTIFICATION_TYPE = CALL_CALLING;
          break;
        case "CALL_RING_BACK":
          NOTIFICATION_TYPE = CALL_RING_BACK;
          break;
        case "CALL_ERROR":
          NOTIFICATION_TYPE = CALL_ERROR;
          break;
        case "CALL_ESTABLISHED":
          NOTIFICATION_TYPE = CALL_ESTABLISHED;
          break;

        default:
          break;
      }

      switch (NOTIFICATION_TYPE) {
        case CALL_RING_BACK:
          Log.d(TAG, "call ring back");
          // Repeated ring-back broadcasts do not start a second thread, because start does nothing
          // while a thread is running.
          ringerTone.start();
          break;

        case CALL_CALLING:
          Log.d(TAG, "call calling");
          break;

        case CALL_ERROR:
          Log.d(TAG, "call error");
          // Only the error case calls finishCall. Busy and ended just close the screen.
          OutgoingCallReceiver.finishCall();
          guiFinish();
          break;

        case CALL_BUSY:
        case CALL_ENDED:

          Log.d(TAG, "call ended");
          guiFinish();
          break;

        case CALL_ESTABLISHED:
          Log.d(TAG, "call established");
          // The tone stops as soon as the call is answered.
          if (ringerTone != null && ringerTone.isStopped() == false) {
            ringerTone.stop();
          }
          break;

        default:
          break;
      }
    }
  };

  @Override
  protected void onDestroy() {
    unregisterReceiver(receiver);
    // The tone is also stopped when the screen is destroyed, so playback does not outlive the
    // screen.
    if (ringerTone != null && ringerTone.isStopped() == false) {
      ringerTone.stop();
    }
    super.onDestroy();
  }

  /**
   * Plays the ring-back tone on its own thread. The backgroundThread field is non-null while a
   * thread is running, and run resets it to null on exit so that start can launch a new one.
   */
  public static class RingerTone implements Runnable {
    private Thread backgroundThread;
    private boolean isStopped;

    /**
     * start the ring back tone
     */
    void start() {
      if (backgroundThread == null) {
        backgroundThread = new Thread(this);
        backgroundThread.start();
      }
    }

    /**
     * stop the ring back tone
     */
    void stop() {
      if (backgroundThread != null) {
        // interrupt either wakes the sleep in run or makes the loop's interrupt check fail, ending
        // playback. isStopped is set here and never cleared again.
        backgroundThread.interrupt();
        isStopped = true;
      }
    }

    /**
     *
     * @return
     * true : if ring back tone has stopped.
     * false : if ring back tone has not stopped.
     */
    boolean isStopped() {
      return isStopped;
    }

    /**
     * Logic to play the tone
     */
    @Override
    public void run() {
      // startTone returns at once and plays for 2000 ms, and each pass then sleeps 4000 ms. The
      // result is 2 s of tone and 2 s of silence, repeating every 4 s.
      ToneGenerator toneGen = null;
      try {
        toneGen = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
        while (!backgroundThread.isInterrupted()) {
          toneGen.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 2000);
          Thread.sleep(4000);
        }
      } catch (InterruptedException ignored) {
      } finally {
        // The thread field is cleared so the player can be restarted, and the ToneGenerator's
        // native resources are released.
        backgroundThread = null;
        if (toneGen != null) {
          toneGen.release();
        }
      }
    }
  }
}
