/*
 * Forwards fragment navigation calls to the hosting activity when it implements FragmentHandler.
 * For any other activity, each call is a silent no-op.
 */
package com.daldaro.smartaccess.helper;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.daldaro.smartaccess.FragmentHandler;

public abstract class FragmentHelper {

    /**
     * Passes null as the second argument, so replacements carry no arguments bundle.
     */
    public static void replaceFragment(Activity activity, Fragment fragment) {
        if (activity instanceof FragmentHandler) {
            ((FragmentHandler) activity).replaceFragment(fragment, null);
        }
    }

    public static void addFragment(Activity activity, Fragment fragment, Bundle arguments, boolean isVisibleOnRoot) {
        if (activity instanceof FragmentHandler) {
            ((FragmentHandler) activity).addFragment(fragment, arguments, isVisibleOnRoot);
        }
    }

    public static void popBackstack(Activity activity) {
        if (activity instanceof FragmentHandler) {
            ((FragmentHandler) activity).popBackstack();
        }
    }

    /**
     * Returns -1 for a non-handler activity, which sets it apart from an empty stack reporting 0.
     */
    public static int getStackSize(Activity activity) {
        if (activity instanceof FragmentHandler) {
            return ((FragmentHandler) activity).getStackSize();
        } else {
            return -1;
        }
    }

    public static void goToRoot(Activity activity) {
        if (activity instanceof FragmentHandler) {
            ((FragmentHandler) activity).goToRoot();
        }
    }
}
