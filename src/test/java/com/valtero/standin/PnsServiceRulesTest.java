/*
 * Tests that send serialized Pns request messages to a PnsService built on a StandInServer with
 * empty properties, parse each reply, and count rows in TBL_PUSH_SUBSCRIPTIONS through a
 * JdbcTemplate on the store. Each test instance registers under a random UUID, so the row counts
 * see only that instance's own subscriptions.
 */
package com.valtero.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.valtero.android.sportsbook.pns.Pns;

import java.util.Properties;
import java.util.UUID;

import org.junit.Test;
import org.postgresql.Driver;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;

/**
 * The push-notification service's rules, called in-process against the store on PostgreSQL.
 */
public class PnsServiceRulesTest {

	private static final PnsService SERVICE = new PnsService(new StandInServer(new Properties()));
	/**
	 * The JDBC URL, user and password come from system properties, with a local database as the
	 * default.
	 */
	private static final JdbcTemplate STORE = new JdbcTemplate(new SimpleDriverDataSource(new Driver(),
			System.getProperty("subscription.jdbc.url", "jdbc:postgresql://localhost:5432/pns_subscription"),
			System.getProperty("subscription.jdbc.user", "pns"), System.getProperty("subscription.jdbc.password", "pns")));

	/**
	 * JUnit makes a new instance for each test, so every test gets its own registration id.
	 */
	private final String device = UUID.randomUUID().toString();

	private static Pns.RequestMessage.Builder request(Pns.Type type) {
		// The request id comes from the type, for example "r-SUBSCRIBE_BY_EVENT", and answer
		// checks that the reply echoes it.
		return Pns.RequestMessage.newBuilder().setRequestId("r-" + type).setMethodName(type).setApplicationId(1);
	}

	private static Pns.ResponseMessage answer(Pns.RequestMessage.Builder request) throws Exception {
		Pns.ResponseMessage response = Pns.ResponseMessage.parseFrom(
				SERVICE.request("1", "PNS_REQUEST", new String[0], request.build().toByteArray()));
		assertEquals(request.getRequestId(), response.getRequestId());
		return response;
	}

	private Pns.SubscribeByEventRequest.Builder subscribe(String clientVersion) {
		// A valid subscription for event 5 with one tennis kick-off type on Android; the client
		// version becomes major clientVersion, minor "0", build "1".
		return Pns.SubscribeByEventRequest.newBuilder().setRegistrationId(device).setEventId(5)
				.addNotificationTypes(Pns.SportNotificationType.TENNIS_KICK_OFF)
				.setDeviceDetails(Pns.DeviceDetails.newBuilder().setDeviceType(Pns.DeviceType.ANDROID).setOsName("Android"))
				.setClientApplicationVersion(Pns.Version.newBuilder().setMajor(clientVersion).setMinor("0").setBuildNumber("1"));
	}

	private int subscriptions() {
		return STORE.queryForObject("select count(*) from TBL_PUSH_SUBSCRIPTIONS where REGISTRATION_ID=?", Integer.class, device);
	}

	@Test
	public void notSupportedForAMarketWithoutAnEvent() throws Exception {
		// Event id 0 with a market id yields NOT_SUPPORTED, and the next line checks that no row
		// was written.
		assertEquals(Pns.ResponseStatus.NOT_SUPPORTED, answer(request(Pns.Type.SUBSCRIBE_BY_EVENT)
				.setSubscribeByEventRequest(subscribe("2").setEventId(0).setMarketId("m-1"))).getResponseStatus());
		assertEquals(0, subscriptions());
	}

	@Test
	public void errorStatusWhereTheStoreThrows() throws Exception {
		// a client version longer than the store's column
		assertEquals(Pns.ResponseStatus.ERROR, answer(request(Pns.Type.SUBSCRIBE_BY_EVENT)
				.setSubscribeByEventRequest(subscribe("1234567890"))).getResponseStatus());
		// The store's failure must leave no subscription row behind.
		assertEquals(0, subscriptions());
	}

	@Test
	public void serviceErrorForARequestItCannotRead() throws Exception {
		byte[] valid = request(Pns.Type.UNSUBSCRIBE_ALL).build().toByteArray();
		// A guest user, a message type other than PNS_REQUEST, bytes that do not parse, and a
		// message carrying only a request id must each raise IllegalArgumentException.
		assertServiceError("guest", "PNS_REQUEST", valid);
		assertServiceError("1", "OTHER", valid);
		assertServiceError("1", "PNS_REQUEST", new byte[] {(byte) 0xff, 1});
		assertServiceError("1", "PNS_REQUEST", Pns.RequestMessage.newBuilder().setRequestId("r").build().toByteArray());
	}

	/** An IllegalArgumentException makes the stand-in send an error reply of type INV. */
	private static void assertServiceError(String user, String type, byte[] data) throws Exception {
		try {
			SERVICE.request(user, type, new String[0], data);
			fail();
		} catch (IllegalArgumentException ex) {
			// expected
		}
	}
}
