/*
 * Lists residents in a RecyclerView and filters them by search text forwarded from the parent
 * DigitalDirectoryFragment. Tapping a resident places a call only when the fragment's uuid, major
 * and minor match a configured door. The ids arrive as a three-element array through newInstance
 * or setIds, doors through setDoors, and residents through setResidents once the view exists. A
 * call goes out as an OUTGOING_CALL broadcast limited to this app's package, carrying the
 * extension, the display name and the email.
 */
package com.daldaro.smartaccess.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldaro.smartaccess.MainActivity;
import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.adapters.ResidentsAdapter;
import com.daldaro.smartaccess.helper.Log;
import com.daldaro.smartaccess.helper.Storage;

import java.util.ArrayList;
import java.util.List;

import model.Resident;
import model.app_config.Door;

public class ResidentsDirectoryFragment extends Fragment implements ResidentsAdapter.OnCallResidentsListener,
        DigitalDirectoryFragment.OnFilterListener {
    private static final String TAG = "ResidentsDirectoryFragment";
    /**
     * The adapter receives this same list instance, so setResidents changes it in place rather
     * than replacing it.
     */
    private List<Resident> residents = new ArrayList<>();
    private String uuid;
    private String major;
    private String minor;
    private ResidentsAdapter listAdapter;
    private LinearLayout noDataIndicator;
    private List<Door> doors = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.residents_directory_layout, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.residents_recycler_view);
        noDataIndicator = view.findViewById(R.id.noDataIndicator);
        listAdapter = new ResidentsAdapter(getActivity(), residents);
        listAdapter.setOnCallResidentListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(listAdapter);
        // The cast requires this fragment to be nested in a DigitalDirectoryFragment. Registering
        // as the filter callback lets the parent forward search text here.
        DigitalDirectoryFragment parent = (DigitalDirectoryFragment) getParentFragment();
        parent.setFilterCallback(this);
        return view;
    }

    public static ResidentsDirectoryFragment newInstance(String[] ids) {
        ResidentsDirectoryFragment fragment = new ResidentsDirectoryFragment();
        // Only an array of exactly three elements sets the ids, in the order uuid, major, minor.
        // Null or any other length leaves them unset.
        if (ids != null && ids.length == 3) {
            fragment.uuid = ids[0];
            fragment.major = ids[1];
            fragment.minor = ids[2];
        }
        return fragment;
    }

    public void setIds(String[] ids) {
        if (ids != null && ids.length == 3) {
            this.uuid = ids[0];
            this.major = ids[1];
            this.minor = ids[2];
        }
    }

    /**
     * Must be called after onCreateView, where noDataIndicator and listAdapter are created. The
     * indicator is only ever hidden here, so a later empty list leaves it hidden.
     */
    public void setResidents(List<Resident> residentList) {
        if (!residentList.isEmpty()) {
            noDataIndicator.setVisibility(View.GONE);
        }
        residents.clear();
        residents.addAll(residentList);
        // The new list is also passed to setCopyResidents before the redraw.
        listAdapter.setCopyResidents(residentList);
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void filter(String text) {
        // listAdapter is null until onCreateView runs, so filter text that arrives earlier is
        // dropped.
        if (listAdapter != null) {
            listAdapter.filter(text);
        }
    }

    public void setDoors(List<Door> doorList) {
        // Keeps the caller's list itself, not a copy.
        this.doors = doorList;
    }

    @Override
    public void onResidentClick(Resident resident) {
        boolean accessGranted = false;
        // Door ids are compared in this normalized form. For example, uuid "ab-cd" becomes "ABCD",
        // major "1" becomes "0001", and minor "300" becomes "012c". Major and minor must be
        // decimal strings, or parseInt throws. With no ids set, no door is near and the call is
        // refused.
        if (uuid == null) {
            Toast.makeText(getActivity(), "Unauthorized access!", Toast.LENGTH_SHORT).show();
            return;
        }
        String uuidFormatted = uuid.replace("-", "").toUpperCase();
        int formatted_major = Integer.parseInt(major);
        String hexVal_major = String.format("%04x", formatted_major);
        int formatted_minor = Integer.parseInt(minor);
        String hexVal_minor = String.format("%04x", formatted_minor);

        // Stored names default to empty. The self-call check compares first and last names without
        // regard to case.
        String currentFirstName = Storage.getString("first_name", "").toLowerCase();
        String currentLastName = Storage.getString("last_name", "").toLowerCase();

        if (currentFirstName.equals(resident.getFirstName().toLowerCase())
                && currentLastName.equals(resident.getLastName().toLowerCase())) {
            Toast.makeText(getActivity(), "You cannot call yourself!", Toast.LENGTH_SHORT).show();
            return;
        }

        // The first door matching all three ids is used. The dialed number is the resident's
        // extension followed by the door's exten, so "101" and "2" give "1012".
        for (Door d : doors) {
            if (d.getUuid().equals(uuidFormatted)
                    && d.getMajor().equals(hexVal_major)
                    && d.getMinor().equals(hexVal_minor)) {
                accessGranted = true;
                makeCall(resident.getExtension() + d.getExten(),
                        resident.getFirstName() + " " + resident.getLastName(),
                        resident.getEmail());
                break;
            }
        }

        // A failed id match shows the same message as having no ids at all.
        if (!accessGranted) {
            Toast.makeText(getActivity(), "Unauthorized access!", Toast.LENGTH_SHORT).show();
        }
    }

    private void makeCall(String extension, String username, String email) {
        // The cast assumes the host is MainActivity. Without a connected service, the call is only
        // logged.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity.isServiceConnected()) {
            try {
                // Request the outgoing call by broadcast
                Intent intent = new Intent("com.daldaro.smartaccess.OUTGOING_CALL");
                // Setting the package limits delivery to receivers inside this app.
                intent.setPackage(getActivity().getPackageName());
                intent.putExtra("extension", extension);
                intent.putExtra("username", username);
                intent.putExtra("email", email);
                getActivity().sendBroadcast(intent);
                Log.i(TAG, "Calling...");
            } catch (Exception exp) {
                Log.e(TAG, "Can't get back the call", exp);
            }
        } else {
            Log.e(TAG, "Service not connected.");
        }
    }

}
