/*
 * Binds GuestKeysFragment's annotated fields to views of its layout and wires the fab click to
 * onCreateKey, then clears all of it on unbind. The constructor is the binding step that
 * ButterKnife.bind runs, and it writes straight into the fragment's package-private fields. The
 * strings passed to Utils name the field or method for the error ButterKnife reports when a
 * required view is missing.
 */
package com.daldaro.smartaccess.fragments.guest_keys;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daldaro.smartaccess.R;

public class GuestKeysFragment_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind; a null value marks the bindings as already cleared.
     */
    private GuestKeysFragment target;

    private View fabView;

    public GuestKeysFragment_ViewBinding(final GuestKeysFragment target, View source) {
        this.target = target;

        View view;
        target.expandableListView = Utils.findRequiredViewAsType(source, R.id.expandableListView, "field 'expandableListView'", RecyclerView.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
        target.noDataIndicator = Utils.findRequiredViewAsType(source, R.id.noDataIndicator, "field 'noDataIndicator'", LinearLayout.class);
        target.swipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipeRefresh, "field 'swipeRefresh'", SwipeRefreshLayout.class);
        target.buildingName = Utils.findRequiredViewAsType(source, R.id.buildingName, "field 'buildingName'", TextView.class);
        view = Utils.findRequiredView(source, R.id.fab, "method 'onCreateKey'");
        fabView = view;
        // The debouncing listener ignores clicks that arrive in quick succession, so one tap opens
        // one form.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCreateKey();
            }
        });
    }

    @Override
    public void unbind() {
        GuestKeysFragment target = this.target;
        // A second unbind throws instead of acting on cleared state.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.expandableListView = null;
        target.progressBar = null;
        target.noDataIndicator = null;
        target.swipeRefresh = null;
        target.buildingName = null;

        // Removing the listener stops the fab view from holding a reference to the fragment.
        fabView.setOnClickListener(null);
        fabView = null;
    }
}
