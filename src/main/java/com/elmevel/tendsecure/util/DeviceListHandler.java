/*
 * A single shared listener turns DevicesManager's device-list callbacks into
 * DeviceListRetrievedEvent posts on the default EventBus, true on success and false on failure;
 * subscribers get only that flag, not the HTTP error code or error response.
 */
package com.elmevel.tendsecure.util;

import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.elmevel.tendsecure.events.DeviceListRetrievedEvent;

import org.greenrobot.eventbus.EventBus;

public class DeviceListHandler implements DevicesManager.DeviceListListener{
    private static final DeviceListHandler handler = new DeviceListHandler();
    public static DevicesManager.DeviceListListener getInstance(){
        return handler;
    }
    @Override
    public void onDeviceListRetrievalSucceeded() {
        EventBus.getDefault().post(new DeviceListRetrievedEvent(true));
    }

    @Override
    public void onDeviceListRetrievalFailed(int httpErrorCode, ErrorResponse errorResponse) {
        EventBus.getDefault().post(new DeviceListRetrievedEvent(false));
    }
}
