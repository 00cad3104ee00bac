/*
 * Integration tests that drive the repository, reporting and manager objects inherited from
 * StoreTestSupport against a PostgreSQL store, and check rows directly through jdbc. The racing
 * helper holds an uncommitted insert open on a second connection while a single-thread executor
 * runs the call under test, so that call blocks on the same unique key; racing then commits and
 * returns what the call gave. The retry tests assert that the call ends up with the competing
 * transaction's row. The favourite and range helpers build the entities and id lists the tests
 * pass in.
 */
package com.valtero.services.mobile.pns.subscription;

import static com.valtero.services.mobile.pns.subscription.api.NotificationType.FOOTBALL_KICK_OFF;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valtero.services.mobile.pns.subscription.api.CampaignDetails;
import com.valtero.services.mobile.pns.subscription.api.FavouriteNotificationSubscription;
import com.valtero.services.mobile.pns.subscription.api.NotificationTypesAndStatus;
import com.valtero.services.mobile.pns.subscription.api.ProcessingStatus;
import com.valtero.services.mobile.pns.subscription.api.SportType;
import com.valtero.services.mobile.pns.subscription.api.SubscriptionException;
import com.valtero.services.mobile.pns.subscription.api.SubscriptionStatus;
import com.valtero.services.mobile.pns.subscription.api.ValidationException;
import com.valtero.services.mobile.pns.subscription.storage.hibernate.entities.Favourite;
import com.valtero.services.mobile.pns.subscription.storage.hibernate.entities.MarketingCampaign;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The rules and error paths the store's jobs rest on: the daily device threshold, reactivation,
 * retries when another transaction wins a named unique index, the batched delete, and how the
 * entities compare.
 */
public class SubscriptionStoreRulesTest extends StoreTestSupport {

    @Test
    public void dailyDeviceThresholdRefusesWhatGoesOverIt() throws Exception {
        // Fills today's allowance exactly: range(1, 500) yields 500 event ids, and each gets one
        // subscription for the device.
        repository.subscribeByType(REG, FOOTBALL_KICK_OFF, range(1, 500), ANDROID, "1.0", APP);
        try {
            subscribe(REG, 501L, FOOTBALL_KICK_OFF);
            fail("threshold of 500 passed");
        } catch (ValidationException expected) {
            // The refused 501st call must leave the 500 existing subscriptions as they were.
            assertEquals(500, repository.getApplicationSubscriptions(REG, APP, null).size());
        }
        // Moves every creation time two days back, so none counts toward today's threshold and
        // event 501 is then accepted.
        jdbc.update("update TBL_PUSH_SUBSCRIPTIONS set DATE_TIME_CREATED = now() - interval '2 days'");
        assertEquals(1, subscribe(REG, 501L, FOOTBALL_KICK_OFF).size());
    }

    @Test
    public void resubscribingReactivatesTheSameSubscription() throws Exception {
        List<String> ids = subscribe(REG, 10L, FOOTBALL_KICK_OFF);
        repository.unsubscribe(ids, APP);

        // The same public ids come back, so the unsubscribed row is reactivated and no new row is
        // created.
        assertEquals(ids, subscribe(REG, 10L, FOOTBALL_KICK_OFF));
        assertEquals(SubscriptionStatus.ACTIVE, repository.getSubscriptionById(ids.get(0), APP).getStatus());
    }

    @Test
    public void deviceCreatedMeanwhileIsReusedOnRetry() throws Exception {
        String device = "insert into TBL_PUSH_DEVICES (DEVICE_ID, REGISTRATION_ID, DEVICE_TYPE) values (?, ?, 'ANDROID')";
        // The competing transaction inserts device 1 for REG; once it commits, the retried
        // subscribe must attach its subscription to that device, which the next line checks
        // through DEVICE_ID.
        racing(device, new Object[] {1, REG}, () -> subscribe(REG, 10L, FOOTBALL_KICK_OFF));
        assertEquals(Long.valueOf(1), jdbc.queryForObject("select DEVICE_ID from TBL_PUSH_SUBSCRIPTIONS", Long.class));

        // The same race on the marketing path, with registration id "m" and device 2.
        racing(device, new Object[] {2, "m"}, () -> {
            repository.updateMarketingSubscription("m", ANDROID, APP, 42L, 7L, true);
            return null;
        });
        // Looking up by the 42 passed above must find the competing device's registration id.
        assertEquals("m", repository.getMarketingNotificationStatus(asList(42L)).get(0).getRegistrationId());
    }

