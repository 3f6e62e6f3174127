/*
 * Shows one guest's name and email above a list of their key uses, rendered by KeysHistoryAdapter
 * from the History array, with a cancel button that returns to the previous screen.
 */
package com.daldaro.smartaccess.fragments.more;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.adapters.KeysHistoryAdapter;
import com.daldaro.smartaccess.fragments.more.Model.History;
import com.daldaro.smartaccess.helper.FragmentHelper;

/**
 * When and at which door a guest used a key.
 */
public class ExpiredKeysGuestHistoryFragment extends Fragment {

    private String userName;
    private String userEmail;
    private History[] history;

    /**
     * The way to supply the guest and history: they go into fields, not arguments, so a fragment
     * made with the plain constructor shows empty text and hands the adapter a null array.
     */
    public static ExpiredKeysGuestHistoryFragment newInstance(String userName, String userEmail, History[] history) {
        ExpiredKeysGuestHistoryFragment fragment = new ExpiredKeysGuestHistoryFragment();
        fragment.userName = userName;
        fragment.userEmail = userEmail;
        fragment.history = history;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.keys_history_layout, container, false);

        ((TextView) view.findViewById(R.id.userName)).setText(userName);
        ((TextView) view.findViewById(R.id.userEmail)).setText(userEmail);
        RecyclerView historyList = view.findViewById(R.id.historyList);
        historyList.setLayoutManager(new LinearLayoutManager(getActivity()));
        historyList.setAdapter(new KeysHistoryAdapter(history));
        // Popping the back stack returns to whichever screen added this one.
        view.findViewById(R.id.button_cancel).setOnClickListener(v -> FragmentHelper.popBackstack(getActivity()));

        return view;
    }
}
