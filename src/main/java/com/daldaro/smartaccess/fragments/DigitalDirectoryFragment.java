/*
 * Hosts the directory screen: a toolbar with the project name and a search box, and a pager with a
 * residential and a commercial tab, each a child fragment. Beacon ids arrive as the
 * door_identifiers argument or through BeaconDiscovered events. With three ids, loadDirectory
 * requests the directory, splits entries into residents and departments, parses the doors and
 * pushes all of them into both children. Search text goes out to every registered
 * OnFilterListener. A BeaconExited event empties both children and clears the loaded flag, so the
 * next discovery fetches again; events are received only between onStart and onStop.
 */
package com.daldaro.smartaccess.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.daldaro.smartaccess.AppConfigHolder;
import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.SmartAccessApplication;
import com.daldaro.smartaccess.events.BeaconDiscovered;
import com.daldaro.smartaccess.events.BeaconExited;
import com.daldaro.smartaccess.requests.DigitalDirectoryService;
import com.daldaro.smartaccess.requests.HttpRequestServiceQueue;
import com.daldaro.smartaccess.requests.WLJsonRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.Resident;
import model.app_config.Door;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DigitalDirectoryFragment extends Fragment {

    /**
     * Three beacon ids in the order uuid, major, minor; every load is skipped unless the array has
     * exactly three entries.
     */
    private String[] doorIdentifiers;
    private static final String TAG = "DigitalDirectoryFragment";
    /**
     * Filled through setFilterCallback; entries are only appended, never removed.
     */
    private List<OnFilterListener> filterListeners = new ArrayList<>();
    private ResidentsDirectoryFragment residentsFragment;
    private CommercialDirectoryFragment commercialFragment;

    /**
     * Filled in place by each load and handed to the children.
     */
    private List<Resident> residents = new ArrayList<>();
    private Map<String, List<Resident>> departments = new HashMap<>();
    private List<Door> doors = new ArrayList<>();

    private ProgressBar progressBar;

    /**
     * True only after both the directory and the door arrays parsed. It stops onBeaconDiscovered
     * from fetching again on every beacon sighting.
     */
    private boolean isLoaded = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.digital_directory_fragment, container, false);
        // Ids given as arguments let the directory load as soon as the view exists, without
        // waiting for a beacon event.
        Bundle bundle = getArguments();
        if (bundle != null) {
            doorIdentifiers = bundle.getStringArray("door_identifiers");
        }

        progressBar = rootView.findViewById(R.id.progressBar);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar_top);

        // Get the ViewPager and set its PagerAdapter so that it can display items
        ViewPager viewPager = rootView.findViewById(R.id.pager);
        // The pager must be set up before loadDirectory runs below, because the response handler
        // writes into the two child fragments created here.
        setupViewPager(viewPager);

        // Give the TabLayout the ViewPager
        TabLayout tabLayout = rootView.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        //change title of right header
        TextView title = toolbar.findViewById(R.id.buildingName);
        title.setText(AppConfigHolder.getInstance().getAppConfig().getProjectName());

        SearchView search = toolbar.findViewById(R.id.search_view);

        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke goes to each listener; returning false leaves the default
                // handling to the SearchView.
                for (OnFilterListener listener : filterListeners){
                    listener.filter(newText);
                }
                return false;
            }
        });

        if(doorIdentifiers!=null && doorIdentifiers.length==3){
            loadDirectory();
        }

        return rootView;
    }

    private void setupViewPager(ViewPager viewPager) {
        // Children are built once per view with the ids known now; later ids reach them through
        // setIds. The child fragment manager makes this fragment their parent, which
        // CommercialDirectoryFragment relies on when it registers for search text.
        residentsFragment = ResidentsDirectoryFragment.newInstance(doorIdentifiers);
        commercialFragment =CommercialDirectoryFragment.newInstance(doorIdentifiers);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(residentsFragment, "Residental");
        adapter.addFragment(commercialFragment, "Commercial");
        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps fragments and titles in two parallel lists, so index i in each belongs together. Pages
     * appear in the order added: residential first, commercial second.
     */
    static class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    public interface OnFilterListener{
        void filter(String text);
    }

    /**
     * Delivered on the main thread, so child views can be updated directly. A null id array still
     * overwrites doorIdentifiers and then stops. Otherwise the ids go to both children, and the
     * directory is fetched only if no load has finished yet.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBeaconDiscovered(BeaconDiscovered ev) {
        doorIdentifiers = ev.getDoorIds();
        if(doorIdentifiers==null)
            return;

        residentsFragment.setIds(doorIdentifiers);
        commercialFragment.setIds(doorIdentifiers);

        if(!isLoaded) {
            loadDirectory();
        }

    }

    /**
     * Clears both children's data and ids and resets isLoaded, so the next BeaconDiscovered
     * triggers a fresh fetch. setDepartments on the commercial child needs that child's view to
     * exist.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBeaconExited(BeaconExited ev) {
        doorIdentifiers = null;
        residentsFragment.setResidents(Collections.EMPTY_LIST);
        residentsFragment.setDoors(Collections.EMPTY_LIST);
        residentsFragment.setIds(null);
        commercialFragment.setDepartments(Collections.EMPTY_MAP);
        commercialFragment.setDoors(Collections.EMPTY_LIST);
        commercialFragment.setIds(null);
        isLoaded = false;
    }

    /**
     * Builds a JSON body with uuid, major and minor, shows the progress bar and queues the
     * request; both callbacks hide the bar again.
     */
    private void loadDirectory(){
        if(doorIdentifiers!=null && doorIdentifiers.length==3) {
            JSONObject params = new JSONObject();
            try {
                params.put("uuid", doorIdentifiers[0]);
                params.put("major", doorIdentifiers[1]);
                params.put("minor", doorIdentifiers[2]);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            progressBar.setVisibility(View.VISIBLE);

            WLJsonRequest jsonObjReq = DigitalDirectoryService.getDirectory(SmartAccessApplication.getAppContext(), params,
                    response -> {
                        progressBar.setVisibility(View.GONE);

                        try {
                            Resident resident;
                            // Cleared first so a reload replaces residents, departments and doors
                            // rather than appending.
                            residents.clear();
                            departments.clear();
                            JSONArray dataArray = response.getJSONArray("directory");
                            for (int i = 0; i < dataArray.length(); i++) {
                                resident = new Resident();
                                resident.setFirstName(dataArray.getJSONObject(i).getString("first_name"));
                                resident.setLastName(dataArray.getJSONObject(i).getString("last_name"));
                                resident.setUnit(dataArray.getJSONObject(i).getString("unit"));
                                resident.setExtension(dataArray.getJSONObject(i).getString("extension"));
                                resident.setEmail(dataArray.getJSONObject(i).getString("email"));

                                // Entries with an empty department are plain residents; the rest
                                // are grouped by department name. For example, entries with
                                // departments empty, Sales, Sales give one resident and a Sales
                                // list of two.
                                String department = dataArray.getJSONObject(i).getString("department");
                                if(department.isEmpty()){
                                    residents.add(resident);
                                    continue;
                                }

                                // The first entry of a department creates its list, so the get
                                // below never returns null.
                                if(!departments.containsKey(department))
                                    departments.put(department, new ArrayList<>());
                                departments.get(department).add(resident);
                            }

                            // Residents and departments are handed over before the doors are
                            // parsed, so a parse error in doors comes after that handover and
                            // leaves isLoaded false.
                            residentsFragment.setResidents(residents);
                            commercialFragment.setDepartments(departments);

                            Door door;
                            doors.clear();
                            dataArray = response.getJSONArray("doors");
                            for (int i = 0; i < dataArray.length(); i++) {
                                door = new Door();
                                door.setName(dataArray.getJSONObject(i).getString("name"));
                                door.setUuid(dataArray.getJSONObject(i).getString("uuid"));
                                door.setMajor(dataArray.getJSONObject(i).getString("major"));
                                door.setMinor(dataArray.getJSONObject(i).getString("minor"));
                                door.setExten(dataArray.getJSONObject(i).getString("exten"));

                                doors.add(door);
                            }

                            residentsFragment.setDoors(doors);
                            commercialFragment.setDoors(doors);
                            isLoaded=true;

                        } catch (JSONException e) {
                            Toast.makeText(getActivity(), "Exception in parsing JSON result", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }, error -> {
                        progressBar.setVisibility(View.GONE);
                        Log.d(TAG, "onErrorResponse: Error: " + error.getMessage());
                        // A screen left before the answer came shows nothing.
                        if (getActivity() == null) {
                            return;
                        }

                        JSONObject errorObj;
                        try {
                            // The error message is expected to hold JSON with an error_code. A
                            // null message becomes the text null, which fails to parse and lands
                            // in the catch below.
                            errorObj = new JSONObject(String.valueOf(error.getMessage()));
                            String errorCode = errorObj.getString("error_code");
                            // If the application already holds its error-code table, the code is
                            // looked up there for the toast. Otherwise serErrorCodes is called and
                            // a generic message is shown.
                            if (((SmartAccessApplication) getActivity().getApplication()).errorCodesGiven) {
                                Toast.makeText(
                                        getContext(),
                                        ((SmartAccessApplication) getActivity().getApplication())
                                                .getErrorCodes().getString(errorCode),
                                        Toast.LENGTH_LONG)
                                        .show();
                            } else {
                                ((SmartAccessApplication) getActivity()
                                        .getApplication()).serErrorCodes();
                                Toast.makeText(getContext(), "Error. Please try again.",
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });

            HttpRequestServiceQueue.getInstance().addRequestInQueue(jsonObjReq);
        }

    }

    /**
     * Only stores the ids. A load follows only from onCreateView or a BeaconDiscovered event, so
     * this must be called before the view is created to take effect.
     */
    public void setEntranceDoor(String[] doorIdentifiers){
        this.doorIdentifiers = doorIdentifiers;
    }

    /**
     * Each call appends, so a listener registered twice gets every query twice.
     */
    public void setFilterCallback(OnFilterListener callback){
        this.filterListeners.add(callback);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop limits event delivery to the started
        // lifetime, after onCreateView has built the child fragments.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
