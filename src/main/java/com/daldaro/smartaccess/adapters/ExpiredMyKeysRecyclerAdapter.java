/*
 * Lists the user's own expired keys as collapsible cards. Each card shows the holder, the building
 * and the expiry day, and the detail area adds the active period and a street, city and state
 * address. Expansion per position is kept in expandState, written by onClickButton and read by
 * onBindViewHolder. A delete icon on each card reports its model through OnOptionsMenuAction.
 */
package com.daldaro.smartaccess.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.fragments.more.Model.MyKeyModel;

import java.util.List;

public class ExpiredMyKeysRecyclerAdapter extends RecyclerView.Adapter<ExpiredMyKeysRecyclerAdapter.ViewHolder> {
    private List<MyKeyModel> myKeyModel;
    private OnOptionsMenuAction onOptionsMenuAction;
    /**
     * Maps position to expanded flag, with every position starting collapsed; missing positions
     * also read as false.
     */
    private SparseBooleanArray expandState = new SparseBooleanArray();
    /**
     * Taken from the parent in onCreateViewHolder and needed by onBindViewHolder for string
     * resources.
     */
    private Context context;

    public ExpiredMyKeysRecyclerAdapter(List<MyKeyModel> myKeyModel) {
        this.myKeyModel = myKeyModel;

        for(int i = 0; i < myKeyModel.size(); i++)
            expandState.append(i, false);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.expired_my_key_layout, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Holders stay out of recycling, so the listeners set below remain tied to this position.
        holder.setIsRecyclable(false);

        MyKeyModel model = myKeyModel.get(position);

        holder.userName.setText(model.getUserName());
        holder.buildingName.setText(model.getBuildingName());
        holder.activeToTime.setText(model.getDateTo());
        holder.activeFromTime.setText(model.getDateFrom());

        // dateTo must contain a space, or substring(0, -1) throws; the expiry line shows only the
        // text before that first space.
        int firstWhiteSpace = model.getDateTo().indexOf(" ");
        holder.expiredOn.setText(context.getString(R.string.expiredOn,
                model.getDateTo().substring(0, firstWhiteSpace)));

        // The street goes on the first line and "city, state" on the second, so street S, city C
        // and state T give "S\nC, T".
        String addressFirstPart = model.getStreet() + "\n";
        String addressLastPart = model.getCity() + ", " + model.getState();
        String address = addressFirstPart + addressLastPart;
        holder.address.setText(address);

        // Delete is reported at once, with no menu or confirmation in this adapter.
        holder.deleteKey.setOnClickListener(v -> {
            if (onOptionsMenuAction != null)
                onOptionsMenuAction.onDelete(model);
        });

        // The expanded flag is read back from expandState so that a rebound row keeps its state.
        final boolean isExpanded = expandState.get(position);

        holder.expandableLayout.setVisibility(isExpanded? View.VISIBLE : View.GONE);
        holder.expiredOn.setVisibility(isExpanded? View.GONE : View.VISIBLE);
        holder.expandArrow.setVisibility(isExpanded? View.GONE : View.VISIBLE);

        // The click toggles the card and stores the result under the position captured here.
        holder.itemView.setOnClickListener(v -> onClickButton(holder, position));
    }

    @Override
    public int getItemCount() {
        return myKeyModel.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView userName;
        TextView buildingName;
        TextView expiredOn;
        ConstraintLayout expandableLayout;
        TextView address;
        TextView activeFromTime;
        TextView activeToTime;
        ImageView expandArrow;
        TextView viewHistory;
        ImageView deleteKey;

        ViewHolder(View itemView) {
            super(itemView);

            userName = itemView.findViewById(R.id.userName);
            buildingName = itemView.findViewById(R.id.buildingName);
            expiredOn = itemView.findViewById(R.id.expiredOn);
            expandableLayout = itemView.findViewById(R.id.childView);
            address = itemView.findViewById(R.id.address);
            activeFromTime = itemView.findViewById(R.id.activeFromTime);
            activeToTime = itemView.findViewById(R.id.activeToTime);
            expandArrow = itemView.findViewById(R.id.expand);
            viewHistory = itemView.findViewById(R.id.viewHistory);
            deleteKey = itemView.findViewById(R.id.deleteKey);
        }
    }

    /**
     * Decides from the detail area's current visibility, swaps it against the expiry line and
     * arrow, and writes the new flag to expandState.
     */
    private void onClickButton(ViewHolder holder, int position) {
        if (holder.expandableLayout.getVisibility() == View.VISIBLE) {
            holder.expandableLayout.setVisibility(View.GONE);
            holder.expiredOn.setVisibility(View.VISIBLE);
            holder.expandArrow.setVisibility(View.VISIBLE);
            expandState.put(position, false);
        } else {
            holder.expandableLayout.setVisibility(View.VISIBLE);
            holder.expiredOn.setVisibility(View.GONE);
            holder.expandArrow.setVisibility(View.GONE);
            expandState.put(position, true);
        }
    }

    /**
     * The host's delete handler, given the model of the card whose delete icon was tapped.
     */
    public interface OnOptionsMenuAction {
        void onDelete(MyKeyModel myKeyModel);
    }

    public void setOnOptionsMenuAction(OnOptionsMenuAction onOptionsMenuAction) {
        this.onOptionsMenuAction = onOptionsMenuAction;
    }
}
