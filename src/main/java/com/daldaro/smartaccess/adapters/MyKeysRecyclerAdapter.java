/*
 * Shows each key of the given list as a row with user, building, address, its validity window and
 * a countdown line, and lets a tap on the row expand or collapse its detail section. Per-position
 * expanded flags live in a sparse array that binding reads and the row click writes, so a row
 * keeps its open state when rebound. Deleting a key and using an in-range key are handed to
 * listeners set from outside. Binding needs the context captured when the first holder is created.
 */
package com.daldaro.smartaccess.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.fragments.my_keys.model.MyKey;
import com.daldaro.smartaccess.helper.TimeUtilities;

import java.util.Date;
import java.util.List;

public class MyKeysRecyclerAdapter extends RecyclerView.Adapter<MyKeysRecyclerAdapter.ViewHolder> {

    /**
     * Held as given, with no copy, so changes the caller makes to the list show up at the next
     * bind or count.
     */
    private List<MyKey> myKeyModel;
    /**
     * Expanded flag per adapter position; a position never stored reads as false, so rows added
     * after construction start collapsed.
     */
    private SparseBooleanArray expandState = new SparseBooleanArray();
    private Context context;
    private OnOptionsMenuAction onOptionsMenuAction;
    private UseTokenListener useTokenListener;

    /**
     * Seeds one collapsed entry for each key present at construction; a null list fails here on
     * size().
     */
    public MyKeysRecyclerAdapter(List<MyKey> myKeyModel) {
        this.myKeyModel = myKeyModel;
        for (int i = 0; i < myKeyModel.size(); i++) {
            expandState.append(i, false);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept for the popup menu and drawables used in binding, so binding relies on a holder
        // having been created first, as RecyclerView always does.
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_keys_layout,
                parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Keeps this holder out of the recycle pool, so the views, listeners and tag set below
        // stay with this row rather than being reused for another key.
        holder.setIsRecyclable(false);
        MyKey myKey = myKeyModel.get(position);
        holder.userName.setText(myKey.getUserName());
        holder.buildingName.setText(myKey.getBuildingName());
        holder.activeToTime.setText(myKey.getDateTo());
        holder.activeFromTime.setText(myKey.getDateFrom());
        // Street on the first line, then "city, state" on the second, e.g. "1 Main
        // St\nSpringfield, IL".
        String fullAddress = myKey.getStreet() + "\n" + myKey.getCity() + ", " +
                myKey.getState();
        // The count from the current time to the start date, in hours, picks the countdown text:
        // above 1 the row shows how long until the key activates, otherwise how long until it
        // expires.
        int numberOfDays = TimeUtilities.getCountOfDays(new Date(), myKey.getDateFrom(),
                TimeUtilities.Duration.HOURS);
        if (numberOfDays > 1) {
            TimeUtilities.setDurationUntilActivation(holder.expiredOn, myKey.getDateFrom());
        } else {
            TimeUtilities.setDurationBeforeExpiring(holder.expiredOn, myKey.getDateTo());
        }
        holder.address.setText(fullAddress);
        holder.optionsMenu.setOnClickListener(v -> {
            PopupMenu menu = new PopupMenu(context, holder.optionsMenu);
            menu.inflate(R.menu.my_key_options);
            // Only the delete entry is handled; returning false leaves the click unconsumed so
            // other menu handling still runs.
            menu.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.deleteItem) {
                    if (onOptionsMenuAction != null) {
                        onOptionsMenuAction.onDelete(myKey);
                    }
                }
                return false;
            });
            menu.show();
        });
        // In range, the unlock circle uses the "on" drawable and a tap passes this key to the
        // token listener if one is set.
        if (myKey.isInRange()) {
            holder.outOfRangeIndicator.setVisibility(View.GONE);
            holder.unlockHolder.setBackground(context.getDrawable(R.drawable.circle_shape_on));
            holder.unlockHolder.setOnClickListener(v -> {
                if (useTokenListener != null) {
                    useTokenListener.useToken(myKey);
                }
            });
        } else {
            holder.outOfRangeIndicator.setVisibility(View.VISIBLE);
            holder.unlockHolder.setBackground(context.getDrawable(R.drawable.circle_shape));
            // Out of range, the tag and click listener are cleared so a tap on the unlock circle
            // does nothing.
            holder.unlockHolder.setTag(null);
            holder.unlockHolder.setOnClickListener(null);
        }

        // Expanded shows the detail section and hides the countdown and arrow; collapsed is the
        // reverse, matching what onClickButton sets.
        boolean isExpanded = expandState.get(position);
        holder.expandableLayout.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        holder.expiredOn.setVisibility(isExpanded ? View.GONE : View.VISIBLE);
        holder.expandArrow.setVisibility(isExpanded ? View.GONE : View.VISIBLE);

        // The position is fixed at bind time, and the toggle stores the new state under it.
        holder.itemView.setOnClickListener(v -> onClickButton(holder, position));
    }

    @Override
    public int getItemCount() {
        return myKeyModel.size();
    }

    /**
     * Decides the new state from the detail section's current visibility rather than from the
     * stored flag, then records the result so the next bind of this position draws the same state.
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
     * Pass null to stop delete events; the menu checks for null before calling.
     */
    public void setOnOptionsMenuAction(OnOptionsMenuAction onOptionsMenuAction) {
        this.onOptionsMenuAction = onOptionsMenuAction;
    }

    public interface OnOptionsMenuAction {
        void onDelete(MyKey item);
    }

    /**
     * Looks up every child view once when the row is inflated so binding only sets values.
     */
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
        ImageView optionsMenu;
        ConstraintLayout unlockHolder;
        TextView outOfRangeIndicator;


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
            optionsMenu = itemView.findViewById(R.id.optionsMenu);
            unlockHolder = itemView.findViewById(R.id.unlockHolder);
            outOfRangeIndicator = itemView.findViewById(R.id.outOfRangeIndicator);
        }
    }

    /**
     * Pass null to stop unlock events; the in-range click handler checks for null before calling.
     */
    public void setUseTokenListener(UseTokenListener useTokenListener) {
        this.useTokenListener = useTokenListener;
    }

    public interface UseTokenListener {
        void useToken(MyKey myKey);
    }
}