    @Test
    public void subscriptionCreatedMeanwhileIsReusedOnRetry() throws Exception {
        // Creates the device row first, so the competing insert can reference an existing
        // DEVICE_ID.
        subscribe(REG, 9L, FOOTBALL_KICK_OFF);
        Long device = jdbc.queryForObject("select DEVICE_ID from TBL_PUSH_DEVICES", Long.class);

        // The competing row for event 10 carries the public id "theirs"; after the retry,
        // subscribe must return that id rather than one of its own.
        assertEquals(asList("theirs"), racing("insert into TBL_PUSH_SUBSCRIPTIONS (SUBSCRIPTION_ID, DEVICE_ID, ACTIVE_YN,"
                + " NOTIFICATION_TYPE_ID, REGISTRATION_ID, DATE_TIME_CREATED, DATE_TIME_LAST_UPDATE,"
                + " SUBSCRIPTION_PUBLIC_ID, EVENT_ID, APPLICATION_ID) values (1, ?, 'Y', ?, ?, now(), now(), 'theirs', 10, ?)",
                new Object[] {device, FOOTBALL_KICK_OFF.ordinal(), REG, APP}, () -> subscribe(REG, 10L, FOOTBALL_KICK_OFF)));
    }

    @Test
    public void campaignCreatedMeanwhileIsReusedOnRetry() throws Exception {
        final CampaignDetails campaign = new CampaignDetails();
        campaign.setCampaignCode("NEW-YEAR");
        campaign.setPushDate(new Timestamp(1767225600000L));
        campaign.setStatus(ProcessingStatus.PROCESSING);

        // The competing campaign has id 1 and the same code and push date; after the retry,
        // ensureCampaignExists must return that id.
        assertEquals(Long.valueOf(1), racing("insert into TBL_PUSH_MKT_CAMPAIGNS (CAMPAIGN_ID, CAMPAIGN_CODE, PUSH_DATE,"
                + " STATUS) values (1, 'NEW-YEAR', ?, 0)", new Object[] {campaign.getPushDate()},
                () -> reporting.ensureCampaignExists(campaign)));
    }

    @Test
    public void favouriteStoredWithoutAppVersionIsUpdatedAndComparedNullSafely() throws Exception {
        List<NotificationTypesAndStatus> noTypes = Collections.emptyList();
        List<FavouriteNotificationSubscription> runner = asList(new FavouriteNotificationSubscription(100L, null, "Runner", SportType.HORSE_RACE));
        List<Long> ids = repository.subscribeFavourite(REG, runner, noTypes, ANDROID, null, APP);
        // The second call with version "1.1" returns the same ids and overwrites the null version
        // stored by the first call.
        assertEquals(ids, repository.subscribeFavourite(REG, runner, noTypes, ANDROID, "1.1", APP));
        assertEquals("1.1", jdbc.queryForObject("select CLIENT_APP_VERSION from TBL_PUSH_FAVOURITES", String.class));

        // Two favourites with null versions must be equal and hash alike; null against "1.1" must
        // not be equal.
        assertTrue(new HashSet<Favourite>(asList(favourite(null))).contains(favourite(null)));
        assertFalse(favourite(null).equals(favourite("1.1")));
    }

