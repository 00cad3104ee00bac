/*
 * Stores and reads push-notification subscriptions, favourites, marketing opt-in status and
 * marketing campaigns by forwarding each call to one of five injected managers. The class holds no
 * mutable state of its own. Writes that can collide with a concurrent insert of the same row go
 * through a retry loop: a single-attempt method calls the manager and turns Spring's
 * DataAccessException into SubscriptionException. When the root cause's message names one of the
 * known unique constraints, it returns null or false instead, so the loop calls it again. Most
 * reads and removals forward directly, and only some of them wrap database errors.
 */
package com.valtero.services.mobile.pns.subscription.storage.hibernate;

import com.valtero.mantis.performance.aspect.TracedMethod;
import com.valtero.services.mobile.pns.subscription.api.CampaignDetails;
import com.valtero.services.mobile.pns.subscription.api.DeviceDetails;
import com.valtero.services.mobile.pns.subscription.api.FavouriteNotificationSubscription;
import com.valtero.services.mobile.pns.subscription.api.MarketingNotificationSubscription;
import com.valtero.services.mobile.pns.subscription.api.MarketingReportingRepository;
import com.valtero.services.mobile.pns.subscription.api.NotificationType;
import com.valtero.services.mobile.pns.subscription.api.NotificationTypesAndStatus;
import com.valtero.services.mobile.pns.subscription.api.SportType;
import com.valtero.services.mobile.pns.subscription.api.Subscribers;
import com.valtero.services.mobile.pns.subscription.api.Subscription;
import com.valtero.services.mobile.pns.subscription.api.SubscriptionException;
import com.valtero.services.mobile.pns.subscription.api.SubscriptionRepository;
import com.valtero.services.mobile.pns.subscription.api.SubscriptionStatus;
import com.valtero.services.mobile.pns.subscription.api.ValidationException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;

/**
 * Core class responsible for handling marketing and event market notification subscriptions and offering
 * data to retrieve push information later.
 * 
 */
@Service("subscriptionRepository")
public final class SubscriptionRepositoryService implements SubscriptionRepository, MarketingReportingRepository {

    /**
     * Operation name used when tracing database method calls.
     */
    private static final String DATABASE_OPERATION = "database";

    private static final String ENDPOINT_SERVICE = "MobilePushEndpoint";

    /**
     * The logger is named with a "c." prefix before the fully qualified class name, so logging
     * configuration must target that prefixed name rather than the plain class name.
     */
    private static final Logger LOG = LoggerFactory.getLogger("c." + SubscriptionRepositoryService.class.getName());

    /**
     * Number of retries when saving subscriptions, marketing subscriptions or campaigns has failed.
     */
    private static final int MAX_RETRY = 5 * 5;

    /**
     * Matched case-insensitively against the root cause's message to recognise a device row
     * inserted by a concurrent transaction; both the subscription and the marketing update paths
     * check it.
     */
    private static final String DEVICE_CONSTRAINT_NAME = "U_REG_ID";

    /**
     * Constraint to be handled when trying to create a new push subscription that violates the unique key index.
     */
    private static final String SUBSCRIPTION_CONSTRAINT_NAME = "U_REGID_SUBTYPE_EVID";
    /**
     * Constraint to be handled when trying to create a new campaign that violates the unique key index.
     */
    private static final String CAMPAIGN_CONSTRAINT_NAME = "U_CMP_CODE";

    /**
     * Responsible for deleting, updating and creating devices. Encapsulates DB logic related specifically to devices.
     */
    @Resource(name = "deviceManager")
    private DeviceManager deviceManager;

    /**
     * Responsible for subscribing market or event to favourite and for managing related favourite notification types.
     */
    @Resource(name = "FavouriteSubscriptionManager")
    private FavouriteSubscriptionManager favouriteManager;
    /**
     * Responsible for managing market or event subscriptions.
     */
    @Resource(name = "SubscriptionManager")
    private SubscriptionManager subscriptionManager;

    /**
     * Responsible for managing marketing subscriptions.
     */
    @Resource(name = "MarketingSubscriptionManager")
    private MarketingSubscriptionManager marketingManager;

    /**
     * Responsible for managing marketing campaigns.
     */
    @Resource
    private MarketingReportingManager marketingReportingManager;

