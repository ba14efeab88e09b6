/*
 * Pairs each onboarding page with a text string id and an image drawable id.
 */
package com.elmevel.tendsecure.model;

import com.elmevel.tendsecure.R;

public enum  OnboardFeaturePagesEnum {

    /**
     * PAGE_1 stores 0 for both ids; 0 is never a valid Android resource id, so no text or image
     * loads from it.
     */
    PAGE_1(0, 0),
    PAGE_2(R.string.onboard_feature_page_2_text, R.drawable.baby_sleeping),
    PAGE_3(R.string.onboard_feature_page_3_text, R.drawable.timeline_events_screenshot),
    PAGE_5(R.string.onboard_feature_page_5_text, R.drawable.parent_base_units);



    private int mPageTextId;
    private int mPageImageId;


    OnboardFeaturePagesEnum(int pageTextId, int pageImageId) {
        this.mPageTextId = pageTextId;
        this.mPageImageId = pageImageId;
    }


    public int getTextId(){
        return mPageTextId;
    }

    public int getImageId() {
        return mPageImageId;
    }
}
