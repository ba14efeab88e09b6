/*
 * Feeds a RecyclerView with one swipeable row per face identity, each showing the identity's label
 * plus a delete action revealed by dragging from the right edge. Each row's view type comes from
 * the model's getViewType, and only TYPE_IMAGE_LINE has a layout; its ViewHolder finds the row's
 * child views once when it is created. Binding attaches a row click listener and a delete
 * listener, and both report through the optional ProfileItemListener. The listener may be set at
 * any time, because it is checked when a click happens, not when the row is bound. The list passed
 * to the constructor is kept by reference, so later changes to it show only after the caller
 * notifies the adapter.
 */
package com.elmevel.tendsecure.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.model.FaceIdentityModel;

import java.util.List;

public class FaceIdentitiesAdapter extends RecyclerView.Adapter<FaceIdentitiesAdapter.ViewHolder> {


    public static final int TYPE_IMAGE_LINE = 0;

    /**
     * Context is required for styling and other information that is needed for the view
     */
    private Context mContext;

    /**
     * Layout inflater for converting layout xml into actual view
     */
    private LayoutInflater mLayoutInflater;

    /**
     * Identities behind the rows, kept as the caller's own list; null means the list shows no
     * rows.
     */
    private List<FaceIdentityModel> mFaceIdentities;

    /**
     * Listener object for communicating the actions from the Adapter
     */
    private ProfileItemListener mProfileItemListener;

    public FaceIdentitiesAdapter(Context context, List<FaceIdentityModel> faceIdentityModels) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mFaceIdentities = faceIdentityModels;
    }

    public void setProfileItemListener(ProfileItemListener profileItemListener) {
        this.mProfileItemListener = profileItemListener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the RecyclerView never asks for a position in it.
        if (mFaceIdentities != null) {
            return mFaceIdentities.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {

        if (mFaceIdentities != null) {
            return mFaceIdentities.get(position).getViewType();
        }

        // Only reached when the list is null, and then getItemCount is zero, so no real position
        // gets this value.
        return -1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Any view type other than TYPE_IMAGE_LINE leaves layoutId at -1, so nothing is inflated
        // and null is returned instead of a holder.
        int layoutId = -1;
        switch (viewType) {
            case TYPE_IMAGE_LINE: {

                layoutId = R.layout.face_library_list_item;
                break;
            }
        }

        if (layoutId != -1) {
            // attachToRoot is false so the RecyclerView attaches the row itself, while the parent
            // still supplies the layout params for the root.
            final View view = mLayoutInflater.inflate(layoutId, parent, false);
            return new ViewHolder(view, viewType);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Final so the delete listener below captures the model bound at this moment, not whatever
        // the holder shows later.
        final FaceIdentityModel identityModel = mFaceIdentities.get(position);

        final int viewType = getItemViewType(position);
        switch (viewType) {
            case TYPE_IMAGE_LINE: {

                holder.labelTxt.setText(identityModel.getLabel());
                // A fresh listener is made on every bind, so a recycled row always reports the
                // model it currently shows.
                holder.container.findViewById(R.id.profile_row_layout).setOnClickListener(new OnRowClickListener(identityModel));


                // Set complete delete listener
                holder.deleteText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mProfileItemListener != null) {
                            // getLayoutPosition is read at click time, so the reported index
                            // reflects rows inserted or removed since this row was bound.
                            mProfileItemListener.onDeleteClick(holder.getLayoutPosition(), identityModel);
                        }
                    }
                });

                ((SwipeLayout) holder.container).addDrag(SwipeLayout.DragEdge.Right, holder.deleteLayout);
                break;
            }
        }
    }

    /**
     * Holds the model it was created with; onBindViewHolder replaces it on each bind, so it never
     * reports a stale item.
     */
    private class OnRowClickListener implements View.OnClickListener {

        private FaceIdentityModel mFaceIdentityModel;

        OnRowClickListener(FaceIdentityModel faceIdentityModel) {
            mFaceIdentityModel = faceIdentityModel;
        }

        @Override
        public void onClick(View v) {
            if (mProfileItemListener != null) {
                mProfileItemListener.onItemClick(mFaceIdentityModel);
            }
        }
    }

    /**
     * View holder class to hold the view that is being recycled by the recycler view
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The whole inflated row. onBindViewHolder casts it to SwipeLayout, so the item layout's
         * root must be a SwipeLayout.
         */
        View container;
        ImageView thnImage;
        TextView labelTxt;
        RelativeLayout deleteLayout;
        TextView deleteText;

        /**
         * Looks up child views only for its own view type, so fields for any other type stay null.
         */
        public ViewHolder(View view, int viewType) {
            super(view);
            this.container = view;

            switch (viewType) {
                case TYPE_IMAGE_LINE: {
                    this.labelTxt = view.findViewById(R.id.labelTextView);
                    thnImage = view.findViewById(R.id.thnImageView);
                    deleteLayout = view.findViewById(R.id.deleteLayout);
                    deleteText = view.findViewById(R.id.deletTextView);
                    break;
                }
            }
        }
    }

    /**
     * Interface that is used by the {@link #mProfileItemListener} for communicating the user actions from the click listener
     */
    public interface ProfileItemListener {
        void onItemClick(FaceIdentityModel identityModel);

        /**
         * layoutPosition is the row's index at the moment of the click, taken from the holder.
         */
        void onDeleteClick(int layoutPosition, FaceIdentityModel identityModel);
    }


}
