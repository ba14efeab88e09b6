package com.elmevel.tendsecure.model;

import android.graphics.Bitmap;

/**
 * One tile of the face photo grid. The view type is one of FacePhotosAdapter's TYPE_ constants;
 * the bitmap stays null until the image has been loaded.
 */
public class FacePhotoModel {

    private String mImageId;
    private Bitmap mBitmap;
    private int mViewType;

    public FacePhotoModel(String imageId, int viewType) {
        this(imageId, null, viewType);
    }

    public FacePhotoModel(String imageId, Bitmap bitmap, int viewType) {
        this.mImageId = imageId;
        this.mBitmap = bitmap;
        this.mViewType = viewType;
    }

    public String getImageId() {
        return mImageId;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
    }

    public int getViewType() {
        return mViewType;
    }
}
