/*
 * Wires MyKeysFragment to its layout through ButterKnife. The constructor assigns the list,
 * progress bar, empty-state view and swipe layout from the source view by id, and unbind() sets
 * the same four fields back to null.
 */
package com.daldaro.smartaccess.fragments.my_keys;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daldaro.smartaccess.R;

public class MyKeysFragment_ViewBinding implements Unbinder {
  private MyKeysFragment target;

  public MyKeysFragment_ViewBinding(MyKeysFragment target, View source) {
    this.target = target;

    // Each lookup is required: a missing id, or a view of the wrong type, makes binding fail at
    // once.
    target.expandableListView = Utils.findRequiredViewAsType(source, R.id.expandableListView, "field 'expandableListView'", RecyclerView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.noDataIndicator = Utils.findRequiredViewAsType(source, R.id.noDataIndicator, "field 'noDataIndicator'", LinearLayout.class);
    target.swipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipeRefresh, "field 'swipeRefresh'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    MyKeysFragment target = this.target;
    // Makes unbind one-shot; a second call throws because target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.expandableListView = null;
    target.progressBar = null;
    target.noDataIndicator = null;
    target.swipeRefresh = null;
  }
}
