/*
 * Fetches the device list through DevicesManager, using itself as a do-nothing listener when the
 * manager has none registered.
 */
package com.renriza.mobilesdk;

public class DevicesHelper implements DevicesManager.DeviceListListener
{
    @Override
    public void onDeviceListRetrievalSucceeded()
    {

    }

    @Override
    public void onDeviceListRetrievalFailed(int httpStatusCode, ErrorResponse errorResponse)
    {

    }

    /**
     * Does nothing when getInstance returns null; otherwise the manager's own listener takes
     * priority over this one.
     */
    public void retrieveDeviceList()
    {
        if (DevicesManager.getInstance() == null)
            return;

        DevicesManager.DeviceListListener listener = DevicesManager.getInstance().getDeviceListListener();
        if (listener == null)
            listener = this;

        DevicesManager.getInstance().retrieveDeviceList(null, listener);
    }
}
