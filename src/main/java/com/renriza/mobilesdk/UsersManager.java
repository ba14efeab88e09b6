/*
 * Serves as the entry point for current-user account operations: fetching and updating the user,
 * sending or resending email verification, and reading or changing email subscriptions. Each
 * public request method takes a new id from generateRequestId and passes it, with its arguments
 * and listener, to the UsersRequestHandler owned by the instance. The current user itself is read
 * from AuthenticationManager. The subscription list is a cached field that is replaced through the
 * package-private setEmailSubscriptions.
 */
package com.renriza.mobilesdk;

import java.util.ArrayList;
import java.util.List;

public class UsersManager extends PendingStateStore
{
     /*
     * Events
     */

    public interface OnUserRetrievalFinishedListener extends ApiMarker
    {
        void onUserRetrievalSucceeded(RenrizaUser renrizaUser);
        void onUserRetrievalFailed(
            int responseCode,
            ErrorResponse errorResponse);
    }

    public interface OnUserUpdateListener extends ApiMarker
    {
        void onUserUpdateSucceeded();
        void onUserUpdateFailed(
            int responseCode,
            ErrorResponse errorResponse);
    }


    public interface EmailSubscriptionListListener extends ApiMarker
    {
        void onEmailSubscriptionListRetrievalSucceeded();
        void onEmailSubscriptionListRetrievalFailed(
            int responseCode,
            ErrorResponse errorResponse);
    }


    public interface EmailSubscriptionUpdateListener extends ApiMarker
    {
        void onEmailSubscriptionUpdateSucceeded();
        void onEmailSubscriptionUpdateFailed(
            int responseCode,
            ErrorResponse errorResponse);
    }


    public interface EmailVerificationListener extends ApiMarker
    {
        void onEmailVerificationSucceeded();
        void onEmailVerificationFailed(
            int responseCode,
            ErrorResponse errorResponse);
    }


    /*
     * Static values.
     */

    private static UsersManager instance = new UsersManager();


    /*
     * Attributes
     */

    private UsersRequestHandler requestSender;
    /**
     * Starts empty rather than null, so getEmailSubscriptionList returns an empty list until
     * another list is stored.
     */
    private List<EmailSubscription> emailSubscriptions = new ArrayList<EmailSubscription>();


    /*
     * Methods
     */

    private UsersManager()
    {
        // Each manager instance builds its own handler, so init also replaces the handler.
        requestSender = new UsersRequestHandler();
    }


    public static void init()
    {
        // Swaps in a fresh instance with a new handler and an empty subscription list; references
        // obtained earlier from getInstance still point at the old object.
        instance = new UsersManager();
    }


    public static UsersManager getInstance()
    {
        return instance;
    }


    public void retrieveCurrentUser(OnUserRetrievalFinishedListener listener)
    {
        String requestId = generateRequestId();
        requestSender.retrieveCurrentUser(requestId, listener);
    }


    public void updateCurrentUser(OnUserUpdateListener listener)
    {
        String requestId = generateRequestId();
        // No user object is passed; the handler receives only the request id and the listener.
        requestSender.updateCurrentUser(requestId, listener);
    }


    public void sendEmailVerification(
            String email,
            String requestorDisplayName,
            EmailVerificationListener listener)
    {
        String requestId = generateRequestId();
        requestSender.verifyEmail(
            requestId,
            email,
            requestorDisplayName,
            listener);
    }

    public void resendEmailVerification(
            EmailVerificationListener listener)
    {
        String requestId = generateRequestId();
        requestSender.resendEmailVerification(
                requestId,
                listener);
    }

    public void retrieveCurrentUserEmailSubscriptionList(
            UsersManager.EmailSubscriptionListListener listener)
    {
        String requestId = generateRequestId();
        requestSender.retrieveEmailSubscriptionList(requestId, listener);
    }


    public void updateCurrentUserEmailSubscription(
            EmailSubscription subscription,
            EmailSubscriptionUpdateListener listener)
    {
        String requestId = generateRequestId();
        requestSender.updateEmailSubscription(requestId, subscription, listener);
    }


    /**
     * Returns null when AuthenticationManager.getInstance yields null, and otherwise whatever that
     * manager reports as the current user.
     */
    public RenrizaUser getCurrentUser()
    {
        AuthenticationManager authenticationManager = AuthenticationManager.getInstance();

        if(authenticationManager == null)
        {
            return null;
        }

        return authenticationManager.getCurrentUser();
    }


    public List<EmailSubscription> getEmailSubscriptionList()
    {
        // Returns the stored list itself, so changes a caller makes to it are seen by later
        // callers.
        return emailSubscriptions;
    }

    void setEmailSubscriptions(List<EmailSubscription> emailSubscriptions)
    {
        // Stores the reference as given; passing null makes getEmailSubscriptionList return null.
        this.emailSubscriptions = emailSubscriptions;
    }

}
