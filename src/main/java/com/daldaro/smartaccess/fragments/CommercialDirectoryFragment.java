/*
 * Shows directory entries grouped by department as the commercial tab and places intercom calls to
 * them. Its parent, DigitalDirectoryFragment, passes in beacon ids through newInstance or setIds,
 * the door list through setDoors and the grouped residents through setDepartments, and forwards
 * search text to filter. When a resident is tapped, onResidentClick matches the stored beacon ids
 * against the door list. On a match, makeCall broadcasts an outgoing-call intent limited to the
 * app's own package.
 */
package com.daldaro.smartaccess.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldaro.smartaccess.MainActivity;
import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.adapters.DepartmentsAdapter;
import com.daldaro.smartaccess.adapters.ResidentsAdapter;
import com.daldaro.smartaccess.helper.Storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.Resident;
import model.app_config.Door;

public class CommercialDirectoryFragment  extends Fragment implements DigitalDirectoryFragment.OnFilterListener, ResidentsAdapter.OnCallResidentsListener {
    private DepartmentsAdapter listAdapter;
    private static final String TAG = "CommercialDirectoryFragment";

    /**
     * Initial empty map given to the adapter when the view is created; later data goes straight to
     * the adapter through setDepartments, not into this field.
     */
    private Map<String, List<Resident>> departments = new HashMap<>();
    private List<Door> doors = new ArrayList<>();
    /**
     * Beacon uuid, major and minor of the nearby entrance; uuid stays null until a three-element
     * id array has been given.
     */
    private String uuid;
    private String major;
    private String minor;

    private LinearLayout noDataIndicator;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.departments_layout, container, false);
        RecyclerView mRecyclerView = v.findViewById(R.id.departments_recycler_view);
        noDataIndicator = v.findViewById(R.id.noDataIndicator);

        listAdapter = new DepartmentsAdapter(getActivity(), departments);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(listAdapter);

        // The adapter reports taps back to onResidentClick. The next line needs this fragment to
        // be a child of a DigitalDirectoryFragment so that search text reaches filter.
        listAdapter.setOnCallResidentListener(this);

        ((DigitalDirectoryFragment) getParentFragment()).setFilterCallback(this);

        return v;
    }

    public void setDoors(List<Door> doors){
        this.doors = doors;
    }



    /**
     * Only an array of exactly three strings is taken, in the order uuid, major, minor; null or
     * any other length leaves the ids unset.
     */
    public static CommercialDirectoryFragment newInstance(String[] strings) {
        CommercialDirectoryFragment fragment = new CommercialDirectoryFragment();

        if(strings!=null && strings.length==3){
            fragment.uuid = strings[0];
            fragment.major = strings[1];
            fragment.minor = strings[2];
        }

        return fragment;
    }

    public void setIds(@Nullable String[] idsArray){

        if(idsArray!=null && idsArray.length==3){

            this.uuid = idsArray[0];
            this.major = idsArray[1];
            this.minor = idsArray[2];
        }

    }

    /**
     * Uses listAdapter and noDataIndicator, so it must be called after onCreateView. A non-empty
     * map hides the no-data view; an empty one leaves its visibility as it is.
     */
    public void setDepartments(@NonNull Map<String, List<Resident>> departments){
        if(!departments.isEmpty()){
            noDataIndicator.setVisibility(View.GONE);
        }

        listAdapter.setData(departments);
        listAdapter.notifyDataSetChanged();

    }

    @Override
    public void onResidentClick(Resident resident) {
        // Beacon ids are normalised to the Door format: uuid without dashes and uppercased. With no
        // ids set, no door is near and the call is refused.
        if (uuid == null) {
            Toast.makeText(getActivity(), "Unauthorized access!",Toast.LENGTH_SHORT).show();
            return;
        }
        String assocDoorUUID = uuid.replace("-", "").toUpperCase();

        // major and minor are decimal strings turned into four-digit lowercase hex: for example, 1
        // gives 0001 and 300 gives 012c. The door list is compared in this form.
        String assocDoorMajor = String.format("%04x",Integer.parseInt(major));
        String assocDoorMinor = String.format("%04x",Integer.parseInt(minor));

        // Names are lowercased before comparing, so tapping the signed-in user's own entry (stored
        // as first_name and last_name) is refused in any letter case.
        String currConnectedName = Storage.getString("first_name","").toLowerCase();
        String currConnectedLastName = Storage.getString("last_name","").toLowerCase();

        String selectedName = resident.getFirstName().toLowerCase();
        String selectedLastName = resident.getLastName().toLowerCase();

        if(currConnectedName.equals(selectedName) && currConnectedLastName.equals(selectedLastName)){
            Toast.makeText(getActivity(), "You cannot call yourself!",Toast.LENGTH_SHORT).show();
            return;
        }


        boolean authCall = false;
        // The first door whose uuid, major and minor all equal the beacon's is used. With an empty
        // door list nothing matches, and the call is refused below.
        for (Door door : doors){
            if(door.getUuid().equals(assocDoorUUID) && door.getMajor().equals(assocDoorMajor) && door.getMinor().equals(assocDoorMinor)){
                // The dialled id is the resident's extension followed by the door's exten, joined
                // as strings; for example, 12 and 3 give 123.
                makeCall(resident.getExtension()+door.getExten(),resident.getFirstName()+" "+resident.getLastName(),resident.getEmail());
                authCall = true;
                break;
            }

        }

        if(!authCall){
            Toast.makeText(getActivity(), "Unauthorized access!",Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Sends only when the hosting MainActivity reports its service connected. The intent is
     * limited to this app's package, so only its own receivers get the extension, display name and
     * email.
     */
    private void makeCall(String callId, String tenantName, String tenantEmail) {
        Log.d(TAG, "makeCall: ----> "+callId);
        if (((MainActivity)getActivity()).isServiceConnected()) {
            try {
                Intent intent = new Intent("com.daldaro.smartaccess.OUTGOING_CALL");
                intent.setPackage(getActivity().getPackageName());
                intent.putExtra("extension", callId);
                intent.putExtra("username", tenantName);
                intent.putExtra("email", tenantEmail);
                getActivity().sendBroadcast(intent);
                Log.i(TAG, "Calling...");
            } catch (Exception e) {
                Log.e(TAG, "Can't get back the call", e);
            }
        } else {
            com.daldaro.smartaccess.helper.Log.e(TAG, "Service not connected.");
        }
    }

    @Override
    public void filter(String text) {
        // Search text that arrives before onCreateView finds no adapter and is dropped.
        if(listAdapter!=null)
            listAdapter.filter(text);
    }
}
