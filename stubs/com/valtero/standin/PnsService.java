/*
 * Part of the stand-in server (a Diffusion server cannot be had here): the push-notification
 * service that the Android app's SubscriptionManager sends its requests to. It serves the app's
 * service topic to clients that connect with the app key, reads each Pns.RequestMessage, hands it
 * to the subscription store (the subscriptionRepository bean of the shipped
 * subscription-context.xml, loaded on the first request) and answers a Pns.ResponseMessage with
 * the same request id.
 */
package com.valtero.standin;

import com.google.protobuf.InvalidProtocolBufferException;
import com.valtero.android.sportsbook.pns.Pns;
import com.valtero.services.mobile.pns.subscription.api.DeviceDetails;
import com.valtero.services.mobile.pns.subscription.api.DeviceType;
import com.valtero.services.mobile.pns.subscription.api.FavouriteNotificationSubscription;
import com.valtero.services.mobile.pns.subscription.api.NotificationType;
import com.valtero.services.mobile.pns.subscription.api.NotificationTypesAndStatus;
import com.valtero.services.mobile.pns.subscription.api.SportType;
import com.valtero.services.mobile.pns.subscription.api.Subscription;
import com.valtero.services.mobile.pns.subscription.api.SubscriptionRepository;
import com.valtero.services.mobile.pns.subscription.api.SubscriptionStatus;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class PnsService implements ServiceHandler {

	/** Settings, read through StandInServer.setting; the defaults are the app's resources */
	public static final String TOPIC = "pns.topic";
	public static final String REQUEST_TYPE = "pns.request.type";
	/** The app key (the app's app_id) that a client must connect with */
	public static final String APP_KEY = "pns.app.key";
	/** The software vendor id of the application, stored with its marketing opt-ins */
	public static final String SOFTWARE_VENDOR_ID = "pns.software.vendor.id";

	private final String topic;
	private final String requestType;
	private final String appKey;
	private final long softwareVendorId;
	private final SignInStandIn signIn = new SignInStandIn();
	/** One a JVM */
	private static SubscriptionRepository store;

	public PnsService(StandInServer settings) {
		topic = settings.setting(TOPIC, "PNS");
		requestType = settings.setting(REQUEST_TYPE, "PNS_REQUEST");
		appKey = settings.setting(APP_KEY, "1");
		softwareVendorId = Long.parseLong(settings.setting(SOFTWARE_VENDOR_ID, "7"));
	}

	/**
	 * Adds the service topic to the Diffusion stand-in, and loads the store meanwhile: the app waits
	 * two seconds for an answer, less than the store takes to load.
	 */
	public void register(DiffusionStandIn diffusion) {
		diffusion.addService(topic, requestType, this);
		Thread loader = new Thread(PnsService::store, "PNS store");
		loader.setDaemon(true);
		loader.start();
	}

	private static synchronized SubscriptionRepository store() {
		if (store == null)
			store = new ClassPathXmlApplicationContext("subscription-context.xml")
					.getBean(SubscriptionRepository.BEAN_ID, SubscriptionRepository.class);
		return store;
	}

	@Override
	public byte[] request(String user, String type, String[] headers, byte[] data) throws Exception {
		if (!appKey.equals(user))
			throw new IllegalArgumentException("Not the app key: " + user);
		if (!requestType.equals(type))
			throw new IllegalArgumentException("Unknown request type: " + type);
		Pns.RequestMessage request;
		try {
			request = Pns.RequestMessage.parseFrom(data);
		} catch (InvalidProtocolBufferException ex) {
			throw new IllegalArgumentException("Not a PNS request: " + ex.getMessage(), ex);
		}
		if (!request.hasMethodName())
			throw new IllegalArgumentException("No request method");
		Pns.ResponseMessage.Builder response = Pns.ResponseMessage.newBuilder().setRequestId(request.getRequestId());
		try {
			response.setResponseStatus(answer(request, response));
		} catch (Exception ex) {
			System.err.println("PNS " + request.getMethodName() + " failed: " + ex);
			response.setResponseStatus(Pns.ResponseStatus.ERROR);
		}
		return response.build().toByteArray();
	}

	/** Calls the store for the request, puts its answer in the response and returns the status. */
	private Pns.ResponseStatus answer(Pns.RequestMessage request, Pns.ResponseMessage.Builder response) throws Exception {
		Integer app = request.getApplicationId();
		switch (request.getMethodName()) {
		case SUBSCRIBE_BY_EVENT: {
			Pns.SubscribeByEventRequest r = request.getSubscribeByEventRequest();
			// the store keys subscriptions by event
			if (r.getEventId() <= 0 && r.hasMarketId())
				return Pns.ResponseStatus.NOT_SUPPORTED;
			List<NotificationType> types = new ArrayList<>();
			for (Pns.SportNotificationType t : r.getNotificationTypesList())
				types.add(map(NotificationType.class, t));
			response.setSubscribeResponse(Pns.SubscribeResponse.newBuilder().addAllSubscriptionId(
					store().subscribeByEvent(r.getRegistrationId(), types, r.getEventId(), device(r.getDeviceDetails()),
							version(r.getClientApplicationVersion()), app)));
			break;
		}
		case UNSUBSCRIBE:
			store().unsubscribe(request.getUnsubscribeRequest().getSubscriptionIdList(), app);
			break;
		case UNSUBSCRIBE_ALL:
			store().unsubscribeApplication(request.getUnsubscribeApplicationRequest().getRegistrationId(), app);
			break;
		case UPDATE_NOTIFICATION_TYPE_STATUS: {
			Pns.UpdateGlobalNotificationTypesStatusRequest r = request.getUpdateRequest();
			store().updateNotificationTypeStatus(r.getRegistrationId(), statuses(r.getGlobalNotificationTypesStatusList()), app);
			break;
		}
		case RETRIEVE_SUBSCRIPTIONS_BY_TYPE: {
			Pns.RetrieveSubscriptionsByTypeRequest r = request.getRetrieveSubscriptionsByTypeRequest();
			response.setSubscriptionsResponse(subscriptions(store().getSubscriptionsByType(r.getRegistrationId(),
					map(NotificationType.class, r.getNotificationType()), app,
					r.hasStatus() ? map(SubscriptionStatus.class, r.getStatus()) : null)));
			break;
		}
		case RETRIEVE_SUBSCRIPTIONS_BY_EVENT: {
			Pns.RetrieveSubscriptionsByEventRequest r = request.getRetrieveEventSubscriptionsRequest();
			if (r.getEventId() <= 0 && r.hasMarketId())
				return Pns.ResponseStatus.NOT_SUPPORTED;
			response.setSubscriptionsResponse(subscriptions(store().getSubscriptionsByEvent(r.getRegistrationId(),
					r.getEventId(), app, r.hasStatus() ? map(SubscriptionStatus.class, r.getStatus()) : null)));
			break;
		}
		case SUBSCRIBE_FAVOURITES: {
			Pns.SubscribeFavouritesRequest r = request.getSubscribeFavouritesRequest();
			List<FavouriteNotificationSubscription> favourites = new ArrayList<>();
			for (Pns.FavouriteDetails f : r.getFavouriteDetailsList())
				favourites.add(new FavouriteNotificationSubscription(f.getSelectionId(), null, f.getName(),
						map(SportType.class, f.getSportType())));
			response.setSubscribeFavouritesResponse(Pns.SubscribeFavouritesResponse.newBuilder().addAllSubscriptionId(
					store().subscribeFavourite(r.getRegistrationId(), favourites, statuses(r.getGlobalNotificationTypesStatusList()),
							device(r.getDeviceDetails()), version(r.getClientApplicationVersion()), app)));
			break;
		}
		case REMOVE_FAVOURITES: {
			Pns.RemoveFavouritesRequest r = request.getRemoveFavouritesRequest();
			store().removeFavourites(r.getRegistrationId(), r.getFavouriteSubscriptionIdsList(), app);
			break;
		}
		case RETRIEVE_FAVOURITES: {
			Pns.RetrieveFavouritesRequest r = request.getRetrieveFavouritesRequest();
			Pns.FavouriteFilterCriteria c = r.getCriteria();
			Pns.RetrieveFavouritesResponse.Builder favourites = Pns.RetrieveFavouritesResponse.newBuilder();
			for (FavouriteNotificationSubscription f : store().retriveFavouritesByCriteria(r.getRegistrationId(),
					c.getSelectionIdsList(), c.hasSportType() ? map(SportType.class, c.getSportType()) : null, app))
				favourites.addSubscriptions(Pns.FavouriteSubscription.newBuilder().setFavouriteSubscriptionId(f.getSubscriptionId())
						.setName(f.getName()).setSportType(map(Pns.SportType.class, f.getSportType())).setSelectionId(f.getSelectionId()));
			response.setRetrieveFavouritesResponse(favourites);
			break;
		}
		case UPDATE_MARKETING_STATUS: {
			Pns.UpdateMarketingStatusRequest r = request.getUpdateMarketingStatusRequest();
			boolean active = r.getStatus() == Pns.SubscriptionStatus.ACTIVE;
			if (active)
				signIn.checkSession(r.getSessionToken());
			store().updateMarketingSubscription(r.getRegistrationId(), device(r.getDeviceDetails()), app, r.getAccountId(),
					softwareVendorId, active);
			break;
		}
		}
		return Pns.ResponseStatus.SUCCESS;
	}

	/** The Pns enums and the store's name the same things alike. */
	private static <E extends Enum<E>> E map(Class<E> type, Enum<?> value) {
		return Enum.valueOf(type, value.name());
	}

	private static List<NotificationTypesAndStatus> statuses(List<Pns.NotificationTypeStatus> statuses) {
		List<NotificationTypesAndStatus> result = new ArrayList<>();
		for (Pns.NotificationTypeStatus s : statuses)
			result.add(new NotificationTypesAndStatus(map(SubscriptionStatus.class, s.getNewStatus()),
					map(NotificationType.class, s.getNotificationType())));
		return result;
	}

	private static Pns.SubscriptionsResponse subscriptions(List<Subscription> subscriptions) {
		Pns.SubscriptionsResponse.Builder result = Pns.SubscriptionsResponse.newBuilder();
		for (Subscription s : subscriptions)
			result.addSubscriptions(Pns.Subscription.newBuilder().setSubscriptionId(s.getUniqueId())
					.setEventId(s.getEventId()).setStatus(map(Pns.SubscriptionStatus.class, s.getStatus())));
		return result.build();
	}

	private static DeviceDetails device(Pns.DeviceDetails d) {
		return new DeviceDetails(map(DeviceType.class, d.getDeviceType()), d.getOsName(), version(d.getOsVersion()),
				d.getUserAgent());
	}

	/** major.minor.build */
	private static String version(Pns.Version v) {
		return v.getMajor() + "." + v.getMinor() + "." + v.getBuildNumber();
	}
}
