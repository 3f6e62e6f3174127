/*
 * Wires the settings row to open SettingsFragment and the sign-out row to wipe stored data and
 * return to the sign-in root.
 */
package com.daldaro.smartaccess.fragments.more;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.SmartAccessApplication;
import com.daldaro.smartaccess.helper.FragmentHelper;
import com.daldaro.smartaccess.helper.Storage;

/**
 * The last tab: settings, and signing out, which forgets everything stored and goes back to the
 * sign-in screen.
 */
public class MoreFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.more_layout, container, false);

        view.findViewById(R.id.settings).setOnClickListener(v -> FragmentHelper.addFragment(getActivity(), new SettingsFragment(), null, true));
        view.findViewById(R.id.sign_out).setOnClickListener(v -> {
            // Storage.clear also removes the client id and secret, so storeClientSettings must run
            // after it or the next sign-in sends empty client values.
            Storage.clear();
            ((SmartAccessApplication) getActivity().getApplication()).storeClientSettings();
            FragmentHelper.goToRoot(getActivity());
        });

        return view;
    }
}
