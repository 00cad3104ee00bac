/*
 * Base class of the subscription store tests: the first test builds the Spring context from
 * subscription-context.xml and keeps it in a static field, so later tests in the same JVM reuse
 * it. Before each test it looks up the repository, manager and data source beans and truncates the
 * seven push tables, so every test starts from empty tables.
 */
package com.valtero.services.mobile.pns.subscription;

import com.valtero.services.mobile.pns.subscription.api.DeviceDetails;
import com.valtero.services.mobile.pns.subscription.api.DeviceType;
import com.valtero.services.mobile.pns.subscription.api.MarketingReportingRepository;
import com.valtero.services.mobile.pns.subscription.api.NotificationType;
import com.valtero.services.mobile.pns.subscription.api.SubscriptionException;
import com.valtero.services.mobile.pns.subscription.api.SubscriptionRepository;
import com.valtero.services.mobile.pns.subscription.storage.hibernate.SubscriptionManager;

import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Before;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Loads the shipped context once and empties the store's tables before each test.
 */
public abstract class StoreTestSupport {

    /**
     * Defaults shared by the tests: one registration id, application id 1 and an Android device.
     */
    protected static final String REG = "reg-1";
    protected static final int APP = 1;
    protected static final DeviceDetails ANDROID = new DeviceDetails(DeviceType.ANDROID, "Android", "14", "agent");

    private static ClassPathXmlApplicationContext context;

    protected SubscriptionRepository repository;
    protected MarketingReportingRepository reporting;
    protected SubscriptionManager manager;
    protected DataSource dataSource;
    protected JdbcTemplate jdbc;

    @Before
    public void cleanTables() {
        if (context == null) {
            context = new ClassPathXmlApplicationContext("subscription-context.xml");
        }
        repository = context.getBean(SubscriptionRepository.BEAN_ID, SubscriptionRepository.class);
        // The same bean serves as the marketing reporting repository; the cast fails if its
        // implementation does not provide both interfaces.
        reporting = (MarketingReportingRepository) repository;
        manager = context.getBean(SubscriptionManager.BEAN_ID, SubscriptionManager.class);
        dataSource = context.getBean("dataSourceSubscription", DataSource.class);
        jdbc = new JdbcTemplate(dataSource);
        // Naming every table in one statement lets PostgreSQL empty tables that refer to each
        // other without CASCADE.
        jdbc.execute("truncate TBL_PUSH_CAMPAIGN_ACCOUNTS, TBL_PUSH_MKT_CAMPAIGNS, TBL_PUSH_MARKETING,"
                + " TBL_PUSH_NOTIF_TYPES_STATUS, TBL_PUSH_FAVOURITES, TBL_PUSH_SUBSCRIPTIONS, TBL_PUSH_DEVICES");
    }

    /**
     * Subscribes one registration id to one event for the listed types as the default Android
     * device on application 1, returning one id per type.
     */
    protected List<String> subscribe(String regId, long eventId, NotificationType... types) throws SubscriptionException {
        return repository.subscribeByEvent(regId, Arrays.asList(types), eventId, ANDROID, "1.0", APP);
    }
}
