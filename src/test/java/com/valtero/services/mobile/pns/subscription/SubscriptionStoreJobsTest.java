/*
 * Runs each job of the subscription store through the beans from StoreTestSupport: subscribing by
 * event or type, unsubscribing, filtered reads, grouping of an event's subscribers, migration to a
 * new registration id, favourites, notification type statuses, marketing opt-in, campaigns and
 * housekeeping of old subscriptions. Most checks use the repository's own reads, and a few query
 * the tables with jdbc for columns the API does not return. Data is built with subscribe and the
 * favourite helper, and device rows appear as a side effect of a registration id's first
 * subscription.
 */
package com.valtero.services.mobile.pns.subscription;

import static com.valtero.services.mobile.pns.subscription.api.NotificationType.FOOTBALL_KICK_OFF;
import static com.valtero.services.mobile.pns.subscription.api.NotificationType.FOOTBALL_RED_CARD;
import static com.valtero.services.mobile.pns.subscription.api.NotificationType.HORSE_RACE_KICK_OFF;
import static com.valtero.services.mobile.pns.subscription.api.NotificationType.HORSE_RACE_NON_RUNNER;
import static com.valtero.services.mobile.pns.subscription.api.NotificationType.TENNIS_KICK_OFF;
import static com.valtero.services.mobile.pns.subscription.api.SubscriptionStatus.ACTIVE;
import static com.valtero.services.mobile.pns.subscription.api.SubscriptionStatus.INACTIVE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valtero.services.mobile.pns.subscription.api.CampaignDetails;
import com.valtero.services.mobile.pns.subscription.api.DeviceDetails;
import com.valtero.services.mobile.pns.subscription.api.DeviceType;
import com.valtero.services.mobile.pns.subscription.api.FavouriteNotificationSubscription;
import com.valtero.services.mobile.pns.subscription.api.MarketingNotificationSubscription;
import com.valtero.services.mobile.pns.subscription.api.NotificationType;
import com.valtero.services.mobile.pns.subscription.api.NotificationTypesAndStatus;
import com.valtero.services.mobile.pns.subscription.api.ProcessingStatus;
import com.valtero.services.mobile.pns.subscription.api.SportType;
import com.valtero.services.mobile.pns.subscription.api.Subscribers;
import com.valtero.services.mobile.pns.subscription.api.Subscription;
import com.valtero.services.mobile.pns.subscription.api.SubscriptionStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * One test a job of the subscription store, through the shipped context's beans on PostgreSQL.
 */
public class SubscriptionStoreJobsTest extends StoreTestSupport {

    @Test
    public void subscribeByEventCreatesTheDevice() throws Exception {
        List<String> ids = subscribe(REG, 10L, FOOTBALL_KICK_OFF, FOOTBALL_RED_CARD);

        // Two types on one event give two subscriptions, in the order the types were passed, so
        // the second id is the red card one.
        assertEquals(2, ids.size());
        // The device row was created by the subscription itself, with no separate registration
        // call.
        assertEquals("ANDROID", jdbc.queryForObject(
                "select DEVICE_TYPE from TBL_PUSH_DEVICES where REGISTRATION_ID=?", String.class, REG));
        Subscription s = repository.getSubscriptionById(ids.get(1), APP);
        assertEquals(FOOTBALL_RED_CARD, s.getNotificationType());
        assertEquals(Long.valueOf(10), s.getEventId());
        assertEquals(ACTIVE, s.getStatus());
    }

    @Test
    public void subscribeByTypeSubscribesEachEvent() throws Exception {
        // One type over three events gives one subscription per event; comparing sets ignores the
        // order of the reads.
        List<String> ids = repository.subscribeByType(REG, TENNIS_KICK_OFF, asList(1L, 2L, 3L), ANDROID, "1.0", APP);

        assertEquals(3, ids.size());
        assertEquals(new HashSet<Long>(asList(1L, 2L, 3L)),
                events(repository.getSubscriptionsByType(REG, TENNIS_KICK_OFF, APP, null)));
    }

