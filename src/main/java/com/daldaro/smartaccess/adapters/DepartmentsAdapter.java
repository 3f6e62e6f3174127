/*
 * Shows one row per department key from a map of department names to residents, and each row holds
 * a nested list of that department's residents that opens and closes with an arrow. keys is the
 * visible, filtered list of names and keysCopy holds every name. filter rebuilds keys from
 * keysCopy, sorts it and redraws, while onBindViewHolder highlights the stored search term inside
 * each name. A click on a resident in any nested list is handed on to the listener given to
 * setOnCallResidentListener.
 */
package com.daldaro.smartaccess.adapters;

import android.content.Context;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldaro.smartaccess.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import model.Resident;

public class DepartmentsAdapter extends RecyclerView.Adapter<DepartmentsAdapter.DepartmentsViewHolder> {
    /**
     * Each key's resident list is read from this map when its row is bound.
     */
    private Map<String, List<Resident>> departments;
    /**
     * Names currently shown, in display order; getItemCount and onBindViewHolder both index into
     * this list.
     */
    private List<String> keys;
    /**
     * Full set of names that filter selects from, so a narrower search can later be widened again.
     */
    private List<String> keysCopy;
    private ResidentsAdapter.OnCallResidentsListener onCallResident;
    private Context context;
    private String searchTerm;
    private TextAppearanceSpan highlightTextSpan;

    public DepartmentsAdapter(Context context,
                              Map<String, List<Resident>> departments) {
        this.departments = departments;
        this.context = context;
        this.keys = new ArrayList<>(departments.keySet());
        this.keysCopy = new ArrayList<>(departments.keySet());

        // The span is built only from API 23 (M) on; below that highlightTextSpan stays null, and
        // onBindViewHolder takes the unhighlighted branch on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            highlightTextSpan = new TextAppearanceSpan(context, R.style.searchTextHighlight);
    }

    /**
     * Rebuilds both name lists from the new map's keys, so an earlier filter result is dropped
     * while searchTerm keeps its last value.
     */
    public void setData(Map<String, List<Resident>> departments) {
        this.departments = departments;
        this.keys = new ArrayList<>(departments.keySet());
        this.keysCopy = new ArrayList<>(departments.keySet());
    }

    @Override
    public DepartmentsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.department_item, parent, false);
        return new DepartmentsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(DepartmentsViewHolder holder, int position) {
        // With no visible keys there is nothing to index, so binding stops before keys.get.
        if (keys.isEmpty())
            return;

        String key = keys.get(position);

        holder.name.setText(key);
        holder.itemView.setTag(key);

        // A new nested adapter and layout manager are made on every bind, so the nested list
        // always shows the residents of the key now bound. The click listener reads onCallResident
        // when the click happens, so a listener set after binding still gets it.
        ResidentsAdapter adapter = new ResidentsAdapter(context, departments.get(key));
        holder.residentsList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        holder.residentsList.setAdapter(adapter);
        adapter.setOnCallResidentListener(resident -> {
            if (onCallResident != null)
                onCallResident.onResidentClick(resident);
        });

        // The expanded state lives only in the row's visibility and is not stored per key, so a
        // row bound again, maybe for another key, starts collapsed.
        holder.residentsList.setVisibility(View.GONE);
        holder.expandList.setImageResource(R.drawable.icons_8_expand_arrow_96_1);
        holder.expandList.setOnClickListener(v -> {
            if (holder.residentsList.getVisibility() == View.GONE) {
                holder.residentsList.setVisibility(View.VISIBLE);
                holder.expandList.setImageResource(R.drawable.icons_8_expand_arrow_96_1_up);
            } else {
                holder.residentsList.setVisibility(View.GONE);
                holder.expandList.setImageResource(R.drawable.icons_8_expand_arrow_96_1);
            }
        });

        // The name is set again here, either plain or with the match styled; searching "ale" on
        // key "Sales" gives startIndex 1 and end 4, so "ale" is highlighted.
        int startIndex = indexOfSearchQuery(key);
        if (startIndex == -1) {
            holder.name.setText(key);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final Spannable highlighted = new SpannableString(key);
                int end = startIndex + searchTerm.length();
                highlighted.setSpan(highlightTextSpan, startIndex, end, 0);
                holder.name.setText(highlighted);
            } else {
                holder.name.setText(key);
            }
        }
    }

    @Override
    public int getItemCount() {
        return keys.size();
    }

    /**
     * Finds the search term inside the name without regard to case, lowercasing both with the
     * default locale; returns -1 when no term is set (null or empty) or when the term does not
     * occur.
     */
    private int indexOfSearchQuery(String name) {
        if (!TextUtils.isEmpty(searchTerm))
            return name.toLowerCase(Locale.getDefault()).indexOf(searchTerm.toLowerCase(Locale.getDefault()));
        return -1;
    }

    public void setOnCallResidentListener(ResidentsAdapter.OnCallResidentsListener onCallResident) {
        this.onCallResident = onCallResident;
    }

    /**
     * searchTerm must not be null, since isEmpty is called on it. An empty term restores every key
     * and also turns highlighting off. Otherwise only keys whose lowercase form contains the
     * lowercase term are kept, so "ale" keeps "Sales" but drops "Admin".
     */
    public void filter(String searchTerm) {
        keys.clear();
        this.searchTerm = searchTerm;

        if (searchTerm.isEmpty()) {
            keys.addAll(keysCopy);
        } else {
            searchTerm = searchTerm.toLowerCase();

            for (String key : keysCopy) {
                if (key.toLowerCase().contains(searchTerm.toLowerCase())) {
                    keys.add(key);
                }
            }
        }

        // Natural String order is used, which places uppercase letters before lowercase ones; the
        // whole list is then redrawn.
        Collections.sort(keys);
        notifyDataSetChanged();
    }

    /**
     * Looks up each row's views once, when the row is inflated, so binding reuses the references.
     */
    static class DepartmentsViewHolder extends RecyclerView.ViewHolder  {
        TextView name;
        TextView unit;
        RecyclerView residentsList;
        ImageView expandList;

        DepartmentsViewHolder(View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.name);
            unit = itemView.findViewById(R.id.unit);
            residentsList = itemView.findViewById(R.id.residentsList);
            expandList = itemView.findViewById(R.id.expandList);
        }
    }
}
