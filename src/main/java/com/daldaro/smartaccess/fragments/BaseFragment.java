/*
 * Navigation helpers for fragments: each swaps the current screen for a new TabsFragment through
 * FragmentHelper, either at once or after a 3000 ms delay posted on a Handler.
 */
package com.daldaro.smartaccess.fragments;

import android.os.Handler;

import androidx.fragment.app.Fragment;

import com.daldaro.smartaccess.helper.FragmentHelper;

public class BaseFragment extends Fragment {
    protected void navigateToMain() {
        FragmentHelper.replaceFragment(getActivity(), new TabsFragment());
    }

    protected void navigateToMainDelayed() {
        delayFragmentReplacement(new TabsFragment());
    }

    protected void delayFragmentReplacement(Fragment fragment) {
        new Handler().postDelayed(() -> FragmentHelper.replaceFragment(getActivity(), fragment), 3000L);
    }
}
