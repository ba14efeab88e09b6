/*
 * Keeps received schedulers in two in-memory indexes: scheduler id to scheduler, and device id to
 * the set of that device's scheduler ids. addScheduler and removeScheduler update both indexes
 * together. As a result, every id in a device set has an entry in the first index, and no device
 * maps to an empty set. Lookups by device and the feed-filter check read through those id sets.
 */
package com.renriza.mobilesdk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

class SchedulerRegistry {

    /** stores all received/retrieved schedulers by Id. */
    private Hashtable<String, Scheduler> schedulersById;

    /** stores all received/retrieved scheduler ids by device id. */
    private Hashtable<String, HashSet<String>> idsByDeviceId;

    SchedulerRegistry() {
        // Hashtable throws on null keys, so getScheduler, removeScheduler and
        // getSchedulersForDevice need non-null arguments.
        schedulersById = new Hashtable<String, Scheduler>();
        idsByDeviceId = new Hashtable<String, HashSet<String>>();
    }

    Scheduler getScheduler(String forScedulerId) {
        return this.schedulersById.get(forScedulerId);
    }

    ArrayList<Scheduler> getSchedulersForDevice(String forDeviceId) {
        ArrayList<Scheduler> deviceSchedulers = new ArrayList<Scheduler>();
        // An unknown device gives an empty list, not null; the order follows the HashSet and is
        // not fixed.
        HashSet<String> schedulerIds = this.idsByDeviceId.get(forDeviceId);

        if (schedulerIds != null) {
            for (String schedulerId : schedulerIds) {
                deviceSchedulers.add(this.schedulersById.get(schedulerId));
            }
        }

        return deviceSchedulers;
    }

    void addScheduler(Scheduler scheduler) {
        String schedulerId = scheduler.getId();
        String deviceId = scheduler.getDeviceId();

        // A scheduler lacking either its own id or a device id is ignored rather than stored.
        if ((schedulerId != null) && (deviceId != null)) {
            // ensure it's not already there
            removeScheduler(schedulerId);

            // The old entry was removed just above, so a scheduler whose device changed is no
            // longer listed under its old device.
            this.schedulersById.put(schedulerId, scheduler);
            HashSet<String> deviceSchedulers = this.idsByDeviceId.get(deviceId);
            if (deviceSchedulers == null) {
                deviceSchedulers = new HashSet<String>();
            }
            deviceSchedulers.add(schedulerId);
            // The put is needed when the set was newly created above.
            this.idsByDeviceId.put(deviceId, deviceSchedulers);
        }
    }

    void removeScheduler(String schedulerId) {
        Scheduler oldScheduler = this.schedulersById.remove(schedulerId);
        if (oldScheduler != null) {
            String deviceId = oldScheduler.getDeviceId();
            HashSet<String> deviceSchedulers = this.idsByDeviceId.get(deviceId);
            if (deviceSchedulers != null) {
                deviceSchedulers.remove(schedulerId);
            }
            // Example: a device holding only id a loses a, its set becomes empty, and the device
            // key is removed.
            if ((deviceSchedulers == null) || deviceSchedulers.isEmpty()) {
                this.idsByDeviceId.remove(deviceId);
            }
        }
    }

    /** Checks if a device has an active filter scheduler for feed notifications.
     *  @param forFeedId the device id of the schedulers.
     *  @return whether the device has an active filter that is for the feed notification function.
     */
    boolean hasActiveFeedFilter(String forFeedId) {
        // The argument is looked up as a device id. The result is true only when at least one
        // scheduler there is active, a filter, and for the feed notification function.
        ArrayList<Scheduler> feedSchedulers = getSchedulersForDevice(forFeedId);
        if (feedSchedulers == null) {
            return false;
        }

        for(Scheduler scheduler : feedSchedulers) {
            if ((scheduler != null) &&
                scheduler.isActive() &&
                scheduler.isOfType(Scheduler.Type.FILTER) &&
                scheduler.isForFunction(Scheduler.Function.FEED_NOTIFICATION))
            {
                return true;
            }
        }

        return false;
    }
}
