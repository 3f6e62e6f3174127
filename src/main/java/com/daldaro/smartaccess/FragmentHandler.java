package com.daldaro.smartaccess;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Navigation the hosting activity offers to its fragments, through FragmentHelper.
 */
public interface FragmentHandler {

    void replaceFragment(Fragment fragment, Bundle arguments);

    void addFragment(Fragment fragment, Bundle arguments, boolean isVisibleOnRoot);

    void popBackstack();

    int getStackSize();

    void goToRoot();
}
