package com.elmevel.tendsecure.host;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone has Google Play services installed and up to date, which the app checks after a
 * login. Robolectric's phone has none; robolectric.properties gives every test this one.
 */
@Implements(GoogleApiAvailability.class)
public class PlayServicesPhone {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
