package com.elmevel.tendsecure.util;

import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.Scheduler;
import com.renriza.mobilesdk.SchedulersApiListener;
import com.renriza.mobilesdk.SchedulersManager;

import java.util.Date;
import java.util.List;

public class TendSchedulersManager extends SchedulersManager {

    // Request IDs used for the api calls
    public final String SCHED_REQ_ID_QUERY_LIST = "SCHED_REQ_ID_QUERY_LIST";
    public final String SCHED_REQ_ID_ADD = "SCHED_REQ_ID_ADD";
    public final String SCHED_REQ_ID_UPDATE = "SCHED_REQ_ID_UPDATE";
    public final String SCHED_REQ_ID_DELETE = "SCHED_REQ_ID_DELETE";

    public TendSchedulersManager(final String userName, final String password, final SchedulersApiListener apiListener) {
        super(userName, password, apiListener);
    }

    /**
     * Returns the most recently modified notification filter scheduler for the specified device.
     * If none exists, a new scheduler instance with all of the default values set is returned.
     *
     * @param nvrId the device id
     * @return the current or a default scheduler
     */
    public Scheduler getCurrentScheduler(final String nvrId) {
        // Retrieve the scheduler list from the system
        final List<Scheduler> schedulers = getSchedulers(nvrId);

        // Get most recently created/updated scheduler
        Scheduler selectedScheduler = null; // default
        if (schedulers != null) {
            for (Scheduler scheduler : schedulers) {
                if (scheduler == null || !scheduler.isForFunction(Scheduler.Function.FEED_NOTIFICATION) || !scheduler.isOfType(Scheduler.Type.FILTER))
                    continue;

                if (selectedScheduler == null) {
                    selectedScheduler = scheduler; // first filter scheduler
                    continue;
                }

                final Date newSchedLastModTime = scheduler.getLastModTime();
                final Date selectedSchedLastModTime = selectedScheduler.getLastModTime();
                if (newSchedLastModTime == null || (selectedSchedLastModTime != null && !newSchedLastModTime.after(selectedSchedLastModTime)))
                    continue;

                selectedScheduler = scheduler; // scheduler with newer lastModTime
            }
        }

        if (selectedScheduler != null)
            return selectedScheduler;

        // Get a new scheduler with the default settings
        final Scheduler defaultScheduler = new Scheduler();
        setDefaultSchedulerValues(nvrId, defaultScheduler);
        return defaultScheduler;
    }

    /**
     * Sets the default values for a scheduler
     *
     * @param nvrId the device id
     * @param scheduler the scheduler to fill in
     */
    private void setDefaultSchedulerValues(final String nvrId, final Scheduler scheduler) {
        scheduler.setDeviceId(nvrId);
        scheduler.setFunction(Scheduler.Function.FEED_NOTIFICATION);
        scheduler.setType(Scheduler.Type.FILTER);
        scheduler.setStatus(Scheduler.Status.INACTIVE);
        scheduler.setStartTime("00:00:00");
        scheduler.setEndTime("00:00:00");
        // Set all days of the week by default (i.e. 24/7 scheduled as default)
        scheduler.setMondayScheduled(true);
        scheduler.setTuesdayScheduled(true);
        scheduler.setWednesdayScheduled(true);
        scheduler.setThursdayScheduled(true);
        scheduler.setFridayScheduled(true);
        scheduler.setSaturdayScheduled(true);
        scheduler.setSundayScheduled(true);
    }

    /**
     * This method will set the current scheduler to INACTIVE and update the scheduler on the server
     * (not necessary to specify a scheduler status value before making this call).
     *
     * @param nvrId the device id
     * @return true if making the API call, false if the current scheduler has no id
     */
    public boolean deactivateLatestScheduler(final String nvrId) {
        final Scheduler scheduler = getCurrentScheduler(nvrId);
        if (scheduler != null) {
            final String schedulerId = scheduler.getId();
            if (schedulerId != null) {
                scheduler.setStatus(Scheduler.Status.INACTIVE);
                updateScheduler(SCHED_REQ_ID_UPDATE, schedulerId, scheduler, null);
                return true;
            }
            else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Sends the scheduler to the server to add a new scheduler or update an existing one.
     *
     * @param scheduler the scheduler to send
     */
    public void sendSchedulerOperationRequest(final Scheduler scheduler) {
        final String schedulerId = scheduler.getId();
        if (schedulerId == null) {
            // Add new scheduler
            LogUtils.println("add new scheduler");

            addScheduler(SCHED_REQ_ID_ADD, scheduler, null);
        } else {
            // Update existing scheduler
            LogUtils.println("update scheduler, schedulerId:" + schedulerId);
            updateScheduler(SCHED_REQ_ID_UPDATE, schedulerId, scheduler, null);
        }
    }

    /**
     * Deletes all notification filter schedulers for the given device excluding the specified scheduler.
     *
     * @param sched the scheduler to keep
     */
    public void deleteAllOtherNotificationSchedulers(final Scheduler sched) {
        final String schedId = sched.getId();

        // Get all of the device schedulers and delete all filter schedulers excluding the one with the specified schedId
        final List<Scheduler> schedulers = getSchedulers(sched.getDeviceId());
        if (schedulers == null)
            return;
        for (final Scheduler s : schedulers) {
            if (s == null || !s.isForFunction(Scheduler.Function.FEED_NOTIFICATION) || !s.isOfType(Scheduler.Type.FILTER))
                continue;
            final String sId = s.getId();
            if (sId == null || (schedId != null && schedId.equals(sId)))
                continue;
            LogUtils.println("===== deleting scheduler with ID '+" + sId + "'");
            deleteScheduler(SCHED_REQ_ID_DELETE, sId, null);
        }
    }

}
