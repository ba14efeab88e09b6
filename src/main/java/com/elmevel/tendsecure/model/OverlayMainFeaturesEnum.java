/*
 * Pairs the single-tap audio hint and the double-tap video hint with a help text string id and a
 * drawable id, both fixed per constant.
 */
package com.elmevel.tendsecure.model;

import com.elmevel.tendsecure.R;

public enum OverlayMainFeaturesEnum {

    PAGE_4(R.string.tap_audio_help, R.drawable.circle_o_h),
    PAGE_5(R.string.double_tap_video_help, R.drawable.double_circle);

    private int pageTextId;
    private int pageImageId;
    OverlayMainFeaturesEnum(int pageTextId, int pageImageId) {
        this.pageTextId = pageTextId;
        this.pageImageId = pageImageId;
    }

    public int getPageTextId() {
        return pageTextId;
    }

    public int getPageImageId() {
        return pageImageId;
    }
}