    @Test
    public void unsubscribeByUniqueIds() throws Exception {
        List<String> ids = subscribe(REG, 10L, FOOTBALL_KICK_OFF, FOOTBALL_RED_CARD);

        // Unsubscribe counts the rows it switched off; a second call on the same id counts 0
        // because it is already inactive.
        assertEquals(1, repository.unsubscribe(ids.subList(0, 1), APP));
        assertEquals(0, repository.unsubscribe(ids.subList(0, 1), APP));
        // The row is kept with status INACTIVE rather than deleted, and the other subscription is
        // untouched.
        assertEquals(INACTIVE, repository.getSubscriptionById(ids.get(0), APP).getStatus());
        assertEquals(ACTIVE, repository.getSubscriptionById(ids.get(1), APP).getStatus());
    }

    @Test
    public void unsubscribeApplicationTurnsEveryTypeOff() throws Exception {
        subscribe(REG, 10L, FOOTBALL_KICK_OFF, FOOTBALL_RED_CARD);
        // Marking a type active first shows that unsubscribing the application turns it off too.
        repository.updateNotificationTypeStatus(REG, asList(new NotificationTypesAndStatus(ACTIVE, FOOTBALL_KICK_OFF)), APP);

        assertEquals(2, repository.unsubscribeApplication(REG, APP));
        assertTrue(repository.getApplicationSubscriptions(REG, APP, ACTIVE).isEmpty());
        // Afterwards every notification type has an inactive status row for the device, not only
        // the one set earlier.
        assertEquals(Integer.valueOf(NotificationType.values().length), jdbc.queryForObject(
                "select count(*) from TBL_PUSH_NOTIF_TYPES_STATUS where REGISTRATION_ID=? and ACTIVE_YN='N'",
                Integer.class, REG));
    }

    @Test
    public void readsFilterByDeviceApplicationAndStatus() throws Exception {
        // Builds four subscriptions: REG has kick-off and red card on event 10 and kick-off on 11,
        // reg-2 has one; REG's event-10 kick-off is then switched off.
        String off = subscribe(REG, 10L, FOOTBALL_KICK_OFF, FOOTBALL_RED_CARD).get(0);
        subscribe(REG, 11L, FOOTBALL_KICK_OFF);
        subscribe("reg-2", 10L, FOOTBALL_KICK_OFF);
        repository.unsubscribe(asList(off), APP);

        // A null status means any status, so REG has 3 here and 2 when only active ones count.
        assertEquals(3, repository.getApplicationSubscriptions(REG, APP, null).size());
        assertEquals(2, repository.getApplicationSubscriptions(REG, APP, ACTIVE).size());
        assertEquals(off, repository.getApplicationSubscriptions(REG, APP, INACTIVE).get(0).getUniqueId());
        // Another application id sees none of them.
        assertTrue(repository.getApplicationSubscriptions(REG, 2, null).isEmpty());
        assertEquals(2, repository.getSubscriptionsByEvent(REG, 10L, APP, null).size());
        // Of event 10's two rows for REG the kick-off is inactive, so the red card is the only
        // active one.
        assertEquals(FOOTBALL_RED_CARD, repository.getSubscriptionsByEvent(REG, 10L, APP, ACTIVE).get(0).getNotificationType());
        // The kick-off on event 10 is inactive, so the only active kick-off is on event 11.
        assertEquals(Long.valueOf(11), repository.getSubscriptionsByType(REG, FOOTBALL_KICK_OFF, APP, ACTIVE).get(0).getEventId());
        assertEquals(2, repository.getSubscriptionsByType(REG, FOOTBALL_KICK_OFF, APP, null).size());
        // Lookup by id is scoped to the application and gives null for another one.
        assertNull(repository.getSubscriptionById(off, 2));
    }

