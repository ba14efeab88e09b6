/*
 * Checks that ObjectDiffer.difference returns a DeviceSettings holding only the changed fields,
 * and null when nothing changed. It also checks that ObjectMerger.overlay of that diff onto the
 * cached copy gives back the edited settings. Results are compared as Gson JSON trees, not as
 * objects.
 */
package com.renriza.mobilesdk;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** ObjectDiffer and ObjectMerger on device settings, as DevicesRequestHandler uses them. */
public class SettingsDiffMergeTest {

    private static final Gson GSON = JsonMapper.getDefaultGson();

    /**
     * Single quotes keep the literal readable; they are replaced with double quotes before
     * parsing.
     */
    private static final String CACHED = "{'displayName':'Porch','timeZone':'Europe/Oslo',"
            + "'cam':{'res':'720p','rotation':0,'motionSens':3,'viewState':{'cam':1},"
            + "'motionService':{'notification':{'push':true,'email':true}}},"
            + "'mic':{'enabled':true,'eventsEnabled':true,'eventSens':2},"
            + "'spk':{'vol':5}}";

    private static JsonElement json(Object o) {
        return new JsonParser().parse(GSON.toJson(o));
    }

    @Test
    public void diffCarriesOnlyTheChangesAndMergingItBackGivesTheNewSettings() {
        DeviceSettings cached = GSON.fromJson(CACHED.replace('\'', '"'), DeviceSettings.class);
        DeviceSettings edited = cached.clone();
        assertNull("nothing changed", ObjectDiffer.difference(cached, edited));

        // The expected diff holds eventSens 7, push set to false and the whole new mic service;
        // unchanged fields such as email true under cam stay out, and the nulled viewState adds no
        // entry.
        edited.getMicSettings().setEventSensitivity(7);
        edited.getCamSettings().getMotionServiceSettings().getNotificationSettings().setPushNotificationEnabled(false);
        NotificationSettings micAlerts = new NotificationSettings();
        micAlerts.setEmailNotificationEnabled(true);
        DeviceServiceSettings micService = new DeviceServiceSettings();
        micService.setNotificationSettings(micAlerts);
        edited.getMicSettings().setDeviceServiceSettings(micService);
        // updateDevice clears the view state before diffing so that it never goes out.
        edited.getCamSettings().setViewState(null);

        DeviceSettings diff = (DeviceSettings) ObjectDiffer.difference(cached, edited);

        assertEquals(new JsonParser().parse(("{'cam':{'motionService':{'notification':{'push':false}}},"
                + "'mic':{'eventSens':7,'eventService':{'notification':{'email':true}}}}").replace('\'', '"')),
                json(diff));

        // The overlay keeps the cached viewState because the null in edited isn't part of the
        // diff, so the expected JSON puts the cached view state back before the comparison.
        JsonElement expected = json(edited);
        expected.getAsJsonObject().getAsJsonObject("cam").add("viewState", json(cached.getCamSettings().getViewState()));
        ObjectMerger.overlay(cached, diff);
        assertEquals(expected, json(cached));
    }
}
