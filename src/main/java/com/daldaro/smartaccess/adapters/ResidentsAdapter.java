/*
 * Lists residents with name, unit, a call button and a profile picture fetched over the network
 * per row. The shown list is filtered from a separate full copy: filter rebuilds it from the copy,
 * keeping names that contain the query in any case, sorts it by full name and redraws. Binding
 * then highlights the first match of the stored search term in each name on SDK 23 and above. Call
 * taps go to a listener set from outside.
 */
package com.daldaro.smartaccess.adapters;

import android.content.Context;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.SmartAccessApplication;
import com.daldaro.smartaccess.helper.ImageHelper;
import com.daldaro.smartaccess.requests.DigitalDirectoryService;
import com.daldaro.smartaccess.requests.HttpRequestServiceQueue;
import com.daldaro.smartaccess.requests.WLJsonRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import model.Resident;

import org.json.JSONException;
import org.json.JSONObject;

public class ResidentsAdapter extends RecyclerView.Adapter<ResidentsAdapter.ResidentsViewHolder> implements View.OnClickListener {

    private static final String TAG = "ResidentsAdapter";
    private List<Resident> residents;
    /**
     * Full list that filter draws from; it starts empty, so setCopyResidents must be called before
     * filter or every query, even an empty one, shows no residents.
     */
    private List<Resident> residentsCopy;
    private OnCallResidentsListener onCallResident;
    private TextAppearanceSpan highlightTextSpan;// the highlighting text to used to mark the found text
    private String searchTerm;// holds the keyword that needs to be highlighted

    /**
     * The shown list is kept as passed, with no copy, so filter clears and refills the caller's
     * own list.
     */
    public ResidentsAdapter(Context context, List<Resident> residents) {
        this.residents = residents;
        this.residentsCopy = new ArrayList<>();
        // Below SDK 23 the span stays null, and binding never uses it on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            highlightTextSpan = new TextAppearanceSpan(context, R.style.searchTextHighlight);
        }
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the argument do not
     * affect filtering.
     */
    public void setCopyResidents(List<Resident> residentsCopy) {
        this.residentsCopy.clear();
        this.residentsCopy.addAll(residentsCopy);
    }

    @Override
    public ResidentsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.resident_item, parent, false);
        return new ResidentsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ResidentsViewHolder holder, int position) {
        Resident r = residents.get(position);
        // Every bind queues a new picture request and shows the placeholder until it answers. The
        // response writes into the image view captured here, if it still shows this resident.
        holder.profilePicture.setImageResource(R.drawable.smart_access_logo);
        holder.profilePicture.setTag(r.getEmail());
        loadProfilePicture(holder.profilePicture, r.getEmail());
        String fullName = getFullName(r);
        // e.g. term "an" and name "Dana Smith": the lowercase name holds "an" at index 1, so
        // characters 1 to 3 are highlighted.
        int highlightTextStartIndex = indexOfSearchQuery(fullName);
        // checking if the name of resident contains the search term
        if (highlightTextStartIndex == -1) {
            holder.name.setText(fullName);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                SpannableString spannableName = new SpannableString(fullName);
                // The span length is the raw term length; it matches the found text as long as
                // lowercasing keeps the term's length.
                spannableName.setSpan(highlightTextSpan, highlightTextStartIndex, highlightTextStartIndex + searchTerm.length(),
                        0);
                holder.name.setText(spannableName);
            } else {
                // below SDK 23 the name is shown without highlighting
                holder.name.setText(fullName);
            }
        }
        holder.unit.setText(r.getUnit());
        // Each bind sets a new listener that passes this row's resident, so a tap always reports
        // the resident shown.
        holder.callResident.setOnClickListener(v -> {
            if (onCallResident != null) {
                onCallResident.onResidentClick(r);
            }
        });
    }

    private void loadProfilePicture(ImageView profileImageView, String email) {
        JSONObject body = new JSONObject();
        try {
            // The request body carries only the resident's email.
            body.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WLJsonRequest getTenantProfilePicture = DigitalDirectoryService.getTenantProfilePicture(SmartAccessApplication.getAppContext(), body,
                response -> {
                    try {
                        String image = response.getString("image");
                        // The tag was set to the email at bind, so a late response for a row since
                        // rebound to another resident is dropped instead of showing the wrong
                        // picture.
                        if (email.equals(profileImageView.getTag())) {
                            profileImageView.setImageBitmap(ImageHelper.convertBase64ToBitmap(image));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> Log.d(TAG, "onErrorResponse: Error: " + error.getMessage()));

        // Requests are only queued here, with no cancel; each bind of a row queues another.
        HttpRequestServiceQueue.getInstance().addRequestInQueue(getTenantProfilePicture);
    }

    @Override
    public int getItemCount() {
        return residents.size();
    }

    public void setOnCallResidentListener(OnCallResidentsListener onCallResident) {
        this.onCallResident = onCallResident;
    }

    /**
     * Reads the resident from the clicked view's tag, so any view given this listener must carry a
     * Resident tag; with no listener set the click is ignored.
     */
    @Override
    public void onClick(View v) {
        if (onCallResident != null) {
            Resident resident = (Resident) v.getTag();
            onCallResident.onResidentClick(resident);
        }
    }

    public interface OnCallResidentsListener {
        void onResidentClick(Resident resident);
    }

    static class ResidentsViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView unit;
        ImageView callResident;
        CircularImageView profilePicture;

        ResidentsViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            unit = itemView.findViewById(R.id.unit);
            callResident = itemView.findViewById(R.id.call_resident);
            profilePicture = itemView.findViewById(R.id.profilePicture);
        }
    }

    /**
     * An empty or null search term gives -1, which binding treats as no highlight.
     */
    private int indexOfSearchQuery(String name) {
        if (!TextUtils.isEmpty(searchTerm)) {
            // finding the search term within the resident name
            return name.toLowerCase(Locale.getDefault()).indexOf(searchTerm.toLowerCase(Locale
                    .getDefault()));
        }
        return -1;
    }
    // Filtering the text
    public void filter(String query) {
        // Clears the shown list first, so results never mix with the previous filter.
        residents.clear();
        // Stored as given so binding can highlight it; an empty query stores an empty term and
        // removes highlighting.
        searchTerm = query;
        // An empty query restores every resident from the full copy.
        if (query.isEmpty()) {
            residents.addAll(residentsCopy);
        } else {
            query = query.toLowerCase();
            // Matches anywhere in "first last", so "h s" finds "Dana Smith" across the space.
            for (Resident resident: residentsCopy) {
               if (getFullName(resident).toLowerCase().contains(query)) {
                   residents.add(resident);
               }
            }
        }
        // sorting based on the alphabetical order
        Collections.sort(residents, (r1, r2) -> getFullName(r1).compareTo(getFullName(r2)));
        // The whole list is redrawn, since the filtered and sorted order can differ at any
        // position.
        notifyDataSetChanged();
    }

    /**
     * A missing part prints as "null", e.g. a null last name gives "Dana null", and filtering and
     * sorting both use this string.
     */
    private String getFullName(Resident resident) {
        return resident.getFirstName() + " " + resident.getLastName();
    }
}