    @Test
    public void subscribersForAnEventAreGroupedByDeviceTypeAndApplication() throws Exception {
        // Event 10 gets: a and e on Android app 1 with kick-off, b on iPhone app 1, c on Android
        // app 2 and d with red card only; e then unsubscribes its application.
        subscribe("a", 10L, FOOTBALL_KICK_OFF);
        repository.subscribeByEvent("b", asList(FOOTBALL_KICK_OFF), 10L,
                new DeviceDetails(DeviceType.IPHONE, "iOS", "17", "agent"), "1.0", APP);
        repository.subscribeByEvent("c", asList(FOOTBALL_KICK_OFF), 10L, ANDROID, "1.0", 2);
        subscribe("d", 10L, FOOTBALL_RED_CARD);
        subscribe("e", 10L, FOOTBALL_KICK_OFF);
        repository.unsubscribeApplication("e", APP);

        // Only active kick-off subscribers count, so a, b and c remain while d has another type
        // and e is switched off.
        Subscribers subscribers = repository.getSubscribersForEvent(10L, FOOTBALL_KICK_OFF, null);

        assertTrue(subscribers.hasSubscribers());
        Map<Integer, List<String>> android = subscribers.getSubscribedApplications(DeviceType.ANDROID);
        assertEquals(asList("a"), android.get(APP));
        assertEquals(asList("c"), android.get(2));
        assertEquals(asList("b"), subscribers.getSubscribedApplications(DeviceType.IPHONE).get(APP));
        // A device type without subscribers gives an empty map, not null.
        assertTrue(subscribers.getSubscribedApplications(DeviceType.BLACKBERRY).isEmpty());
        assertFalse(repository.getSubscribersForEvent(99L, FOOTBALL_KICK_OFF, null).hasSubscribers());
    }

    @Test
    public void subscribersWithSelectionIdsAddFavouriteHoldersWhoseTypeIsOn() throws Exception {
        // Besides the direct subscriber a, selection 555 adds devices holding it as a favourite
        // with HORSE_RACE_NON_RUNNER active: f qualifies, g's type is off and h holds another
        // selection.
        subscribe("a", 20L, HORSE_RACE_NON_RUNNER);
        favourite("f", 555L, ACTIVE);
        favourite("g", 555L, INACTIVE);
        favourite("h", 556L, ACTIVE);

        Subscribers subscribers = repository.getSubscribersForEvent(20L, HORSE_RACE_NON_RUNNER, asList(555L));

        List<String> regIds = new ArrayList<String>(subscribers.getSubscribedApplications(DeviceType.ANDROID).get(APP));
        // Sorted because the order of the merged ids is not asserted.
        Collections.sort(regIds);
        assertEquals(asList("a", "f"), regIds);
    }

    @Test
    public void migrateMovesSubscriptionsToTheNewRegistrationId() throws Exception {
        subscribe("old", 10L, FOOTBALL_KICK_OFF, FOOTBALL_RED_CARD);

        // Returns the number of subscriptions moved; the new device row takes the given details,
        // so its OS version becomes 15.
        assertEquals(2, repository.migrateSubscriptions("old", "new",
                new DeviceDetails(DeviceType.ANDROID, "Android", "15", "agent-2")));
        assertEquals(2, repository.getApplicationSubscriptions("new", APP, ACTIVE).size());
        assertTrue(repository.getApplicationSubscriptions("old", APP, null).isEmpty());
        assertEquals("15", jdbc.queryForObject(
                "select OS_VERSION from TBL_PUSH_DEVICES where REGISTRATION_ID=?", String.class, "new"));
        // An unknown old registration id gives -1, not 0.
        assertEquals(-1, repository.migrateSubscriptions("unknown", "other", ANDROID));
    }

