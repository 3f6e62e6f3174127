/*
 * Binds the incoming-call screen's views to fields of an IncomingCallGui and sends clicks on six
 * image buttons to its onClick. The constructor looks up each id under a root view, by default the
 * window's decor view, and Utils throws when a required id is missing or has the wrong type.
 * Clickable views are also kept here so that unbind can detach their listeners. unbind nulls the
 * target's fields and listeners, and it may run only once per binding.
 */
package com.daldaro.smartaccess.fragments;

import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.daldaro.smartaccess.R;

public class IncomingCallGui_ViewBinding implements Unbinder {
  /**
   * The target whose fields are filled. It is set to null by unbind, which is how a second unbind
   * is detected.
   */
  private IncomingCallGui target;

  /**
   * Each clickable view is held separately from the target's fields, so its listener can still be
   * removed after the fields are nulled.
   */
  private View acceptView;
  private View rejectView;
  private View buzzinView;
  private View hangupView;
  private View openView;
  private View speakerView;

  public IncomingCallGui_ViewBinding(IncomingCallGui target) {
    // Every id is searched across the whole window, starting at the decor view.
    this(target, target.getWindow().getDecorView());
  }

  public IncomingCallGui_ViewBinding(final IncomingCallGui target, View source) {
    this.target = target;

    View view;
    target.profilePicture = Utils.findRequiredViewAsType(source, R.id.profilePicture, "field 'profilePicture'", CircularImageView.class);
    target.chronometer = Utils.findRequiredViewAsType(source, R.id.chronometer, "field 'chronometer'", Chronometer.class);
    target.username = Utils.findRequiredViewAsType(source, R.id.username, "field 'username'", TextView.class);
    target.callLayout = Utils.findRequiredViewAsType(source, R.id.call_in_progress_layout, "field 'callLayout'", ConstraintLayout.class);
    target.incomingCallLayout = Utils.findRequiredViewAsType(source, R.id.incloming_call_layout, "field 'incomingCallLayout'", ConstraintLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    // The accept button is both a field and a click source. It is found as a plain View first and
    // then cast, so the same instance gets the listener.
    view = Utils.findRequiredView(source, R.id.accept_image_btn, "field 'incomingCallAccept' and method 'onClick'");
    target.incomingCallAccept = Utils.castView(view, R.id.accept_image_btn, "field 'incomingCallAccept'", ImageView.class);
    acceptView = view;
    // The debouncing listener filters rapid repeat clicks and then passes the clicked view to
    // target.onClick. All six buttons share that one handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.finish_call_incoming, "field 'incomingCallReject' and method 'onClick'");
    target.incomingCallReject = Utils.castView(view, R.id.finish_call_incoming, "field 'incomingCallReject'", ImageView.class);
    rejectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.buzzin_button_image, "field 'incomingCallBuzzin' and method 'onClick'");
    target.incomingCallBuzzin = Utils.castView(view, R.id.buzzin_button_image, "field 'incomingCallBuzzin'", ImageView.class);
    buzzinView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.hangup_image, "field 'callHangup' and method 'onClick'");
    target.callHangup = Utils.castView(view, R.id.hangup_image, "field 'callHangup'", ImageView.class);
    hangupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.buzzin_incall_image, "field 'callOpen' and method 'onClick'");
    target.callOpen = Utils.castView(view, R.id.buzzin_incall_image, "field 'callOpen'", ImageView.class);
    openView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.speaker_on_of_image, "field 'callSpeaker' and method 'onClick'");
    target.callSpeaker = Utils.castView(view, R.id.speaker_on_of_image, "field 'callSpeaker'", ImageView.class);
    speakerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    IncomingCallGui target = this.target;
    // A second unbind throws here instead of dereferencing the already nulled views below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.profilePicture = null;
    target.chronometer = null;
    target.username = null;
    target.callLayout = null;
    target.incomingCallLayout = null;
    target.progressBar = null;
    target.incomingCallAccept = null;
    target.incomingCallReject = null;
    target.incomingCallBuzzin = null;
    target.callHangup = null;
    target.callOpen = null;
    target.callSpeaker = null;

    // Removing each listener drops the anonymous class's reference to target, so the views no
    // longer hold the screen alive.
    acceptView.setOnClickListener(null);
    acceptView = null;
    rejectView.setOnClickListener(null);
    rejectView = null;
    buzzinView.setOnClickListener(null);
    buzzinView = null;
    hangupView.setOnClickListener(null);
    hangupView = null;
    openView.setOnClickListener(null);
    openView = null;
    speakerView.setOnClickListener(null);
    speakerView = null;
  }
}
