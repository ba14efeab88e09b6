package com.renriza.mobilesdk;

import java.util.List;

/**
 * Results of SchedulersManager requests. The first argument is the sync token the request was
 * registered with; failures carry the HTTP code and the response body text (empty without one).
 */
public interface SchedulersApiListener {
    void onSchedulerListReceived(String syncToken, List<Scheduler> schedulers);

    void onSchedulerListLoadingFailed(String syncToken, int responseCode, String errorMessage);

    void onSchedulerReceived(String syncToken, Scheduler scheduler);

    void onSchedulerLoadingFailed(String syncToken, int responseCode, String errorMessage);

    void onSchedulerUpdated(String syncToken, Scheduler scheduler);

    void onSchedulerUpdateFailed(String syncToken, int responseCode, String errorMessage);

    void onSchedulerAdded(String syncToken, Scheduler scheduler);

    void onSchedulerAddFailed(String syncToken, int responseCode, String errorMessage);

    void onSchedulerDeleted(String syncToken);

    void onSchedulerDeleteFailed(String syncToken, int responseCode, String errorMessage);
}
