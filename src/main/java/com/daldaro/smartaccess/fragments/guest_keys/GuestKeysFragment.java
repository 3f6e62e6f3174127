/*
 * Shows the list of active guest keys and leads to creating, editing or deleting them or to
 * viewing their use history. loadActive requests the active tokens, turns each into a
 * GuestKeyModel with its History entries, and refills the list the adapter draws from. The
 * adapter's callbacks send delete to deleteToken, which reloads on success. They send edit to
 * editToken, which opens CreateOrEditGuestKeyFragment with the key's values as arguments. Views
 * are bound by ButterKnife in onViewCreated, and the fragment listens on EventBus between onStart
 * and onStop so that a MessageEvent from the form triggers a reload.
 */
package com.daldaro.smartaccess.fragments.guest_keys;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daldaro.smartaccess.AppConfigHolder;
import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.SmartAccessApplication;
import com.daldaro.smartaccess.adapters.GuestKeysRecyclerAdapter;
import com.daldaro.smartaccess.events.MessageEvent;
import com.daldaro.smartaccess.fragments.more.ExpiredKeysGuestHistoryFragment;
import com.daldaro.smartaccess.fragments.more.Model.GuestKeyModel;
import com.daldaro.smartaccess.fragments.more.Model.History;
import com.daldaro.smartaccess.helper.FragmentHelper;
import com.daldaro.smartaccess.requests.HttpRequestServiceQueue;
import com.daldaro.smartaccess.requests.VouchersRequestService;
import com.daldaro.smartaccess.requests.WLJsonRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import model.app_config.AppConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuestKeysFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Bundle keys shared with CreateOrEditGuestKeyFragment, which reads the same constants to fill
     * its form in edit mode.
     */
    public static final String GUEST_NAME_KEY = "guest_name_key";
    public static final String GUEST_EMAIL_KEY = "guest_email_key";
    public static final String VALID_FROM_DATE_KEY = "date_from";
    public static final String VALID_TO_DATE_KEY = "date_to";
    public static final String TOKEN_ID = "token_id";
    private static final String TAG = "GuestKeysFragment";
    /**
     * The adapter is given this same list, so it is refilled in place (cleared and re-added) and
     * never replaced.
     */
    private List<GuestKeyModel> guestKeyModelList = new ArrayList<>();
    private GuestKeysRecyclerAdapter recyclerAdapter;

    /**
     * These fields are assigned by GuestKeysFragment_ViewBinding and therefore must not be
     * private.
     */
    @BindView(R.id.expandableListView)
    RecyclerView expandableListView;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.noDataIndicator)
    LinearLayout noDataIndicator;
    @BindView(R.id.swipeRefresh)
    SwipeRefreshLayout swipeRefresh;
    @BindView(R.id.buildingName)
    TextView buildingName;

    @OnClick(R.id.fab)
    void onCreateKey() {
        Fragment fragment = new CreateOrEditGuestKeyFragment();
        // Opened without arguments, so the form starts in create mode.
        FragmentHelper.addFragment(getActivity(), fragment, null, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guest_keys, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before any bound field below is used.
        ButterKnife.bind(this, view);
        swipeRefresh.setOnRefreshListener(this);
        expandableListView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        expandableListView.setLayoutManager(layoutManager);
        recyclerAdapter = new GuestKeysRecyclerAdapter(guestKeyModelList);
        recyclerAdapter.setOnViewHistory(history -> {
           // The history button opens the use list of one key, built from its guest name, email
           // and History entries.
           ExpiredKeysGuestHistoryFragment fragment = ExpiredKeysGuestHistoryFragment.newInstance(history.getUserName(), history.getUserEmail(), history.getHistory());
            FragmentHelper.addFragment(getActivity(), fragment, null, true);
        });

        recyclerAdapter.setOnOptionsMenuAction(new GuestKeysRecyclerAdapter.OnOptionsMenuAction() {
            @Override
            public void onDelete(GuestKeyModel item) {
                deleteToken(item.getTokenId());
            }

            @Override
            public void onEdit(GuestKeyModel item) {
                editToken(item);
            }
        });

        expandableListView.setAdapter(recyclerAdapter);
        final AppConfig appConfig = AppConfigHolder.getInstance().getAppConfig();
        buildingName.setText(appConfig.getProjectName());
        loadActive();
    }

    @Override
    public void onRefresh() {
        // The refresh indicator is stopped right after the request is queued, so the Updated toast
        // in loadActive shows only if the indicator is still spinning when the answer arrives.
        loadActive();
        swipeRefresh.setRefreshing(false);
    }

    private void loadActive(){
        JSONObject data = new JSONObject();
        try {
            // The request body carries type active.
            data.put("type", "active");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WLJsonRequest guestActiveKeysRequest = VouchersRequestService.getTimestampedAccessTokens(SmartAccessApplication.getAppContext(), data,
        response -> {
            if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
                Toast.makeText(getContext(), "Updated", Toast.LENGTH_LONG).show();
            }
            try {
                JSONArray guestKeysArray = response.getJSONArray("tokens");

                List<GuestKeyModel> list = new ArrayList<>();
                for (int i = 0; i < guestKeysArray.length(); i++) {
                    // Each token's history entries become History objects of date_used and
                    // door_name. A missing field throws JSONException before the list is cleared,
                    // so the shown list stays as it was.
                    JSONArray historyArray = guestKeysArray.getJSONObject(i).getJSONArray("history");
                    History[] histories = new History[historyArray.length()];
                    for (int j = 0; j < historyArray.length(); j++) {
                        histories[j] = new History(historyArray.getJSONObject(j).getString("date_used") ,
                                historyArray.getJSONObject(j).getString("door_name"));
                    }
                    // The constructor takes valid_until before valid_from.
                    GuestKeyModel keyModel = new GuestKeyModel(
                            guestKeysArray.getJSONObject(i).getString("guest_name"),
                            guestKeysArray.getJSONObject(i).getString("guest_email"),
                            guestKeysArray.getJSONObject(i).getString("valid_until"),
                            guestKeysArray.getJSONObject(i).getString("valid_from"),
                            histories,
                            guestKeysArray.getJSONObject(i).getString("token_id")
                    );

                    list.add(keyModel);
                }

                // The empty-state view shows when the server returns no tokens.
                if (list.isEmpty()) {
                    noDataIndicator.setVisibility(View.VISIBLE);
                } else {
                    noDataIndicator.setVisibility(View.GONE);
                }

                guestKeyModelList.clear();
                guestKeyModelList.addAll(list);
                // Reversing before sorting matters because Collections.sort is stable: keys that
                // compare equal end up in the reverse of the server's order.
                Collections.reverse(guestKeyModelList);
                Collections.sort(guestKeyModelList);
                recyclerAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        },
        error -> {
            Log.d(TAG, "loadActive: volley error: " + error.getMessage());
            // A screen left before the answer came shows nothing.
            if (getActivity() == null) {
                return;
            }
            try {
                noDataIndicator.setVisibility(View.VISIBLE);
                // Same handling as in CreateOrEditGuestKeyFragment: error_code is read from the
                // error message and mapped through the app's error table when present, otherwise
                // serErrorCodes is called. The empty-state view is shown first in any case.
                JSONObject responseObject = new JSONObject(String.valueOf(error.getMessage()));
                String errorCode = responseObject.getString("error_code");
                if(((SmartAccessApplication)getActivity().getApplication()).errorCodesGiven){
                    Toast.makeText(getContext(), ((SmartAccessApplication)getActivity().getApplication()).getErrorCodes().getString(errorCode), Toast.LENGTH_LONG).show();
                }else{

                        ((SmartAccessApplication)getActivity().getApplication()).serErrorCodes();
                        Toast.makeText(getContext(), "Error. Please try again.", Toast.LENGTH_LONG).show();

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        HttpRequestServiceQueue.getInstance().addRequestInQueue(guestActiveKeysRequest);
    }

    private void deleteToken(String token) {
        // The progress bar is hidden on both outcomes, before the activity check.
        progressBar.setVisibility(View.VISIBLE);
        JSONObject postData = new JSONObject();
        try {
            postData.put("tokenId", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WLJsonRequest deleteTokenRequest = VouchersRequestService.deleteTimestampedAccessToken(getActivity(), postData, response -> {
            progressBar.setVisibility(View.GONE);
            if (getActivity() == null) {
                return;
            }
            Toast.makeText(getActivity(), getString(R.string.token_success_delete), Toast.LENGTH_SHORT).show();
            // Reloading drops the deleted key from the list.
            loadActive();
        }, error -> {
            progressBar.setVisibility(View.GONE);
            if (getActivity() == null) {
                return;
            }
            Toast.makeText(getActivity(), getString(R.string.error_with_deleting_token), Toast.LENGTH_SHORT).show();
        });
        HttpRequestServiceQueue.getInstance().addRequestInQueue(deleteTokenRequest);
    }

    private void editToken(GuestKeyModel model) {
        Bundle arguments = new Bundle();
        // Dates are passed as received from the server. The form splits each on a space into date
        // and time, so valid_from and valid_until must arrive in MM/dd/yyyy HH:mm:ss form.
        arguments.putString(TOKEN_ID, model.getTokenId());
        arguments.putString(VALID_FROM_DATE_KEY, model.getDateFrom());
        arguments.putString(VALID_TO_DATE_KEY, model.getDateTo());
        arguments.putString(GUEST_NAME_KEY, model.getUserName());
        arguments.putString(GUEST_EMAIL_KEY, model.getUserEmail());
        FragmentHelper.addFragment(getActivity(), new CreateOrEditGuestKeyFragment(), arguments, true);
    }

    /**
     * Delivered on the main thread; any MessageEvent, whatever it holds, reloads the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event){
        loadActive();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so events posted while this fragment is stopped are
        // not received.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