    /**
     * Trace tags are not derived from method names; for example unsubscribeApplication is traced
     * as unsubscribeAll, so searches for traces must use the tag strings.
     */
    @TracedMethod(operationName = DATABASE_OPERATION, serviceName = ENDPOINT_SERVICE, tags = {"CallType=subscribeByType"})
    @Override
    public List<String> subscribeByType(final String registrationId, final NotificationType subscriptionType,
            final List<Long> eventIdList, final DeviceDetails deviceDetails, final String clientApplicationVersion,
            final Integer applicationId) throws SubscriptionException {

        // Builds one request per event id, all sharing the same type, version and application;
        // eventIdList must not be null because its size is read here. For example, events [7, 9]
        // with type T give two requests, (T, 7) and (T, 9).
        List<SubscriptionRequest> requests = new ArrayList<SubscriptionRequest>(eventIdList.size());
        for (Long event : eventIdList) {
            requests.add(new SubscriptionRequest(subscriptionType, clientApplicationVersion, event, applicationId));
        }

        // Shares the retrying save path with subscribeByEvent; the two differ only in whether the
        // event or the notification type varies across requests.
        return activateSubscriptionsForType(registrationId, deviceDetails, requests);
    }

    /**
     * Package-private entry that fixes the retry budget at MAX_RETRY;
     * activateSubscriptionsForEvent does the same thing.
     */
    List<String> activateSubscriptionsForType(final String registrationId, final DeviceDetails deviceDetails,
            List<SubscriptionRequest> requests) throws SubscriptionException {

        return tryActivateSubscriptionsWithRetry(registrationId, deviceDetails, requests, MAX_RETRY);
    }

    /**
     * Tries to store the subscriptions a number of times just to reuse the unique ids in case the same device already
     * exists in this node or in any other node.
     * 
     * @param registrationId
     *            registrationId
     * @param deviceDetails
     *            deviceDetails
     * @param requests
     *            requests
     * @param maxAttempts
     *            maxAttempts
     * @return List<String> list of unique ids for all these subscriptions.
     * @throws SubscriptionException
     *             where the transactions can not be persisted
     */
    private List<String> tryActivateSubscriptionsWithRetry(final String registrationId,
            final DeviceDetails deviceDetails, List<SubscriptionRequest> requests, final int maxAttempts)
            throws SubscriptionException {

        // The condition is checked after the increment, so with maxAttempts 25 the save can run up
        // to 26 times; it stops at the first non-null list.
        int attempts = 0;
        List<String> uniqueIds;
        do {
            attempts++;
            // Every attempt sends the whole request list again, not only the rows that failed.
            uniqueIds = tryActivateSubscriptions(registrationId, deviceDetails, requests);
        } while (uniqueIds == null && attempts <= maxAttempts);

        // Null only if every attempt ended in a recognised constraint violation; any other failure
        // leaves the loop through an exception on its first occurrence.
        return uniqueIds;
    }

    /**
     * Takes care of persisting the device and subscriptions in the DB in a proper transaction.
     * 
     * @param registrationId
     *            registrationId
     * @param deviceDetails
     *            deviceDetails
     * @param requests
     *            requests
     * @return List<String> list of unique ids for all these subscriptions
     * @throws SubscriptionException
     *             where the device has been used by other registration before or any other general DB problem occurred.
     */
    protected List<String> tryActivateSubscriptions(final String registrationId, final DeviceDetails deviceDetails,
            List<SubscriptionRequest> requests) throws SubscriptionException, ValidationException {

        List<String> list;
        try {
            list = subscriptionManager.saveSubscriptions(registrationId, deviceDetails, requests);
        } catch (DataIntegrityViolationException de) {
            // getMostSpecificCause returns the root cause, typically the driver's SQL exception,
            // whose message is where the violated constraint's name appears.
            String message = de.getMostSpecificCause().getMessage();
            // Only the device key and the subscription key count as a race. A null message or any
            // other constraint fails at once. Both sides are upper-cased, so a message mentioning
            // "u_reg_id" still matches.
            if (message == null
                    || (!message.toUpperCase().contains(DEVICE_CONSTRAINT_NAME.toUpperCase()) && !message
                            .toUpperCase().contains(SUBSCRIPTION_CONSTRAINT_NAME.toUpperCase()))) {
                throw new SubscriptionException("Database reported error when creating subscriptions", de);
            }
            LOG.warn("Either the device or some subscriptions have been created by another transaction, "
                    + "will reuse the unique ids.");
            // Null signals tryActivateSubscriptionsWithRetry to call this method again.
            list = null;
        } catch (DataAccessException de) {
            // A device-threshold failure raised inside the data layer arrives wrapped in a
            // DataAccessException. It is reported as a ValidationException with its own message
            // rather than as a database error.
            if (de.getMostSpecificCause() instanceof DeviceThresholdExceededException) {
                DeviceThresholdExceededException ex = (DeviceThresholdExceededException) de.getMostSpecificCause();
                throw new ValidationException(ex.getMessage(), de);
            }
            throw new SubscriptionException("Database reported error when creating subscriptions", de);
        }

        return list;
    }

