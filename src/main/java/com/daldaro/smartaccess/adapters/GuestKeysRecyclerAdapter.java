/*
 * Lists guest keys that have not expired yet as collapsible cards, with the holder, a timing line,
 * and details such as the active period and use count. The timing line is filled by TimeUtilities,
 * either as time until activation or as time before expiry, and is replaced by the
 * noExpirationDate text for keys without an end. Expansion per position lives in expandState,
 * written by onClickButton and read on bind. A popup menu offers edit, delete and cancel, and the
 * first two report the row's model through OnOptionsMenuAction.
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
import com.daldaro.smartaccess.fragments.more.Model.GuestKeyModel;
import com.daldaro.smartaccess.helper.TimeUtilities;

import java.util.Date;
import java.util.List;

public class GuestKeysRecyclerAdapter extends RecyclerView.Adapter<GuestKeysRecyclerAdapter.ViewHolder> {
    private List<GuestKeyModel> guestKeyModels;
    private OnViewHistory onViewHistory;
    private OnOptionsMenuAction onOptionsMenuAction;
    /**
     * Maps position to expanded flag, with every position starting false; missing positions also
     * read as false.
     */
    private SparseBooleanArray expandState = new SparseBooleanArray();
    /**
     * Captured from the parent in onCreateViewHolder; onBindViewHolder needs it for strings and
     * the popup menu.
     */
    private Context context;

    public GuestKeysRecyclerAdapter(List<GuestKeyModel> guestKeyModels) {
        this.guestKeyModels = guestKeyModels;

        for(int i = 0; i < guestKeyModels.size(); i++)
            expandState.append(i, false);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.guest_key_layout, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Holders stay out of recycling, so each keeps the listeners bound for its own position.
        holder.setIsRecyclable(false);

        GuestKeyModel guestKeyModel = guestKeyModels.get(position);

        holder.userName.setText(guestKeyModel.getUserName());
        holder.userEmail.setText(guestKeyModel.getUserEmail());
        holder.activeToTime.setText(guestKeyModel.getDateTo());
        holder.activeFromTime.setText(guestKeyModel.getDateFrom());
        // The number of history entries fills the usedTimes format, so an empty history shows it
        // formatted with 0.
        holder.timesUsed.setText(String.format(context.getString(R.string.usedTimes),
                guestKeyModel.getHistory().length));

        // The hour count from now to dateFrom chooses the text: a result above 1 shows the
        // countdown to activation, and 1 or less shows the time left before expiry, so 5 picks
        // activation and 0 picks expiry.
        if(TimeUtilities.getCountOfDays(new Date(), guestKeyModel.getDateFrom(), TimeUtilities.Duration.HOURS) > 1)
            TimeUtilities.setDurationUntilActivation(holder.expiredOn, guestKeyModel.getDateFrom());
        else
            TimeUtilities.setDurationBeforeExpiring(holder.expiredOn, guestKeyModel.getDateTo());

        // This check runs after the countdown, so for a key with no expiration it overwrites both
        // expiredOn and activeToTime with the noExpirationDate text.
        if (TimeUtilities.isSetToNoExpiration(guestKeyModel.getDateTo())) {
            holder.expiredOn.setText(context.getString(R.string.noExpirationDate));
            holder.activeToTime.setText(context.getString(R.string.noExpirationDate));
        }

        // The history link appears only when the key has been used at least once.
        if(guestKeyModel.getHistory().length > 0)
            holder.viewHistory.setVisibility(View.VISIBLE);
        else
            holder.viewHistory.setVisibility(View.GONE);

        holder.viewHistory.setOnClickListener(v -> {
            if (onViewHistory != null)
                onViewHistory.openHistory(guestKeyModel);
        });

        // The popup is rebuilt on each tap, anchored to the options icon; the handler returns true
        // for the three known items.
        holder.optionsMenu.setOnClickListener(v -> {
            PopupMenu optionsMenu = new PopupMenu(context, holder.optionsMenu);
            optionsMenu.inflate(R.menu.guest_key_options);
            optionsMenu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.editItem:
                        if (onOptionsMenuAction != null)
                            onOptionsMenuAction.onEdit(guestKeyModel);
                        return true;
                    case R.id.deleteItem:
                        if (onOptionsMenuAction != null)
                            onOptionsMenuAction.onDelete(guestKeyModel);
                        return true;
                    // Cancel only closes the menu and reports nothing to the host.
                    case R.id.cancelItem:
                        optionsMenu.dismiss();
                        return true;
                    default:
                        return false;
                }
            });

            optionsMenu.show();
        });

        // The flag comes from expandState, not from the views, so a rebound row keeps its
        // expansion.
        final boolean isExpanded = expandState.get(position);

        // expiredOn and the arrow are visible only while collapsed, which matches what
        // onClickButton sets.
        holder.expandableLayout.setVisibility(isExpanded? View.VISIBLE : View.GONE);
        holder.expiredOn.setVisibility(isExpanded? View.GONE : View.VISIBLE);
        holder.expandArrow.setVisibility(isExpanded? View.GONE : View.VISIBLE);

        // The position is captured here; each click toggles the card and records the result under
        // it.
        holder.itemView.setOnClickListener(v -> onClickButton(holder, position));
    }

    @Override
    public int getItemCount() {
        return guestKeyModels.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView userName;
        TextView userEmail;
        TextView expiredOn;
        ConstraintLayout expandableLayout;
        TextView timesUsed;
        TextView activeFromTime;
        TextView activeToTime;
        ImageView expandArrow;
        TextView viewHistory;
        ImageView optionsMenu;

        ViewHolder(View itemView) {
            super(itemView);

            userName = itemView.findViewById(R.id.userName);
            userEmail = itemView.findViewById(R.id.userEmail);
            expiredOn = itemView.findViewById(R.id.expiredOn);
            expandableLayout = itemView.findViewById(R.id.childView);
            timesUsed = itemView.findViewById(R.id.timesUsed);
            activeFromTime = itemView.findViewById(R.id.activeFromTime);
            activeToTime = itemView.findViewById(R.id.activeToTime);
            expandArrow = itemView.findViewById(R.id.expand);
            viewHistory = itemView.findViewById(R.id.viewHistory);
            optionsMenu = itemView.findViewById(R.id.optionsMenu);
        }
    }

    /**
     * Decides from the detail area's current visibility, swaps it against the timing line and
     * arrow, then writes the new flag to expandState.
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
     * Called with the key whose history link was tapped; the link shows only for a non-empty
     * history.
     */
    public interface OnViewHistory {
        void openHistory(GuestKeyModel guestKeyModel);
    }

    public void setOnViewHistory(OnViewHistory onViewHistory) {
        this.onViewHistory = onViewHistory;
    }

    /**
     * Edit and delete choices from the popup, each given the model of the row the menu belongs to.
     */
    public interface OnOptionsMenuAction {
        void onEdit(GuestKeyModel guestKeyModel);
        void onDelete(GuestKeyModel guestKeyModel);
    }

    public void setOnOptionsMenuAction(OnOptionsMenuAction onOptionsMenuAction) {
        this.onOptionsMenuAction = onOptionsMenuAction;
    }
}
