/*
 * Shows an array of History entries as a flat list, one row per entry with its time text and door
 * name, in array order. The constructor keeps the given array reference.
 */
package com.daldaro.smartaccess.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.fragments.more.Model.History;

public class KeysHistoryAdapter extends RecyclerView.Adapter<KeysHistoryAdapter.MyViewHolder> {
    /**
     * Backs the list; getItemCount returns its length, so the array must not be null.
     */
    private History[] keys;

    public KeysHistoryAdapter(History[] keys) {
        this.keys = keys;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.history_layout, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Each bind reads the entry at this position straight from the array, so each row shows
        // one entry's time and door.
        holder.datetime.setText(keys[position].getDatetime());
        holder.doorName.setText(keys[position].getDoorName());
    }

    @Override
    public int getItemCount() {
        return keys.length;
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView datetime;
        TextView doorName;

        MyViewHolder(View view) {
            super(view);
            datetime = view.findViewById(R.id.datetime);
            doorName = view.findViewById(R.id.doorName);
        }
    }
}