    @TracedMethod(operationName = DATABASE_OPERATION, serviceName = ENDPOINT_SERVICE, tags = {"CallType=unsubscribeAll"})
    @Override
    public int unsubscribeApplication(final String registrationId, final Integer applicationId)
            throws SubscriptionException {
        // Unlike getSubscriptionById, this does not translate DataAccessException, so such
        // failures reach the caller unchanged.
        return subscriptionManager.unsubscribeApplication(registrationId, applicationId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Subscribers getSubscribersForEvent(final Long eventId, final NotificationType subscriptionType, final List<Long> selectionIds) {
        // No tracing annotation and no exception translation; this is a plain pass-through to the
        // subscription manager.
        return subscriptionManager.getSubscribersForEvent(eventId, subscriptionType, selectionIds);
    }

    @TracedMethod(operationName = DATABASE_OPERATION, serviceName = ENDPOINT_SERVICE, tags = {"CallType=migrateSubscriptions"})
    @Override
    public int migrateSubscriptions(final String oldRegistrationId, final String newRegistrationId, final DeviceDetails deviceDetails)
            throws SubscriptionException {
        // Migration goes through the device manager rather than the subscription manager. It
        // receives both registration ids and the new device details, and database failures are not
        // wrapped here.
        return deviceManager.migrateDeviceSubscriptions(oldRegistrationId, newRegistrationId, deviceDetails);
    }

    @TracedMethod(operationName = DATABASE_OPERATION, serviceName = ENDPOINT_SERVICE, tags = { "CallType=subscribeByEvent"})
    @Override
    public List<String> subscribeByEvent(final String registrationId, final List<NotificationType> notificationTypes,
            final Long eventId, final DeviceDetails deviceDetails, final String clientAppVersion, final Integer applicationId) throws SubscriptionException {

        // Builds one request per notification type for the single event. For example, types [A, B]
        // on event 5 give (A, 5) and (B, 5); notificationTypes must not be null.
        List<SubscriptionRequest> requests = new ArrayList<SubscriptionRequest>(notificationTypes.size());
        for (NotificationType type : notificationTypes) {
            requests.add(new SubscriptionRequest(type, clientAppVersion, eventId, applicationId));
        }

        return activateSubscriptionsForEvent(registrationId, deviceDetails, requests);
    }

    List<String> activateSubscriptionsForEvent(String registrationId, DeviceDetails deviceDetails,
            List<SubscriptionRequest> requests) throws SubscriptionException {

        // Same retry budget as the per-type path, so both can call the save up to 26 times.
        return tryActivateSubscriptionsWithRetry(registrationId, deviceDetails, requests, MAX_RETRY);
    }

    @TracedMethod(operationName = DATABASE_OPERATION, serviceName = ENDPOINT_SERVICE, tags = { "CallType=unsubscribe"})
    @Override
    public int unsubscribe(final List<String> uniqueIds, final Integer applicationId) {
        // Returns the manager's count directly; no exception translation and no retry.
        return subscriptionManager.unsubscribe(uniqueIds, applicationId);
    }

    @TracedMethod(operationName = DATABASE_OPERATION, serviceName = ENDPOINT_SERVICE, tags = { "CallType=retrieveSubscription"})
    @Override
    public Subscription getSubscriptionById(final String uniqueId, final Integer applicationId)
            throws SubscriptionException {
        try {
            return subscriptionManager.getSubscriptionById(uniqueId, applicationId);
        } catch (DataAccessException e) {
            // Wraps only DataAccessException; other runtime failures from the manager pass through
            // as they are.
            throw new SubscriptionException("Database reported error when getting subscription by uniqueId", e);
        }
    }

    @TracedMethod(operationName = DATABASE_OPERATION, serviceName = ENDPOINT_SERVICE, tags = {"CallType=retrieveApplicationSubscriptions"})
    @Override
    public List<Subscription> getApplicationSubscriptions(final String registrationId, final Integer applicationId,
            final SubscriptionStatus status) throws SubscriptionException {
        try {
            return subscriptionManager.getApplicationSubscriptions(registrationId, applicationId, status);
        } catch (DataAccessException e) {
            // The registration id is put in the message so the failing device can be identified
            // from the exception alone.
            throw new SubscriptionException("Database reported error when retrieving application subscriptions for registrationId="
                    + registrationId, e);
        }
    }

    @TracedMethod(operationName = DATABASE_OPERATION, serviceName = ENDPOINT_SERVICE, tags = {"CallType=retrieveSubscriptionsByType"})
    @Override
    public List<Subscription> getSubscriptionsByType(final String registrationId, NotificationType type,
            final Integer applicationId, final SubscriptionStatus status) throws SubscriptionException {
        // Unlike getApplicationSubscriptions, database errors are not wrapped here even though
        // SubscriptionException is declared.
        return subscriptionManager.getSubscriptionsByType(registrationId, type, applicationId, status);
    }

    @TracedMethod(operationName = DATABASE_OPERATION, serviceName = ENDPOINT_SERVICE, tags = {"CallType=retrieveSubscriptionsByEvent"})
    @Override
    public List<Subscription> getSubscriptionsByEvent(final String registrationId, final Long eventId,
            final Integer applicationId, final SubscriptionStatus status) throws SubscriptionException {
        return subscriptionManager.getSubscriptionsByEvent(registrationId, eventId, applicationId, status);
    }

    @TracedMethod(operationName = DATABASE_OPERATION, serviceName = ENDPOINT_SERVICE, tags = { "CallType=updateMarketingNotificationsStatus"})
    @Override
    public void updateMarketingSubscription(final String registrationId, final DeviceDetails deviceDetails,
            final int applicationId, final long accountId, final long softwareVendorId, final boolean active)
            throws SubscriptionException {

        // log timing of the database update
        long now = System.currentTimeMillis();
        try {
            // accountId and softwareVendorId are passed in swapped order relative to this method's
            // parameters, because updateMarketingData takes softwareVendorId first.
            updateMarketingData(registrationId, deviceDetails, applicationId, softwareVendorId, accountId, active,
                    MAX_RETRY);
        } finally {

            // The finally block logs the elapsed milliseconds whether the update succeeded or
            // threw; the six values are passed as an Object array to fill the six placeholders.
            LOG.info("perf=dbUpdateMarketingSubscription regId={} appId={} softVendorId={} accountId={} active={} time={}",
                    new Object[] { registrationId, applicationId,
                    softwareVendorId, accountId, active, System.currentTimeMillis() - now });
        }
    }

    @TracedMethod(operationName = DATABASE_OPERATION, serviceName = ENDPOINT_SERVICE, tags = {"CallType=retrieveMarketingNotificationStatus"})
    @Override
    public List<MarketingNotificationSubscription> getMarketingNotificationStatus(List<Long> accountIds)
            throws SubscriptionException {

        // Start time for the elapsed-time log in the finally block.
        long now = System.currentTimeMillis();

        try {
            return marketingManager.retrieveMarketingSubscriptions(accountIds);
        } catch (DataAccessException e) {
            // Only the number of accounts goes into the message, not the ids themselves.
            throw new SubscriptionException("Database reported error when retrieving marketing subscriptions;"
                    + "accountsNumber=" + accountIds.size(), e);
        } finally {
            // accountIds must not be null, since its size is read here on every path; a null list
            // would throw from the finally block and replace any exception already in flight.
            LOG.info("perf=dbRetrieveMarketingSubscriptions accountIds={}, time={}", accountIds.size(),
                    System.currentTimeMillis() - now);
        }

    }

    /**
     * 
     * @param registrationId
     *            registrationId
     * @param applicationId
     *            applicationId
     * @param softwareVendorId
     *            softwareVendorId
     * @param accountId
     *            accountId
     * @param active
     *            active
     * @param maxRetry
     *            maxRetry
     * @throws SubscriptionException
     *             in case of database failure of device uniqueness problems
     */
    void updateMarketingData(final String registrationId, final DeviceDetails deviceDetails,
            final int applicationId, final long softwareVendorId, final long accountId, final boolean active,
            final int maxRetry)
            throws SubscriptionException {
        // Same loop shape as the subscription retry: up to maxRetry + 1 calls, ending after the
        // first call that reports success. The method returns no result either way.
        int attempts = 0;
        boolean updated;
        do {
            attempts++;
            updated = tryUpdateMarketingData(registrationId, deviceDetails, applicationId,
                    softwareVendorId, accountId, active);
        } while (!updated && attempts <= maxRetry);

    }

    private boolean tryUpdateMarketingData(final String registrationId, final DeviceDetails deviceDetails,
            final int applicationId, final long softwareVendorId, final long accountId, final boolean active)
            throws SubscriptionException {
        boolean updated;
        try {
            marketingManager.updateMarketingSubscription(registrationId, deviceDetails, applicationId, softwareVendorId,
                    accountId, active);
            // Reaching this line means the manager call returned without throwing.
            updated = true;
        } catch (DataIntegrityViolationException de) {
            String message = de.getMostSpecificCause().getMessage();
            // Only the device constraint is treated as a race on this path; a violation of any
            // other key, including the subscription key, fails immediately.
            if (message == null || !message.toUpperCase().contains(DEVICE_CONSTRAINT_NAME.toUpperCase())) {
                throw new SubscriptionException("Database reported error when updating marketing notification status"
                        + " for registrationId=" + registrationId, de);
            }
            LOG.warn("The device has been created by another transaction, will reuse the unique id.");
            // False makes updateMarketingData call this method again.
            updated = false;
        } catch (DataAccessException de) {
            // Any other database failure ends the retry loop at once.
            throw new SubscriptionException("Database reported error when updating marketing notification status "
                    + "for registrationId=" + registrationId, de);
        }
        return updated;
    }

    @TracedMethod(operationName = DATABASE_OPERATION, serviceName = ENDPOINT_SERVICE, tags = {"CallType=subscribeFavourites"})
    @Override
    public List<Long> subscribeFavourite(final String registrationId,
            final List<FavouriteNotificationSubscription> favourites,
            final List<NotificationTypesAndStatus> allNotificationsTypesStatuses, final DeviceDetails deviceDetails,
            final String clientAppVersion, final Integer applicationId) throws SubscriptionException {
        try {
            // Favourites have no retry. Every DataAccessException, including a unique-constraint
            // violation, becomes a SubscriptionException.
            return favouriteManager.subscribeFavourite(registrationId, favourites, allNotificationsTypesStatuses,
                    deviceDetails, clientAppVersion, applicationId);
        } catch (DataAccessException de) {
            throw new SubscriptionException("Database reported error when subscribing favourites"
                    + " for registrationId=" + registrationId, de);
        }
    }

    @TracedMethod(operationName = DATABASE_OPERATION, serviceName = ENDPOINT_SERVICE, tags = {"CallType=retrieveFavourites"})
    @Override
    public List<FavouriteNotificationSubscription> retriveFavouritesBySelectionIds(final String registrationId,
            final List<Long> selectionIdsList, final Integer applicationId) {
        // Database errors pass through unwrapped, and the method declares no checked exception.
        return this.favouriteManager.retriveFavouritesBySelectionIds(registrationId, selectionIdsList, applicationId);
    }

    @TracedMethod(operationName = DATABASE_OPERATION, serviceName = ENDPOINT_SERVICE, tags = {"CallType=removeFavourites"})
    @Override
    public void removeFavourites(final String registrationId, final List<Long> subscriptionIds,
            final Integer applicationId) {
        // The manager takes applicationId before the id list, the reverse of this method's
        // parameter order.
        this.favouriteManager.removeFavourites(registrationId, applicationId, subscriptionIds);
    }

    @TracedMethod(operationName = DATABASE_OPERATION, serviceName = ENDPOINT_SERVICE, tags = {"CallType=updateNotificationTypeStatus"})
    @Override
    public void updateNotificationTypeStatus(final String registrationId,
            final List<NotificationTypesAndStatus> allNotificationsTypesStatus, final Integer applicationId) throws SubscriptionException {
        try {
            // The manager call is wrapped so that database errors reach callers as
            // SubscriptionException, matching the declared signature.
            this.favouriteManager.updateNotificationTypeStatus(registrationId, allNotificationsTypesStatus,
                    applicationId);
            return;
        } catch (DataAccessException de) {
            throw new SubscriptionException("Database reported error when updating notification types status"
                    + " for registrationId=" + registrationId, de);
        }
    }

    @TracedMethod(operationName = DATABASE_OPERATION, serviceName = ENDPOINT_SERVICE, tags = {"CallType=retriveFavouritesByCriteria"})
    @Override
    public List<FavouriteNotificationSubscription> retriveFavouritesByCriteria(final String registrationId,
            final List<Long> selectionIdsList, final SportType sportType, final int applicationId) {
        // applicationId is a primitive int here, so callers cannot pass null, unlike the Integer
        // used by the other favourite methods.
        return this.favouriteManager.retriveFavouritesByCriteria(registrationId, selectionIdsList, sportType, applicationId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long ensureCampaignExists(final CampaignDetails campaignDetails) throws SubscriptionException {
        // Creation is retried up to MAX_RETRY times, and the Long result is unboxed to the
        // declared long return type.
        return tryCreateCampaignWithRetry(campaignDetails, MAX_RETRY);
    }

    /**
     * Attempts to create the campaignDetail a few times to make sure that it is actually created
     * even if concurrency problems occur.
     * 
     * @param campaignDetails
     *            {details}
     * @param maxAttempts
     *            {maxAttempts]
     * @return Long
     * @throws SubscriptionException
     *             where unable to persist the campaign
     */
    private Long tryCreateCampaignWithRetry(CampaignDetails campaignDetails, int maxAttempts)
            throws SubscriptionException {

        // The condition uses a strict less-than, so with maxAttempts 25 the campaign creation runs
        // at most 25 times, one fewer than the other retry loops.
        int attempt = 0;
        Long result;
        do {
            attempt++;
            result = tryCreateCampaign(campaignDetails);
        } while (result == null && attempt < maxAttempts);

        // Null if every attempt hit the campaign code constraint.
        return result;
    }

    /**
     * Attempts to create the marketing campaignDetails.
     * In case of unique key violation, null is returned, otherwise exception is thrown.
     * 
     * @param campaignDetails
     *            {details}
     * @return Long
     * @throws SubscriptionException
     *             where unable to persist the campaign
     */
    private Long tryCreateCampaign(CampaignDetails campaignDetails) throws SubscriptionException {
        Long campaignId;
        try {
            // attempts to create a campaign
            campaignId = marketingReportingManager.createCampaignIfNeeded(campaignDetails);
        } catch (DataIntegrityViolationException dive) {
            // The root cause's message is checked for the constraint name, as in the subscription
            // path.
            String message = dive.getMostSpecificCause().getMessage();
            // Only the campaign code key counts as a race; a null message or any other constraint
            // is reported as a failure.
            if (message == null || !message.toUpperCase().contains(CAMPAIGN_CONSTRAINT_NAME.toUpperCase())) {
                throw new SubscriptionException(
                        "Database reported problem when creating marketing campaign; campaignName="
                                + campaignDetails.getCampaignCode(), dive);
            }
            LOG.warn("The campaign campaignName={} may have been created by another transaction", campaignDetails
                    .getCampaignCode());
            // Null makes tryCreateCampaignWithRetry call createCampaignIfNeeded again for the same
            // details.
            campaignId = null;
        } catch (DataAccessException dae) {
            // Any other database problem stops retrying at once; the campaign code is included in
            // the message.
            throw new SubscriptionException("Database reported problem when creating marketing campaign;"
                    + " campaignName=" + campaignDetails.getCampaignCode(), dae);
        }
        return campaignId;
    }

    @Override
    public boolean updateCampaignStatus(final CampaignDetails campaignDetails) {
        // No tracing annotation and no exception translation; the manager's boolean is returned as
        // is.
        return marketingReportingManager.updateCampaignStatus(campaignDetails);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public com.valtero.services.mobile.pns.subscription.api.ProcessingStatus getStatus(final long campaignId) {
        // The return type is fully qualified rather than imported.
        return marketingReportingManager.getStatus(campaignId);
    }

    @Override
    public boolean addAccountsToCampaign(final long campaignId, final List<Long> accountIds) {
        // Database errors pass through unwrapped; the boolean comes straight from the manager.
        return marketingReportingManager.addAccountsToCampaign(campaignId, accountIds);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Long> retrieveAccountsByCampaignId(final long campaignId) {
        // Plain delegation with no exception translation.
        return marketingReportingManager.retrieveAccountsByCampaignId(campaignId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Long> retrieveAccountsThatTurnedOffMktNotifications(final long campaignId) {
        // Plain delegation with no exception translation, like the other reporting reads.
        return marketingReportingManager.retrieveAccountsThatTurnedOffMktNotifications(campaignId);
    }

    @Override
    public List<CampaignDetails> getProcessingCampaignsByDate(final Date time) {
        // The date is forwarded unchanged to the manager.
        return marketingReportingManager.getProcessingCampaignsByDate(time);
    }
}
