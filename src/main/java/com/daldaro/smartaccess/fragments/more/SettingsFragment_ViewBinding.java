/*
 * Wires SettingsFragment to its layout through ButterKnife. The constructor looks up the
 * displayNameInDigitalDir switch and the cancel button in the source view, and routes clicks on
 * the button to target.onClick(). unbind() then clears those references and the click listener.
 */
package com.daldaro.smartaccess.fragments.more;

import android.view.View;
import android.widget.Switch;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daldaro.smartaccess.R;

public class SettingsFragment_ViewBinding implements Unbinder {
  private SettingsFragment target;

  private View buttonCancelView;

  public SettingsFragment_ViewBinding(SettingsFragment target, View source) {
    this.target = target;

    target.displayNameInDigitalDir = Utils.findRequiredViewAsType(source, R.id.displayNameInDigitalDir, "field 'displayNameInDigitalDir'", Switch.class);
    View view;
    view = Utils.findRequiredView(source, R.id.button_cancel, "method 'onClick'");
    buttonCancelView = view;
    // ButterKnife's debouncing listener drops a second click that comes in the same frame, so a
    // fast double tap calls onClick() only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick();
      }
    });
  }

  @Override
  public void unbind() {
    SettingsFragment target = this.target;
    // unbind() is one-shot: the first call nulls target, so any later call throws here instead of
    // clearing views twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.displayNameInDigitalDir = null;

    buttonCancelView.setOnClickListener(null);
    buttonCancelView = null;
  }
}
