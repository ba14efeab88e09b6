/*
 * Shows face photo thumbnails and a camera-icon item in a RecyclerView, picking each item's layout
 * from the model's view type: 0 for a photo, 1 for the camera icon. Both kinds report clicks
 * through the same PhotoItemListener with the clicked view and the model's image id, so the
 * listener can tell the items apart only by those two values. setEnabled switches every item
 * between clickable and inert and then rebinds all items so views already on screen pick up the
 * change. The model list is kept by reference, not copied.
 */
package com.elmevel.tendsecure.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.model.FacePhotoModel;
import com.elmevel.tendsecure.view.TendTextView;

import java.util.List;

public class FacePhotosAdapter extends RecyclerView.Adapter<FacePhotosAdapter.ViewHolder> {


    /**
     * View type values that models return from getViewType; any other value gets no layout in
     * onCreateViewHolder.
     */
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_TEND_ICON = 1;

    /**
     * Context is required for styling and other information that is needed for the view
     */
    private Context mContext;

    /**
     * Layout inflater for converting layout xml into actual view
     */
    private LayoutInflater mLayoutInflater;

    /**
     * Photo models behind the items; null means there are no items.
     */
    private List<FacePhotoModel> mImageIds;

    /**
     * Listener object for communicating the actions from the Adapter
     */
    private PhotoItemListener mPhotoItemListener;

    /**
     * Applies to every item at once; stays true until setEnabled(false) is called.
     */
    private boolean mEnabled = true;

    public FacePhotosAdapter(Context context, List<FacePhotoModel> imageIds) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        this.mImageIds = imageIds;
    }

    public void setPhotoItemListener(PhotoItemListener photoItemListener) {
        this.mPhotoItemListener = photoItemListener;
    }

    @Override
    public int getItemCount() {
        if (mImageIds != null) {
            return mImageIds.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {

        if (mImageIds != null) {
            return mImageIds.get(position).getViewType();
        }

        // Only reached when the list is null, where getItemCount is zero, so no item gets this
        // value.
        return -1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Stays -1 for an unknown view type, and then null is returned instead of a holder.
        int layoutId = -1;
        switch (viewType) {
            case TYPE_IMAGE: {
                layoutId = R.layout.face_manage_photo_item;
                break;
            }
            case TYPE_TEND_ICON: {
                layoutId = R.layout.face_manage_tend_icon_item;
                break;
            }
        }

        if (layoutId != -1) {
            final View view = mLayoutInflater.inflate(layoutId, parent, false);
            return new ViewHolder(view, viewType);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Final so the click listeners below capture the model bound at this position.
        final FacePhotoModel model;
        model = mImageIds.get(position);

        final int viewType = getItemViewType(position);
        switch (viewType) {
            case TYPE_IMAGE:
                // The image shows the model's bitmap, or is cleared when the model has none.
                if (model.getBitmap() != null) {
                    holder.thnImage.setImageBitmap(model.getBitmap());
                } else {
                    holder.thnImage.setImageDrawable(null);
                }
                // Clicks are blocked by disabling the view, because a disabled view does not
                // deliver clicks to its listener, so a listener left from an earlier bind stays
                // silent.
                holder.thnImage.setEnabled(mEnabled);
                if (mEnabled) {
                    // A new listener is made per bind, so a recycled holder reports the id of the
                    // model it now shows.
                    holder.thnImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mPhotoItemListener != null) {
                                mPhotoItemListener.onItemClick(v, model.getImageId());
                            }
                        }
                    });
                }
                break;
            case TYPE_TEND_ICON:
                // The camera icon follows the same enabled rule and also reports its model's image
                // id.
                holder.tendTextView.setEnabled(mEnabled);
                if (mEnabled) {
                    holder.tendTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mPhotoItemListener != null) {
                                mPhotoItemListener.onItemClick(v, model.getImageId());
                            }
                        }
                    });
                }
                break;
        }
    }

    /**
     * View holder class to hold the view that is being recycled by the recycler view
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thnImage;
        TendTextView tendTextView;

        /**
         * Finds only the view for its own type and leaves the other field null, so it must be
         * bound with the same type it was built with.
         */
        public ViewHolder(View view, int viewType) {
            super(view);

            switch (viewType) {
                case TYPE_IMAGE: {
                    this.thnImage = view.findViewById(R.id.thnImageView);
                    break;
                }

                case TYPE_TEND_ICON: {
                    this.tendTextView = view.findViewById(R.id.tendTextView);
                    // The icon text is set once when the holder is created because it is the same
                    // for every camera item.
                    this.tendTextView.setText(R.string.icon_camera);
                    break;
                }
            }
        }
    }

    /**
     * Interface that is used by the {@link #mPhotoItemListener} for communicating the user actions from the click listener
     */
    public interface PhotoItemListener {
        void onItemClick(View v, String imageId);
    }

    /**
     * notifyDataSetChanged rebinds every item so the new state reaches views already on screen;
     * like any RecyclerView update it has to run on the main thread.
     */
    public void setEnabled(boolean enabled) {
        this.mEnabled = enabled;
        notifyDataSetChanged();
    }
}
