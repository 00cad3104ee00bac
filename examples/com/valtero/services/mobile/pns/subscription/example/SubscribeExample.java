/*
 * Loads a Spring context from the classpath, takes its subscription repository, subscribes one
 * device to two football notification types for one event and prints the returned IDs. It then
 * reads that device's subscriptions back and prints each one's ID, event, type and status.
 */
package com.valtero.services.mobile.pns.subscription.example;

import com.valtero.services.mobile.pns.subscription.api.DeviceDetails;
import com.valtero.services.mobile.pns.subscription.api.DeviceType;
import com.valtero.services.mobile.pns.subscription.api.NotificationType;
import com.valtero.services.mobile.pns.subscription.api.Subscription;
import com.valtero.services.mobile.pns.subscription.api.SubscriptionRepository;

import java.util.Arrays;
import java.util.List;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Loads the subscription store's context, subscribes a device to two notifications of an event
 * and reads its subscriptions back. Needs the PostgreSQL database of the README.
 */
public final class SubscribeExample {

    public static void main(final String[] args) throws Exception {
        // Try-with-resources closes the context, and with it its beans, even when a repository
        // call throws.
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("subscription-context.xml")) {
            SubscriptionRepository repository = context.getBean(SubscriptionRepository.BEAN_ID, SubscriptionRepository.class);
            DeviceDetails device = new DeviceDetails(DeviceType.ANDROID, "Android", "14", "example-agent");
            List<String> ids = repository.subscribeByEvent("example-device",
                    Arrays.asList(NotificationType.FOOTBALL_KICK_OFF, NotificationType.FOOTBALL_FINAL_SCORE),
                    1001L, device, "1.0", 1);
            System.out.println("Subscribed: " + ids);
            // Uses the same device ID as the subscribe call, so the subscriptions printed here can
            // be matched against the IDs printed above.
            for (Subscription s : repository.getApplicationSubscriptions("example-device", 1, null)) {
                System.out.println("Read back: " + s.getUniqueId() + " event=" + s.getEventId() + " type="
                        + s.getNotificationType() + " status=" + s.getStatus());
            }
        }
    }
}
