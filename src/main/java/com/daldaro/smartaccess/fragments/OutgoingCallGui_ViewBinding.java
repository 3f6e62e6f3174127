/*
 * Binds the outgoing-call screen's picture, name and two buttons to fields of an OutgoingCallGui,
 * and routes clicks on hangup and speaker to its onClick. Lookups start at the window's decor view
 * unless another root is given, and Utils throws when a required id is missing or has the wrong
 * type. unbind clears the fields and both listeners, and it may run only once.
 */
package com.daldaro.smartaccess.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.daldaro.smartaccess.R;

public class OutgoingCallGui_ViewBinding implements Unbinder {
  private OutgoingCallGui target;

  private View hangupView;
  private View speakerView;

  public OutgoingCallGui_ViewBinding(OutgoingCallGui target) {
    this(target, target.getWindow().getDecorView());
  }

  public OutgoingCallGui_ViewBinding(final OutgoingCallGui target, View source) {
    this.target = target;

    View view;
    target.profilePicture = Utils.findRequiredViewAsType(source, R.id.profilePicture, "field 'profilePicture'", CircularImageView.class);
    // Each button is found as a plain View, cast into its field, and kept here so that unbind can
    // later remove its listener.
    view = Utils.findRequiredView(source, R.id.finish_call_outgoing, "field 'outgoingCallHangup' and method 'onClick'");
    target.outgoingCallHangup = Utils.castView(view, R.id.finish_call_outgoing, "field 'outgoingCallHangup'", ImageView.class);
    hangupView = view;
    // The debounced listener passes the clicked view to target.onClick, which tells hangup from
    // speaker by id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.speaker_outgoing, "field 'outgoingCallSpeaker' and method 'onClick'");
    target.outgoingCallSpeaker = Utils.castView(view, R.id.speaker_outgoing, "field 'outgoingCallSpeaker'", ImageView.class);
    speakerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.username = Utils.findRequiredViewAsType(source, R.id.username, "field 'username'", TextView.class);
  }

  @Override
  public void unbind() {
    OutgoingCallGui target = this.target;
    // A second unbind throws instead of touching views that were already nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.profilePicture = null;
    target.outgoingCallHangup = null;
    target.outgoingCallSpeaker = null;
    target.username = null;

    // Clearing the listeners drops their captured reference to the target.
    hangupView.setOnClickListener(null);
    hangupView = null;
    speakerView.setOnClickListener(null);
    speakerView = null;
  }
}
