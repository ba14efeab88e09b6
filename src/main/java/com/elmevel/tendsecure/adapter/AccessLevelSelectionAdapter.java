/*
 * Lists access-control roles as tappable rows in a RecyclerView and reports the chosen role id to
 * a listener. The constructor builds the row list once, from the SDK's role list, keeping only
 * ACTIVE roles and optionally adding a synthetic "no access" role at the end. The selected role id
 * lives in accessControlRole. Each bound row shows its check view only when its id matches that
 * value. A tap replaces the id, rebinds every row and then passes the new id to the listener.
 */
package com.elmevel.tendsecure.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renriza.mobilesdk.AccessControlManager;
import com.renriza.mobilesdk.AccessControlRole;
import com.renriza.mobilesdk.LogUtils;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.TendApplication;

import java.util.ArrayList;
import java.util.List;

public class AccessLevelSelectionAdapter extends RecyclerView.Adapter<AccessLevelSelectionAdapter.MyViewHolder> {
    Context context;
    private String accessControlRole;
    private AccessLevelSelectionAdapter.AccessLevelSelectionListener mAccessLevelSelectionListener;
    private ArrayList<AccessControlRole> roleList = new ArrayList<>();
    /**
     * Id given to the synthetic no-access role, so a listener that receives this string knows the
     * user picked no access rather than a real role.
     */
    final String NO_ACCESS = "noAccess";
    private boolean allowNoAccess = false;

    /**
     * Builds the list without the no-access row.
     */
    public AccessLevelSelectionAdapter(String accessControlRole, AccessLevelSelectionAdapter.AccessLevelSelectionListener accessLevelSelectionListener) {
        this(accessControlRole, accessLevelSelectionListener, false);
    }

    /**
     * The role id may match no row, or be null; then no row shows its check view. The role list is
     * read only here, so later changes to the SDK's roles need a new adapter.
     */
    public AccessLevelSelectionAdapter(String accessControlRole, AccessLevelSelectionAdapter.AccessLevelSelectionListener accessLevelSelectionListener, boolean allowNoAccess) {
        context = TendApplication.getContext();
        this.accessControlRole = accessControlRole;
        this.mAccessLevelSelectionListener = accessLevelSelectionListener;
        this.allowNoAccess = allowNoAccess;
        MakeListAppendNone();
    }

    /**
     * Clears and refills the same list. Active roles keep the SDK's order and the no-access row is
     * always last. For example, three SDK roles with one inactive, plus allowNoAccess, give three
     * rows: the two active roles, then no access.
     */
    private void MakeListAppendNone() {
        if(roleList == null) {
            roleList = new ArrayList<>();
        }else{
            roleList.clear();
        }
        List<AccessControlRole> roles = AccessControlManager.getInstance().getRoleList();
        for (int i=0; i<roles.size(); i++) {
            AccessControlRole role = roles.get(i);
            // Roles with any status other than ACTIVE are left out.
            if (role.getStatus() == AccessControlRole.Status.ACTIVE) {
                roleList.add(role);
            }
        }

        if(allowNoAccess) {
            // create and add NONE element
            AccessControlRole none = new AccessControlRole(NO_ACCESS, TendApplication.getContext().getString(R.string.access_level_no_access_title),
                    TendApplication.getContext().getString(R.string.access_level_no_access_descr));
            roleList.add(none);
        }
    }

    // callback that sends the user's selection back to the listener
    public interface AccessLevelSelectionListener {
        void onAccessLevelSelected(View view, String role);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int position) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.access_level_selection_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        LogUtils.println("----- onBindViewHolder: role" + accessControlRole);

        // The click handler reads the role back from this view, so its text must stay set to the
        // row's id.
        holder.id.setText(roleList.get(position).getId());
        holder.title.setText(roleList.get(position).getName());
        holder.descr.setText(roleList.get(position).getDescr());

        // Hidden first because a recycled holder may still show the check from the row it
        // displayed before.
        holder.checkbox.setVisibility(View.INVISIBLE);

        // If the set role is this row --> show the icon
        if(roleList.get(position).getId().equals(accessControlRole)){
            holder.checkbox.setVisibility(View.VISIBLE);
        }

        // CALLBACK HANDLING
        holder.itemView.setOnClickListener((view) -> {
            if (mAccessLevelSelectionListener != null) {
                accessControlRole = holder.id.getText().toString();

                notifyDataSetChanged();
                if (mAccessLevelSelectionListener != null) {
                    LogUtils.println("SS - mAccessLevelSelectionListener is not null");
                    mAccessLevelSelectionListener.onAccessLevelSelected(view, accessControlRole);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return roleList.size();
    }

    /**
     * Holds the row's views, looked up once when the row is inflated.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView id, title, descr;
        private View checkbox;

        public MyViewHolder(View itemView) {
            super(itemView);
            id = itemView.findViewById(R.id.settings_id);
            title = itemView.findViewById(R.id.settings_item_headeline);
            descr = itemView.findViewById(R.id.settings_item_descp);
            checkbox = itemView.findViewById(R.id.access_level_checkbox);
        }
    }

}