    @Test
    public void favouritesAreSubscribedRetrievedAndRemoved() throws Exception {
        // Two favourites with one type status; the returned ids follow the input order, so
        // ids.get(0) belongs to Zeta.
        List<Long> ids = repository.subscribeFavourite(REG, asList(
                new FavouriteNotificationSubscription(100L, null, "Zeta", SportType.HORSE_RACE),
                new FavouriteNotificationSubscription(200L, null, "Alpha", SportType.FOOTBALL)),
                asList(new NotificationTypesAndStatus(ACTIVE, HORSE_RACE_NON_RUNNER)), ANDROID, "1.0", APP);

        List<FavouriteNotificationSubscription> all = repository.retriveFavouritesBySelectionIds(REG, asList(100L, 200L), APP);
        // Reads come back sorted by name, Alpha before Zeta, whose subscription id is ids.get(0).
        assertEquals("Alpha", all.get(0).getName());
        assertEquals(ids.get(0), all.get(1).getSubscriptionId());
        // Filtering by sport returns only Zeta, equal to a value built with its stored
        // subscription id.
        assertEquals(asList(new FavouriteNotificationSubscription(100L, ids.get(0), "Zeta", SportType.HORSE_RACE)),
                repository.retriveFavouritesByCriteria(REG, null, SportType.HORSE_RACE, APP));

        // Removing Zeta's subscription id leaves only selection 200; a null selection list reads
        // all of the device's favourites.
        repository.removeFavourites(REG, ids.subList(0, 1), APP);
        assertEquals(Long.valueOf(200), repository.retriveFavouritesBySelectionIds(REG, null, APP).get(0).getSelectionId());
        assertEquals(1, repository.retriveFavouritesBySelectionIds(REG, null, APP).size());
    }

    @Test
    public void notificationTypeStatusesAreStoredAndUpdated() throws Exception {
        // Two statuses in one call store one row per type.
        repository.updateNotificationTypeStatus(REG, asList(new NotificationTypesAndStatus(ACTIVE, FOOTBALL_KICK_OFF),
                new NotificationTypesAndStatus(INACTIVE, FOOTBALL_RED_CARD)), APP);
        assertEquals("NY", typeStatuses()); // ordered by type: red card, kick-off

        // Updating one type leaves the other row alone, so red card stays N and kick-off turns N.
        repository.updateNotificationTypeStatus(REG, asList(new NotificationTypesAndStatus(INACTIVE, FOOTBALL_KICK_OFF)), APP);
        assertEquals("NN", typeStatuses());
    }

    @Test
    public void marketingOptInIsUpdatedAndReadBackByAccount() throws Exception {
        repository.updateMarketingSubscription(REG, ANDROID, APP, 42L, 7L, true);
        // The second call for the same device and account overwrites the opt-in rather than adding
        // a row, so one row reads back inactive.
        repository.updateMarketingSubscription(REG, ANDROID, APP, 42L, 7L, false);

        List<MarketingNotificationSubscription> read = repository.getMarketingNotificationStatus(asList(42L));
        assertEquals(1, read.size());
        MarketingNotificationSubscription m = read.get(0);
        assertEquals(Long.valueOf(42), m.getAccountId());
        assertEquals(Long.valueOf(7), m.getSoftwareVendorId());
        assertEquals("ANDROID", m.getDeviceType());
        assertEquals(Integer.valueOf(APP), m.getApplicationId());
        assertFalse(m.isActive());
    }