    @Test
    public void savedCampaignHashesByItsIdAsItEqualsByIt() {
        MarketingCampaign saved = new MarketingCampaign();
        saved.setCampaignId(1L);
        saved.setStatus(com.valtero.services.mobile.pns.subscription.storage.hibernate.entities.ProcessingStatus.PROCESSING);
        MarketingCampaign updated = new MarketingCampaign();
        updated.setCampaignId(1L);
        updated.setStatus(com.valtero.services.mobile.pns.subscription.storage.hibernate.entities.ProcessingStatus.PROCESSED);

        // The two campaigns differ only in status, so the set finds the updated one only if
        // hashCode, like equals, rests on the campaign id.
        assertTrue(new HashSet<MarketingCampaign>(asList(saved)).contains(updated));
    }

    @Test
    public void otherIntegrityViolationsFailAsSubscriptionException() throws Exception {
        try {
            // The version is over 10 characters; this integrity violation must surface as a plain
            // SubscriptionException and not as its ValidationException subtype.
            repository.subscribeByEvent(REG, asList(FOOTBALL_KICK_OFF), 10L, ANDROID, "too-long-version", APP);
            fail("stored a client version over 10 characters");
        } catch (SubscriptionException expected) {
            assertFalse(expected instanceof ValidationException);
        }
    }

    @Test
    public void expiredEventsAreDeletedInBatches() throws Exception {
        repository.subscribeByType(REG, FOOTBALL_KICK_OFF, asList(1L, 700L, 1200L), ANDROID, "1.0", APP);

        // An empty id list removes nothing and returns 0.
        assertEquals(Integer.valueOf(0), manager.removeOldSubscriptionsWithExpiredEvent(new ArrayList<Long>()));
        // range(1, 1200) passes 1200 ids and covers events 1, 700 and 1200, so all 3 subscriptions
        // are deleted.
        assertEquals(Integer.valueOf(3), manager.removeOldSubscriptionsWithExpiredEvent(range(1, 1200)));
    }

    /**
     * Timestamps and sport type are fixed, so two favourites differ only in the version passed in.
     */
    private static Favourite favourite(String clientAppVersion) {
        Favourite favourite = new Favourite();
        favourite.setDateTimeCreated(new Timestamp(0));
        favourite.setDateTimeLastUpdate(new Timestamp(0));
        favourite.setSportType(SportType.HORSE_RACE);
        favourite.setClientAppVersion(clientAppVersion);
        return favourite;
    }

    /**
     * Both ends are inclusive, so range(1, 500) holds 500 values; from greater than to gives an
     * empty list.
     */
    private static List<Long> range(long from, long to) {
        List<Long> range = new ArrayList<Long>();
        for (long i = from; i <= to; i++) {
            range.add(i);
        }
        return range;
    }

    /**
     * Inserts a row in a transaction of its own, runs the call while that transaction is open,
     * commits once the call waits on the row's unique index, and returns what the call gives.
     */
    private <T> T racing(String sql, Object[] args, Callable<T> call) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try (Connection other = dataSource.getConnection()) {
            // With autocommit off, the inserted row stays uncommitted and keeps its unique key
            // locked, so the call under test waits on it.
            other.setAutoCommit(false);
            PreparedStatement insert = other.prepareStatement(sql);
            for (int i = 0; i < args.length; i++) {
                insert.setObject(i + 1, args[i]);
            }
            insert.executeUpdate();
            // The call runs on another thread because this thread must stay free to commit.
            Future<T> result = executor.submit(call);
            // Polls up to 100 times, 100 ms apart (about 10 s), until some session in this
            // database waits on a lock; the commit happens even if no wait is ever seen.
            for (int i = 0; i < 100 && jdbc.queryForObject("select count(*) from pg_stat_activity"
                    + " where wait_event_type = 'Lock' and datname = current_database()", Integer.class) == 0; i++) {
                Thread.sleep(100);
            }
            // Committing releases the lock, so the blocked statement meets the now-visible row and
            // the code under test takes its retry path.
            other.commit();
            // Waits at most 30 seconds for the call and rethrows anything it threw.
            return result.get(30, TimeUnit.SECONDS);
        } finally {
            executor.shutdown();
        }
    }
}
