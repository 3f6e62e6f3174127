/*
 * Lists expired guest keys as collapsible cards. A collapsed card shows the key holder and the
 * expiry day; a tap opens a detail area with the active period and use count. Expansion is kept
 * per position in expandState, which onClickButton writes and onBindViewHolder reads, so a row
 * that is bound again shows the same state. Actions leave through two listener interfaces: one
 * opens the use history, and one takes delete or reactivate from a popup menu. The context for
 * strings and menus is taken in onCreateViewHolder, which always runs before the first bind.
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

import java.util.List;

public class ExpiredGuestKeysRecyclerAdapter extends RecyclerView.Adapter<ExpiredGuestKeysRecyclerAdapter.ViewHolder> {
    private List<GuestKeyModel> guestKeyModels;
    private OnViewHistory onViewHistory;
    private OnOptionsMenuAction onOptionsMenuAction;
    /**
     * Maps position to expanded flag, and every position starts false. A position missing from the
     * array also reads as false, since SparseBooleanArray.get defaults to false.
     */
    private SparseBooleanArray expandState = new SparseBooleanArray();
    /**
     * Parent context captured in onCreateViewHolder; it stays null until the first holder is
     * created.
     */
    private Context context;

    public ExpiredGuestKeysRecyclerAdapter(List<GuestKeyModel> guestKeyModels) {
        this.guestKeyModels = guestKeyModels;

        // append suits this loop because the keys arrive in increasing order, so each entry goes
        // on the end.
        for(int i = 0; i < guestKeyModels.size(); i++)
            expandState.append(i, false);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.expired_guest_key_layout, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Keeping holders out of recycling ties each one to the position whose listeners are set
        // on it in this call.
        holder.setIsRecyclable(false);

        GuestKeyModel guestKeyModel = guestKeyModels.get(position);

        holder.userName.setText(guestKeyModel.getUserName());
        holder.userEmail.setText(guestKeyModel.getUserEmail());
        holder.activeToTime.setText(guestKeyModel.getDateTo());
        holder.activeFromTime.setText(guestKeyModel.getDateFrom());
        // The length of the history array fills the usedTimes format, so three entries produce the
        // string formatted with 3.
        holder.timesUsed.setText(String.format(context.getString(R.string.usedTimes),
                guestKeyModel.getHistory().length));

        // dateTo must contain a space, or indexOf returns -1 and substring(0, -1) throws; for "d
        // t" the expiry line shows "d".
        int firstWhiteSpace = guestKeyModel.getDateTo().indexOf(" ");
        holder.expiredOn.setText(context.getString(R.string.expiredOn,
                guestKeyModel.getDateTo().substring(0, firstWhiteSpace)));

        // The history link is shown only when there is at least one entry to open.
        if(guestKeyModel.getHistory().length > 0)
            holder.viewHistory.setVisibility(View.VISIBLE);
        else
            holder.viewHistory.setVisibility(View.GONE);

        holder.viewHistory.setOnClickListener(v -> {
            if (onViewHistory != null)
                onViewHistory.openHistory(guestKeyModel);
        });

        // A new popup is built on each tap, anchored to the options icon, and its choices report
        // the model of this row.
        holder.optionsMenu.setOnClickListener(v -> {
            PopupMenu optionsMenu = new PopupMenu(context, holder.optionsMenu);
            optionsMenu.inflate(R.menu.expired_key_options);
            optionsMenu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.deleteItem:
                        if (onOptionsMenuAction != null)
                            onOptionsMenuAction.onDelete(guestKeyModel);
                        // Delete is reported as handled, which closes the menu.
                        return true;
                    case R.id.reactivateItem:
                        if (onOptionsMenuAction != null)
                            onOptionsMenuAction.onReactivate(guestKeyModel);
                        // falls through: reactivation is not reported as consumed
                    default:
                        return false;
                }
            });

            optionsMenu.show();
        });

        // The state comes from expandState and not from the views, so a row rebuilt by a data
        // change keeps its expansion.
        final boolean isExpanded = expandState.get(position);

        holder.expandableLayout.setVisibility(isExpanded? View.VISIBLE : View.GONE);
        holder.expiredOn.setVisibility(isExpanded? View.GONE : View.VISIBLE);
        holder.expandArrow.setVisibility(isExpanded? View.GONE : View.VISIBLE);

        // The position is captured at bind time; a click toggles the card and stores the result
        // under that position.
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
     * Decides from the detail area's current visibility, not from expandState. It then swaps the
     * detail area against the summary line and arrow, and records the new state so later binds
     * agree.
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
     * Called with the key whose history link was tapped; the link is visible only when that
     * history is non-empty.
     */
    public interface OnViewHistory {
        void openHistory(GuestKeyModel guestKeyModel);
    }

    public void setOnViewHistory(OnViewHistory onViewHistory) {
        this.onViewHistory = onViewHistory;
    }

    /**
     * Popup choices handed to the host; each callback receives the model of the row the menu was
     * opened from.
     */
    public interface OnOptionsMenuAction {
        void onDelete(GuestKeyModel guestKeyModel);
        void onReactivate(GuestKeyModel guestKeyModel);
    }

    public void setOnOptionsMenuAction(OnOptionsMenuAction onOptionsMenuAction) {
        this.onOptionsMenuAction = onOptionsMenuAction;
    }
}