    @Test
    public void campaignsAreCreatedFollowedAndClosed() throws Exception {
        Date day = new Date(1767225600000L); // 2026-01-01 00:00 UTC
        CampaignDetails campaign = new CampaignDetails();
        campaign.setCampaignCode("NEW-YEAR");
        campaign.setPushDate(day);
        campaign.setStatus(ProcessingStatus.PROCESSING);
        long id = reporting.ensureCampaignExists(campaign);
        // A second call with the same campaign returns the same id instead of creating another
        // campaign.
        assertEquals(id, reporting.ensureCampaignExists(campaign));
        assertEquals(ProcessingStatus.PROCESSING, reporting.getStatus(id));
        // A processing campaign is found by its push date.
        assertEquals(id, reporting.getProcessingCampaignsByDate(day).get(0).getCampaignId());

        assertTrue(reporting.addAccountsToCampaign(id, asList(1L, 2L, 3L)));
        assertEquals(asList(1L, 2L, 3L), reporting.retrieveAccountsByCampaignId(id));
        // Of the campaign's accounts only 2 opts out afterwards, so it alone is reported; 3 stays
        // opted in and 1 has no marketing row.
        repository.updateMarketingSubscription("x", ANDROID, APP, 2L, 7L, false);
        repository.updateMarketingSubscription("y", ANDROID, APP, 3L, 7L, true);
        assertEquals(asList(2L), reporting.retrieveAccountsThatTurnedOffMktNotifications(id));

        campaign.setCampaignId(id);
        campaign.setStatus(ProcessingStatus.PROCESSED);
        // Closing the campaign removes it from the day's processing list.
        assertTrue(reporting.updateCampaignStatus(campaign));
        assertEquals(ProcessingStatus.PROCESSED, reporting.getStatus(id));
        assertTrue(reporting.getProcessingCampaignsByDate(day).isEmpty());
        campaign.setCampaignId(id + 1);
        // An id with no campaign updates nothing, which gives false.
        assertFalse(reporting.updateCampaignStatus(campaign));
    }

    @Test
    public void housekeepingFindsOldEventsAndRemovesTheirSubscriptions() throws Exception {
        subscribe(REG, 1L, FOOTBALL_KICK_OFF);
        subscribe(REG, 2L, TENNIS_KICK_OFF);
        subscribe(REG, 3L, HORSE_RACE_KICK_OFF);
        subscribe(REG, 4L, HORSE_RACE_NON_RUNNER);
        // Ages every subscription so far by ten days; event 5, made after, stays fresh, and the
        // limit sits five days back.
        jdbc.update("update TBL_PUSH_SUBSCRIPTIONS set DATE_TIME_LAST_UPDATE = now() - interval '10 days'");
        subscribe(REG, 5L, FOOTBALL_KICK_OFF);
        Date limit = new Date(System.currentTimeMillis() - 5 * 86400000L);

        // Old football and tennis events are 1 and 2; the horse-race query returns 3 but not 4, so
        // the non-runner subscription is not counted.
        assertEquals(new HashSet<Long>(asList(1L, 2L)),
                new HashSet<Long>(manager.retrieveEventsForOldFootballAndTennisSubscriptions(limit)));
        assertEquals(asList(3L), manager.retrieveRacessForOldHorseRaceSubscriptions(limit));
        // Removing events 1 and 3 deletes their two subscriptions, leaving those on events 2, 4
        // and 5.
        assertEquals(Integer.valueOf(2), manager.removeOldSubscriptionsWithExpiredEvent(asList(1L, 3L)));
        assertEquals(3, repository.getApplicationSubscriptions(REG, APP, null).size());
    }

    /**
     * Adds one horse-race favourite with the non-runner type at the given status, the setup the
     * selection-id test needs.
     */
    private void favourite(String regId, long selectionId, SubscriptionStatus typeStatus) throws Exception {
        repository.subscribeFavourite(regId, asList(new FavouriteNotificationSubscription(selectionId, null, "Runner",
                SportType.HORSE_RACE)), asList(new NotificationTypesAndStatus(typeStatus, HORSE_RACE_NON_RUNNER)),
                ANDROID, "1.0", APP);
    }

    /**
     * Joins the Y/N flags of REG's type status rows in type id order, so each letter's position
     * follows NOTIFICATION_TYPE_ID.
     */
    private String typeStatuses() {
        return String.join("", jdbc.queryForList("select ACTIVE_YN from TBL_PUSH_NOTIF_TYPES_STATUS"
                + " where REGISTRATION_ID=? order by NOTIFICATION_TYPE_ID", String.class, REG));
    }

    /**
     * Collects event ids into a set so comparisons ignore order and duplicates.
     */
    private static HashSet<Long> events(List<Subscription> subscriptions) {
        HashSet<Long> events = new HashSet<Long>();
        for (Subscription s : subscriptions) {
            events.add(s.getEventId());
        }
        return events;
    }
}
