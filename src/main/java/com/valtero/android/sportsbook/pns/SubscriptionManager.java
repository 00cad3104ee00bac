/*
 * Keeps this device's push-notification subscriptions in step with a remote service by building
 * Pns request messages and sending them through a DiffusionConnector, while the user's chosen
 * notification types and marketing flag are mirrored in shared preferences. One lazily created
 * instance holds the connector, application id and push registration id, so changeBasicParams must
 * run before getInstance or reset creates that instance; the constructor copies the static values
 * only at that moment. Every request starts in createRequestMessageBuilder, which stamps the
 * method name, a unique request id and the application id. Some calls send and return at once,
 * while others wait on sendMessageSync and turn the reply into lists or a success flag.
 * updateNotificationsTypeStatus chains preference updates, a global status push, a lookup by type
 * and a re-subscription for each event.
 */
package com.valtero.android.sportsbook.pns;

import android.util.Log;

import com.valtero.android.sportsbook.SportsbookApplication;
import com.valtero.android.sportsbook.data.pns.Favourite;
import com.valtero.android.sportsbook.data.pns.PnsSubscription;
import com.valtero.android.sportsbook.diffusion.DiffusionConnector;
import com.valtero.android.sportsbook.preferences.SportsbookSharedPreferences;
import com.urbanairship.push.PushManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SubscriptionManager {
    /**
     * Fixed table from sport to the notification types that belong to it, filled once in the
     * static block below. It is used to list a sport's types and to find the sport for a given
     * type.
     */
    public static final Map<Pns.SportType, Set<Pns.SportNotificationType>> allNotifs;
    /**
     * Stays null while the push registration id or the preferences are unavailable, so getInstance
     * can return null and callers must check.
     */
    private static SubscriptionManager instance = null;
    private static final String USER_AGENT = "Android/TestPrototype_ExampleBook";
    private static final String OS_NAME = "Android";
    private final DiffusionConnector diffusionConnector;
    private final Integer applicationId;
    private final String registrationId;
    private final SportsbookSharedPreferences wrapperPrefs;
    /**
     * Read only when an instance is created. Later calls to changeBasicParams reach an existing
     * instance only after reset.
     */
    private static DiffusionConnector diffusionConnectorSt = null;
    private static Integer applicationIdSt = null;
    /**
     * Last request id handed out. It is static and guarded by the class lock, so ids keep rising
     * across reset and across threads.
     */
    private static long lastRequestTime = 0;

    static {
        allNotifs = new HashMap<Pns.SportType, Set<Pns.SportNotificationType>>(3);
        allNotifs.put(Pns.SportType.FOOTBALL, new HashSet<Pns.SportNotificationType>(Arrays.asList(new Pns.SportNotificationType[] {
                Pns.SportNotificationType.FOOTBALL_FINAL_SCORE,
                Pns.SportNotificationType.FOOTBALL_HALF_TIME,
                Pns.SportNotificationType.FOOTBALL_KICK_OFF,
                Pns.SportNotificationType.FOOTBALL_RED_CARD,
                Pns.SportNotificationType.FOOTBALL_SCORE_CHANGE
        })));
        allNotifs.put(Pns.SportType.TENNIS, new HashSet<Pns.SportNotificationType>(Arrays.asList(new Pns.SportNotificationType[] {
                Pns.SportNotificationType.TENNIS_END_OF_SET,
                Pns.SportNotificationType.TENNIS_FINAL_RESULT,
                Pns.SportNotificationType.TENNIS_KICK_OFF
        })));
        allNotifs.put(Pns.SportType.HORSE_RACE, new HashSet<Pns.SportNotificationType>(Arrays.asList(new Pns.SportNotificationType[] {
                Pns.SportNotificationType.HORSE_RACE_FINAL_RESULT,
                Pns.SportNotificationType.HORSE_RACE_KICK_OFF,
                Pns.SportNotificationType.HORSE_RACE_NON_RUNNER
        })));
    }

    /**
     * Uses the same class lock as instance creation, so a creation running after this call sees
     * both new values.
     */
    public synchronized static void changeBasicParams(DiffusionConnector diffusion, Integer applicationId) {
        diffusionConnectorSt = diffusion;
        applicationIdSt = applicationId;
    }

    /**
     * Builds a fresh instance from the current static parameters and the current push id. The
     * nested lock in getInstance re-enters the class lock held here.
     */
    public synchronized static void reset() {
        instance = null;
        getInstance();
    }

    /**
     * Checks once without the lock and again under the class lock, so only one thread builds the
     * instance. When creation is skipped, null is returned and the next call tries again.
     */
    public static SubscriptionManager getInstance() {
        if (instance == null) {
            synchronized (SubscriptionManager.class) {
                if (instance == null) {
                    final String registrationId = PushManager.shared().getPreferences().getPushId();
                    final SportsbookSharedPreferences prefs =
                            SportsbookApplication.getApplicationInstance().getPreferences();

                    if (registrationId != null && prefs != null) {
                        instance = new SubscriptionManager(diffusionConnectorSt, applicationIdSt,
                                registrationId, prefs);
                    }
                }
            }
        }
        return instance;
    }

    private SubscriptionManager(DiffusionConnector diffusionConnector, Integer applicationId,
                               String registrationId, SportsbookSharedPreferences prefs) {

        this.diffusionConnector = diffusionConnector;
        this.applicationId = applicationId;
        this.registrationId = registrationId;
        this.wrapperPrefs = prefs;
    }

    public boolean isFirstTime() {
        return wrapperPrefs.isFirstTime();
    }

    public boolean hasNotifications() {
        return wrapperPrefs.hasAllNotifications();
    }

    /**
     * Pushes a status for every SportNotificationType value, not only those in allNotifs: ACTIVE
     * if the type is stored in preferences, INACTIVE otherwise. For example, if the preferences
     * hold only FOOTBALL_KICK_OFF, that type goes out ACTIVE and all others INACTIVE. The
     * all-active flag is set as soon as the message is sent, without waiting for a reply.
     */
    public void enableNotifications() {

        Set<Pns.SportNotificationType> deviceSportNotificationTypes =
                wrapperPrefs.allSportNotificationTypes();
        // A hash set, so the order of statuses in the request follows set iteration, not enum
        // order.
        Set<Pns.NotificationTypeStatus> allNotifications = new HashSet<Pns.NotificationTypeStatus>();

        for (Pns.SportNotificationType notificationType : Pns.SportNotificationType.values()) {
            boolean isActive = deviceSportNotificationTypes.contains(notificationType);
            Pns.NotificationTypeStatus.Builder notificationBuilder =
                    Pns.NotificationTypeStatus.newBuilder();
            notificationBuilder.setNotificationType(notificationType);
            notificationBuilder.setNewStatus(isActive ? Pns.SubscriptionStatus.ACTIVE :
                    Pns.SubscriptionStatus.INACTIVE);
            allNotifications.add(notificationBuilder.build());
        }

        final Pns.UpdateGlobalNotificationTypesStatusRequest.Builder updateBuilder =
                Pns.UpdateGlobalNotificationTypesStatusRequest.newBuilder();
        updateBuilder.setRegistrationId(registrationId);
        updateBuilder.addAllGlobalNotificationTypesStatus(allNotifications);

        final Pns.RequestMessage.Builder requestMessage =
                createRequestMessageBuilder(Pns.Type.UPDATE_NOTIFICATION_TYPE_STATUS);
        requestMessage.setUpdateRequest(updateBuilder.build());
        diffusionConnector.sendMessage(requestMessage.build());
        wrapperPrefs.setAllNotificationsActive(true);
        Log.i("SubscriptionManager", "Subscribed all events");
    }

    /**
     * Only the flag in preferences changes; the stored types stay, so a later enableNotifications
     * sends the same choices again.
     */
    public void disableNotifications() {
        final Pns.UnsubscribeApplicationRequest.Builder unsubscribeBuilder =
                Pns.UnsubscribeApplicationRequest.newBuilder();
        unsubscribeBuilder.setRegistrationId(registrationId);

        final Pns.RequestMessage.Builder requestMessage =
                createRequestMessageBuilder(Pns.Type.UNSUBSCRIBE_ALL);
        requestMessage.setUnsubscribeApplicationRequest(unsubscribeBuilder.build());
        diffusionConnector.sendMessage(requestMessage.build());
        wrapperPrefs.setAllNotificationsActive(false);
        Log.i("Unsubscribe", "Unsubscribe all events");
    }

    /**
     * Waits for the reply. A null status leaves the status filter unset, so subscriptions of any
     * status come back. Null is returned both when there is no reply and when sending throws, and
     * updateNotificationsTypeStatus skips such types.
     */
    public List<Pns.Subscription> retrieveEventSubscriptionsByType(Pns.SportNotificationType sntype,
                                                                   Pns.SubscriptionStatus sstatus) {
        Pns.RetrieveSubscriptionsByTypeRequest.Builder b =
                Pns.RetrieveSubscriptionsByTypeRequest.newBuilder().
                setRegistrationId(registrationId).
                setNotificationType(sntype);

        if (sstatus != null) {
            b.setStatus(sstatus);
        }

        final Pns.RequestMessage.Builder basereq =
                createRequestMessageBuilder(Pns.Type.RETRIEVE_SUBSCRIPTIONS_BY_TYPE);
        basereq.setRetrieveSubscriptionsByTypeRequest(b.build());

        try {
            Pns.ResponseMessage msg = diffusionConnector.sendMessageSync(basereq.build());

            if (msg == null) {
                return null;
            } else {
                return msg.getSubscriptionsResponse().getSubscriptionsList();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.i("Subscribe", "Subscribed for notification of type ");
        }

        return null;
    }

    /**
     * Asks for ACTIVE subscriptions only. A non-positive eventId is sent as 0, and the market id
     * then names the target, as the log in the finally block shows.
     */
    public List<PnsSubscription> retrieveSubscriptionsForEvent(Pns.SportType stype, long eventId,
                                                            String marketId) {

        Pns.RetrieveSubscriptionsByEventRequest.Builder b =
                Pns.RetrieveSubscriptionsByEventRequest.newBuilder().
                setRegistrationId(registrationId).
                setStatus(Pns.SubscriptionStatus.ACTIVE).
                setEventId((eventId <= 0) ? 0 : eventId);

        if (stype != null) {
            b.setSportType(stype);
        }

        if (marketId != null && marketId.length() > 0) {
            b.setMarketId(marketId);
        }

        final Pns.RequestMessage.Builder basereq = createRequestMessageBuilder(Pns.Type.RETRIEVE_SUBSCRIPTIONS_BY_EVENT);
        basereq.setRetrieveEventSubscriptionsRequest(b.build());

        try {
            Pns.ResponseMessage msg = diffusionConnector.sendMessageSync(basereq.build());

            // Null means the lookup could not be done: no reply, or NOT_SUPPORTED. Any other
            // status, or an exception, ends in the empty list at the bottom, so callers can tell
            // "unavailable" from "none".
            if (msg == null) {
                return null;
            }

            Pns.ResponseStatus rstatus = msg.getResponseStatus();
            if (Pns.ResponseStatus.NOT_SUPPORTED.equals(rstatus)) {
                return null;
            } else if (Pns.ResponseStatus.SUCCESS.equals(rstatus)) {
                List<PnsSubscription> list = new ArrayList<PnsSubscription>();
                List<Pns.Subscription> ls = msg.getSubscriptionsResponse().getSubscriptionsList();
                // Each raw subscription is wrapped in a PnsSubscription. A missing list still
                // gives an empty result on SUCCESS.
                if (ls != null) {
                    for (Pns.Subscription s : ls) {
                        list.add(new PnsSubscription(s));
                    }
                }

                return list;
            }
        } catch (Exception e) {
            Log.w(getClass().getSimpleName(), String.valueOf(e.getMessage()));
        } finally {
            Log.i("Retrieve", String.format("Retrieved subscriptions for %s: %s",
                    (eventId > 0 ? "event" : "market"),
                    (eventId > 0 ? Long.valueOf(eventId).toString() : marketId)));
        }
        
        return Collections.emptyList();
    }

    /**
     * Returns without sending for null or empty input. The request carries only the subscription
     * ids, with no registration id, and no reply is awaited.
     */
    public void unsubscribeEvents(List<String> subscriptionIds) {
        if(subscriptionIds == null || subscriptionIds.isEmpty()) {
            return;
        }

        final Pns.UnsubscribeRequest unsubs = Pns.UnsubscribeRequest.newBuilder().
                addAllSubscriptionId(subscriptionIds).build();
        final Pns.RequestMessage.Builder msg =
                createRequestMessageBuilder(Pns.Type.UNSUBSCRIBE);
        msg.setUnsubscribeRequest(unsubs);
        diffusionConnector.sendMessage(msg.build());
        Log.i("Subscribe", "Subscribed "+subscriptionIds.size()+" events.");
    }

    /**
     * Subscribes using the types the user has enabled for this sport in preferences. The empty
     * list is returned when the sport is null, when no types are enabled or when there is no
     * reply.
     */
    public List<String> subscribeEvent(Pns.SportType stype, long eventId, String marketId) {
        Log.i("Subscribe", "Event "+eventId+" , with ID: "+registrationId);

        if (stype == null) {
            return Collections.emptyList();
        }

        Set<Pns.SportNotificationType> notifs = wrapperPrefs.subscribedSportNotificationTypeForSport(stype);

        if (notifs.isEmpty()) {
            return Collections.emptyList();
        }

        final Pns.SubscribeByEventRequest.Builder subscribeRequest =
                Pns.SubscribeByEventRequest.newBuilder();
        subscribeRequest.setRegistrationId(registrationId);
        subscribeRequest.addAllNotificationTypes(notifs);
        // Event ids of zero or below are sent as 0.
        subscribeRequest.setEventId((eventId > 0) ? eventId : 0);

        // Market ids that are empty or only whitespace are left out.
        if (marketId != null && marketId.trim().length() > 0) {
            subscribeRequest.setMarketId(marketId);
        }

        subscribeRequest.setDeviceDetails(deviceDetails());
        subscribeRequest.setClientApplicationVersion(clientApplicationVersion());
        final Pns.RequestMessage.Builder msg =
                createRequestMessageBuilder(Pns.Type.SUBSCRIBE_BY_EVENT);
        msg.setSubscribeByEventRequest(subscribeRequest);
        Pns.ResponseMessage resp = diffusionConnector.sendMessageSync(msg.build());
        if (resp == null) {
            return Collections.emptyList();
        }
        final Pns.SubscribeResponse sresp = resp.getSubscribeResponse();
        Log.i("Subscribe", "Subscribed for event: "+eventId+" for notification of type "+Pns.SportNotificationType.FOOTBALL_SCORE_CHANGE.toString());
        // Ids the server assigned; these are what unsubscribeEvents expects.
        return sresp.getSubscriptionIdList();
    }

    public boolean hasMarketingNotifications() {
        return wrapperPrefs.hasMarketingNotifications();
    }

    public void enableMarketingNotifications(String sessionToken, long accountId) {
        // The flag and the account are kept only once the server has taken the request.
        if (updateMarketingStatus(sessionToken, accountId, Pns.SubscriptionStatus.ACTIVE)) {
            wrapperPrefs.setMarketingAccountId(accountId);
            wrapperPrefs.setMarketingNotifications(true);
        }
    }

    /**
     * Turns marketing off for the account that enableMarketingNotifications last turned on.
     */
    public void disableMarketingNotifications() {
        if (updateMarketingStatus(null, wrapperPrefs.getMarketingAccountId(), Pns.SubscriptionStatus.INACTIVE)) {
            wrapperPrefs.setMarketingNotifications(false);
        }
    }

    /**
     * Waits for the reply and reports true only for a reply whose status is SUCCESS; the callers
     * keep their local state unchanged otherwise. The session token is left out when null, as in
     * the disable path.
     */
    private boolean updateMarketingStatus(String sessionToken, long accountId, Pns.SubscriptionStatus status) {
        final Pns.UpdateMarketingStatusRequest.Builder marketingRequest =
                Pns.UpdateMarketingStatusRequest.newBuilder().setRegistrationId(registrationId).
                setAccountId(accountId).setStatus(status).setDeviceDetails(deviceDetails());

        if (sessionToken != null) {
            marketingRequest.setSessionToken(sessionToken);
        }

        final Pns.RequestMessage.Builder msg = createRequestMessageBuilder(Pns.Type.UPDATE_MARKETING_STATUS);
        msg.setUpdateMarketingStatusRequest(marketingRequest.build());
        Pns.ResponseMessage resp = diffusionConnector.sendMessageSync(msg.build());
        Log.i("Marketing", "Marketing notifications " + status + " for account " + accountId);
        return resp != null && Pns.ResponseStatus.SUCCESS.equals(resp.getResponseStatus());
    }

    /**
     * For a sport in allNotifs, maps each of its types to whether it is stored in preferences. For
     * example, TENNIS with stored {TENNIS_KICK_OFF, FOOTBALL_RED_CARD} gives TENNIS_KICK_OFF=true,
     * TENNIS_END_OF_SET=false and TENNIS_FINAL_RESULT=false. A null or unknown sport gives an
     * empty map.
     */
    public Map<Pns.SportNotificationType, Boolean> getNotificationsTypeStatus(Pns.SportType stype) {
        if (stype != null && allNotifs.containsKey(stype)) {
            Map<Pns.SportNotificationType, Boolean> ret = new HashMap<Pns.SportNotificationType, Boolean>();
            Set<Pns.SportNotificationType> storedTypes = wrapperPrefs.allSportNotificationTypes();

            for (Pns.SportNotificationType st : allNotifs.get(stype)) {
                ret.put(st, storedTypes.contains(st));
            }

            return ret;
        }

        return Collections.emptyMap();
    }

    /**
     * Preferences are updated first so that enableNotifications sends the new global statuses.
     * Then, for each changed type (duplicates across both lists collapse), existing subscriptions
     * of any status are fetched, and every event is subscribed again with its sport's currently
     * enabled types. Each type and each subscription costs one waiting request.
     */
    public void updateNotificationsTypeStatus(List<Pns.SportNotificationType> notifsOn,
                                              List<Pns.SportNotificationType> notifsOff) {
        wrapperPrefs.addSportNotificationTypes(notifsOn);
        wrapperPrefs.removeSportNotificationTypes(notifsOff);

        enableNotifications(); //to turn on server-side notification types

        Set<Pns.SportNotificationType> alldiffs = new HashSet<Pns.SportNotificationType>();

        if (notifsOn != null) {
            alldiffs.addAll(notifsOn);
        }

        if (notifsOff != null) {
            alldiffs.addAll(notifsOff);
        }

        for (Pns.SportNotificationType notifType : alldiffs) {
            List<Pns.Subscription> subscriptions = retrieveEventSubscriptionsByType(notifType, null);
            if (subscriptions == null) {
                continue;
            }
            // The sport is worked out from the type. If it is null, subscribeEvent returns at once
            // without sending.
            Pns.SportType stype = calculateSportForNotif(notifType);

            for (Pns.Subscription sub : subscriptions) {
                subscribeEvent(stype, sub.getEventId(), sub.getMarketId());
            }
        }
    }

    /**
     * Sends a global status only for the given sport's types, each ACTIVE when stored in
     * preferences. Null favourites are skipped, and if none remain, nothing is sent. The ids in
     * the reply are returned, or an empty list when there is no reply.
     */
    public List<Long> subscriveFavourites(List<Favourite> favs, Pns.SportType stype) {
        if (favs == null || favs.isEmpty() || stype == null) {
            return Collections.emptyList();
        }

        Set<Pns.SportNotificationType> allnotifsFortype = allNotifs.get(stype);
        Set<Pns.SportNotificationType> subscribedTypes = wrapperPrefs.allSportNotificationTypes();

        List<Pns.NotificationTypeStatus> notifsStatus =
                new ArrayList<Pns.NotificationTypeStatus>(allnotifsFortype.size());

        for (Pns.SportNotificationType t : allnotifsFortype) {
            notifsStatus.add(Pns.NotificationTypeStatus.newBuilder().setNotificationType(t).
                    setNewStatus((subscribedTypes.contains(t)) ? Pns.SubscriptionStatus.ACTIVE : Pns.SubscriptionStatus.INACTIVE).build());
        }

        List<Pns.FavouriteDetails> fdetails = new ArrayList<Pns.FavouriteDetails>(favs.size());

        for (Favourite f : favs) {
            if (f != null) {
                fdetails.add(Pns.FavouriteDetails.newBuilder().setName(f.getName()).
                        setSportType(stype).setSelectionId(f.getSelectionId()).build());
            }
        }

        if (fdetails.isEmpty()) {
            return Collections.emptyList();
        }

        final Pns.SubscribeFavouritesRequest favreq =
                Pns.SubscribeFavouritesRequest.newBuilder().setClientApplicationVersion(clientApplicationVersion()).
                setDeviceDetails(deviceDetails()).setRegistrationId(registrationId).
                addAllFavouriteDetails(fdetails).addAllGlobalNotificationTypesStatus(notifsStatus).build();

        final Pns.RequestMessage.Builder bld = createRequestMessageBuilder(Pns.Type.SUBSCRIBE_FAVOURITES);
        bld.setSubscribeFavouritesRequest(favreq);

        Pns.ResponseMessage resp = diffusionConnector.sendMessageSync(bld.build());

        if (resp != null) {
            Pns.SubscribeFavouritesResponse favResponse = resp.getSubscribeFavouritesResponse();
            if (favResponse != null) {
                return favResponse.getSubscriptionIdList();
            }
        }

        return Collections.emptyList();
    }

    /**
     * Sends the favourite subscription ids with the registration id and returns without waiting
     * for a reply.
     */
    public void removeFavourites(List<Long> subscriptionIds) {
        final Pns.RemoveFavouritesRequest remfav = Pns.RemoveFavouritesRequest.newBuilder()
                .addAllFavouriteSubscriptionIds(subscriptionIds).setRegistrationId(registrationId).build();
        final Pns.RequestMessage.Builder bld = createRequestMessageBuilder(Pns.Type.REMOVE_FAVOURITES);
        bld.setRemoveFavouritesRequest(remfav);
        diffusionConnector.sendMessage(bld.build());
    }

    /**
     * A null selection list is sent as an empty list. Each favourite subscription in the reply
     * becomes a new Favourite carrying its name, subscription id, sport and selection id. The
     * result is empty, never null, when there is no reply.
     */
    public List<Favourite> retrieveFavourites(List<Long> selectionIds, Pns.SportType stype) {
        final Pns.FavouriteFilterCriteria fc = Pns.FavouriteFilterCriteria.newBuilder().
                addAllSelectionIds((selectionIds == null) ? Collections.<Long>emptyList() : selectionIds).
                setSportType(stype).build();
        final Pns.RetrieveFavouritesRequest favreq = Pns.RetrieveFavouritesRequest.newBuilder().setCriteria(fc)
                .setRegistrationId(registrationId).build();
        final Pns.RequestMessage.Builder bld = createRequestMessageBuilder(Pns.Type.RETRIEVE_FAVOURITES);
        bld.setRetrieveFavouritesRequest(favreq);
        Pns.ResponseMessage resp = diffusionConnector.sendMessageSync(bld.build());
        List<Favourite> ret = new ArrayList<>();

        if (resp != null) {
            Pns.RetrieveFavouritesResponse favResponse = resp.getRetrieveFavouritesResponse();

            if (favResponse != null) {
                List<Pns.FavouriteSubscription> favSubscriptions = favResponse.getSubscriptionsList();
                if (favSubscriptions != null) {
                    for (Pns.FavouriteSubscription fs : favSubscriptions) {
                        final Favourite f = new Favourite();
                        f.setName(fs.getName());
                        f.setFavouriteSubscriptionId(fs.getFavouriteSubscriptionId());
                        f.setSportType(fs.getSportType());
                        f.setSelectionId(fs.getSelectionId());
                        ret.add(f);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Returns the builder rather than a message so that each caller can attach the payload that
     * matches the method type.
     */
    private Pns.RequestMessage.Builder createRequestMessageBuilder(Pns.Type ptype) {
        final Pns.RequestMessage.Builder requestMessage = Pns.RequestMessage.newBuilder();
        requestMessage.setMethodName(ptype);
        // The request id is the current time in milliseconds as a decimal string, past the last
        // one, so that two requests in the same millisecond don't share an id (and an answer).
        final String reqid;
        synchronized (SubscriptionManager.class) {
            // For example, if the last id was 1000 and the clock still reads 1000, the id becomes
            // 1001; if the clock then reads 1005, the id is 1005.
            lastRequestTime = Math.max(System.currentTimeMillis(), lastRequestTime + 1);
            reqid = String.valueOf(lastRequestTime);
        }
        requestMessage.setRequestId(reqid);
        Log.i("SubscriptionManager", String.format("SubscriptionManager#createRequestMessageBuilder - REQ: reqid:%s", reqid));
        requestMessage.setApplicationId(applicationId);
        return requestMessage;
    }

    /**
     * Built fresh on each call from fixed literals and constants; nothing is read from the running
     * device.
     */
    private Pns.DeviceDetails deviceDetails() {
        final Pns.Version.Builder deviceOs = Pns.Version.newBuilder();
        deviceOs.setMajor("21");
        deviceOs.setMinor("21");
        deviceOs.setBuildNumber("11");
        final Pns.DeviceDetails.Builder deviceDetails = Pns.DeviceDetails.newBuilder();
        deviceDetails.setDeviceType(Pns.DeviceType.ANDROID);
        deviceDetails.setOsName(OS_NAME);
        deviceDetails.setUserAgent(USER_AGENT);
        deviceDetails.setOsVersion(deviceOs.build());
        return deviceDetails.build();
    }

    /**
     * Fixed literals, attached to the subscribe requests for events and favourites.
     */
    private Pns.Version clientApplicationVersion() {
        final Pns.Version.Builder clientApplicationVersion = Pns.Version.newBuilder();
        clientApplicationVersion.setMajor("2");
        clientApplicationVersion.setMinor("2");
        clientApplicationVersion.setBuildNumber("1");
        return clientApplicationVersion.build();
    }

    /**
     * Searches the three sports in allNotifs. Each type sits in exactly one set, so the first
     * match is the only one; for example, HORSE_RACE_NON_RUNNER gives HORSE_RACE. Types in no set
     * give null.
     */
    private static Pns.SportType calculateSportForNotif(Pns.SportNotificationType notifType) {

        for (Pns.SportType st : allNotifs.keySet()) {
            if (allNotifs.get(st).contains(notifType)) {
                return st;
            }
        }

        return null;
    }
}
