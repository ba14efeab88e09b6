/*
 * Holds an AppSettingsModel given at construction and returns it through getModel.
 */
package com.elmevel.tendsecure.events;

import com.elmevel.tendsecure.model.AppSettingsModel;

public class ASGearClickEvent {
    private AppSettingsModel model;

    public ASGearClickEvent(AppSettingsModel model) {
        this.model = model;
    }

    public AppSettingsModel getModel() {
        return model;
    }
}
