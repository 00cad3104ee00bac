package com.dortaria.android.diffusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dortaria.mobile.ConnectionDetails;
import com.dortaria.mobile.DiffusionClientCredentials;
import com.dortaria.mobile.DiffusionConnectionListener;
import com.dortaria.mobile.Message;
import com.dortaria.mobile.PagedTopicHandler;
import com.dortaria.mobile.PagedTopicListener;
import com.dortaria.mobile.PingMessage;
import com.dortaria.mobile.ServerDetails;
import com.dortaria.mobile.ServiceTopicError;
import com.dortaria.mobile.ServiceTopicHandler;
import com.dortaria.mobile.ServiceTopicListener;
import com.dortaria.mobile.ServiceTopicResponse;
import com.dortaria.mobile.TopicMessage;
import com.dortaria.mobile.URL;
import com.dortaria.mobile.enums.EncodingValue;
import com.dortaria.mobile.enums.MessageType;
import com.dortaria.mobile.enums.PageOption;
import com.dortaria.mobile.enums.ServiceErrorType;
import com.dortaria.mobile.internal.MessageImpl;
import com.dortaria.mobile.internal.service.ServiceTopicErrorImpl;
import com.valtero.standin.DiffusionStandIn;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The client's jobs through DiffusionClient against the stand-in server started in-process.
 */
public class DiffusionClientTest {

	private DiffusionStandIn server;
	private final List<DiffusionClient> clients = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = new DiffusionStandIn("localhost", 0, new String[] {"user:pw"}, true);
		server.start();
	}

	@After
	public void stopServer() throws Exception {
		for (DiffusionClient client : clients)
			if (client.isConnected())
				client.close();
		server.stop();
	}

	/** Records every callback, in order. */
	static class Recorder implements DiffusionConnectionListener, ServiceTopicListener, PagedTopicListener {
		final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
		public void connected() { events.add("connected"); }
		public void connectionAborted() { events.add("aborted"); }
		public void disconnected() { events.add("disconnected"); }
		public void errorConnecting(Exception e) { events.add("error"); }
		public void onConnectionDetailsAcquired(ServerDetails serverDetails) { }
		public void onConnectionSequenceExhausted() { }
		public void onServerRejectedCredentials() { events.add("rejected"); }
		public void onMessageNotAcknowledged(TopicMessage message) { events.add(message); }
		public void onPingMessage(PingMessage pingMessage) { events.add(pingMessage); }
		public void onMessage(Message message) { events.add(message); }
		public void serviceResponse(ServiceTopicResponse response) { events.add(response); }
		public void serviceError(ServiceTopicError error) { events.add(error); }
		public void page(PagedTopicHandler handler, Vector lines, int pageNumber, int lastPage, int totalLines) {
			events.add(pageNumber + "/" + lastPage + "/" + totalLines + " " + lines);
		}

		Object next() throws InterruptedException {
			Object event = events.poll(5, TimeUnit.SECONDS);
			if (event == null)
				fail("no callback");
			return event;
		}

		Message nextMessage() throws InterruptedException {
			return (Message) next();
		}
	}

	private final Recorder recorder = new Recorder();

	private DiffusionClient client(String password, String... urls) throws Exception {
		ServerDetails[] servers = new ServerDetails[urls.length];
		for (int i = 0; i < urls.length; i++)
			servers[i] = new ServerDetails(new URL(urls[i]));
		DiffusionClient client = new DiffusionClient();
		client.setConnectionDetails(new ConnectionDetails(servers));
		client.setCredentials(new DiffusionClientCredentials("user", password));
		client.setConnectionListener(recorder);
		clients.add(client);
		client.connect();
		return client;
	}

	private String url(String topics) {
		return "dpt://localhost:" + server.getPort() + topics;
	}

	private DiffusionClient connected() throws Exception {
		DiffusionClient client = client("pw", url(""));
		assertEquals("connected", recorder.next());
		return client;
	}

	@Test
	public void connectsAndRefusesWrongCredentials() throws Exception {
		DiffusionClient client = connected();
		assertTrue(client.isConnected());
		assertTrue(client.getClientID().length() > 0);

		DiffusionClient refused = client("wrong", url(""));
		assertEquals("rejected", recorder.next());
		assertEquals("error", recorder.next());
		assertFalse(refused.isConnected());
	}

	@Test
	public void cascadesPastDeadServerOnlyWhenAsked() throws Exception {
		int deadPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			deadPort = socket.getLocalPort();
		}
		DiffusionClient single = client("pw", "dpt://localhost:" + deadPort, url(""));
		assertEquals("error", recorder.next());
		assertFalse(single.isConnected());

		DiffusionClient cascading = new DiffusionClient();
		ConnectionDetails details = new ConnectionDetails(new ServerDetails[] {
			new ServerDetails(new URL("dpt://localhost:" + deadPort)), new ServerDetails(new URL(url("")))});
		details.setCascade(true);
		details.setCredentials(new DiffusionClientCredentials("user", "pw"));
		cascading.setConnectionDetails(details);
		cascading.setConnectionListener(recorder);
		clients.add(cascading);
		cascading.connect();
		assertEquals("connected", recorder.next());
		assertTrue(cascading.isConnected());
	}

	@Test
	public void secureConnectionRefusesCertificateOfAnotherHost() throws Exception {
		// A certificate for other.example, which the client trusts, in front of the stand-in
		Path dir = Files.createTempDirectory("tls");
		String store = dir.resolve("other.p12").toString();
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keystore", store, "-storepass", "secret", "-keyalg", "RSA", "-alias", "other",
				"-dname", "CN=other.example", "-ext", "SAN=dns:other.example").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, "secret".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "secret".toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		ServerSocket front = tls.getServerSocketFactory().createServerSocket(0);
		Thread relay = new Thread(() -> {
			try (Socket outer = front.accept(); Socket inner = new Socket("localhost", server.getPort())) {
				Thread back = new Thread(() -> copy(inner, outer));
				back.setDaemon(true);
				back.start();
				copy(outer, inner);
			} catch (IOException ended) {
			}
		});
		relay.setDaemon(true);
		relay.start();
		SSLContext before = SSLContext.getDefault();
		SSLContext.setDefault(tls);
		try {
			DiffusionClient client = client("pw", "dpts://localhost:" + front.getLocalPort());
			assertEquals("error", recorder.next());
			assertFalse(client.isConnected());
		} finally {
			SSLContext.setDefault(before);
			front.close();
		}
	}

	private static void copy(Socket from, Socket to) {
		try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
			in.transferTo(out);
		} catch (IOException ended) {
		}
	}

	@Test
	public void subscribesAtConnectAndReceivesLoadThenDeltas() throws Exception {
		server.publish("prices", "1.5\u0002evens".getBytes());
		client("pw", url("/prices"));
		assertEquals("connected", recorder.next());
		Message load = recorder.nextMessage();
		assertTrue(load.isInitialTopicLoad());
		assertEquals("prices", load.getTopic());
		assertEquals(Arrays.asList("1.5", "evens"), Arrays.asList(load.getRecords()[0].getFields()));

		// The stand-in sends later messages under the topic's alias
		server.publish("prices", "2.0\u00012.5".getBytes());
		Message delta = recorder.nextMessage();
		assertTrue(delta.isDeltaMessage());
		assertEquals("prices", delta.getTopic());
		assertEquals(2, delta.getNumberOfRecords());
	}

	@Test
	public void unsubscribedTopicSendsNoMoreDeltas() throws Exception {
		DiffusionClient client = connected();
		client.subscribe("a,b");
		assertEquals("a", recorder.nextMessage().getTopic());
		assertEquals("b", recorder.nextMessage().getTopic());
		client.unsubscribe("a");
		client.ping(); // its reply shows the server has had the unsubscribe
		recorder.next();
		server.publish("a", "x".getBytes());
		server.publish("b", "y".getBytes());
		assertEquals("b", recorder.nextMessage().getTopic());
	}

	@Test
	public void sentMessageIsKeptAndGoesToSubscribers() throws Exception {
		DiffusionClient client = connected();
		client.subscribe("chat");
		recorder.nextMessage();
		TopicMessage message = new TopicMessage("chat");
		message.putRecord(new String[] {"hi", "there"});
		message.setEncoding(EncodingValue.DEFLATE);
		client.sendTopicMessage(message);
		Message delta = recorder.nextMessage();
		assertEquals("chat", delta.getTopic());
		assertEquals(Arrays.asList("hi", "there"), Arrays.asList(delta.getRecords()[0].getFields()));

		client.send("chat", "more");
		recorder.nextMessage();
		client.fetch("chat", new String[] {"tag"});
		Message fetched = recorder.nextMessage();
		assertFalse(fetched.isInitialTopicLoad());
		assertEquals(Arrays.asList("tag"), Arrays.asList(fetched.getHeaders()));
		assertEquals(2, fetched.getNumberOfRecords());
	}

	@Test
	public void pingIsAnswered() throws Exception {
		DiffusionClient client = connected();
		long before = System.currentTimeMillis();
		client.ping();
		PingMessage ping = (PingMessage) recorder.next();
		assertTrue(Long.parseLong(ping.getTimestamp()) >= before);
		assertEquals(0, ping.getQueueSize());
	}

	@Test
	public void serviceRequestGetsResponseOrError() throws Exception {
		server.addService("svc", "echo", (user, type, headers, data) -> {
			if (data.length == 0)
				throw new IllegalArgumentException("empty request");
			return (user + " " + type + " " + headers[0] + " " + new String(data)).getBytes();
		});
		DiffusionClient client = connected();
		client.subscribe("svc");
		Message load = recorder.nextMessage();
		assertTrue(load.isServiceLoad());
		ServiceTopicHandler handler = client.createServiceTopicHandler(load, recorder);
		assertEquals("echo", handler.getServiceType());

		TopicMessage request = new TopicMessage("ignored", "body");
		request.addUserHeader("h");
		handler.request("shout", request);
		ServiceTopicResponse response = (ServiceTopicResponse) recorder.next();
		assertEquals("user shout h body", new String(response.getResponseMessage().asBytes()));
		assertEquals("svc", response.getResponseMessage().getTopic());

		String id = handler.request("shout", new TopicMessage("svc"));
		ServiceTopicError error = (ServiceTopicError) recorder.next();
		assertEquals(id, error.getRequestId());
		assertEquals("empty request", error.getErrorMessage());
		assertEquals(ServiceErrorType.INVALID, ((ServiceTopicErrorImpl) error).getErrorType());
	}

	@Test
	public void pagedTopicOpensPagesAndCloses() throws Exception {
		server.addPagedTopic("lines", false);
		for (String line : new String[] {"l1", "l2", "l3", "l4", "l5"})
			server.publish("lines", line.getBytes());
		DiffusionClient client = connected();
		client.subscribe("lines");
		PagedTopicHandler pages = client.createPagedTopicHandler(recorder.nextMessage(), recorder);

		pages.open(2, 1);
		assertEquals("1/3/5 [l1, l2]", recorder.next());
		pages.page(3);
		assertEquals("3/3/5 [l5]", recorder.next());
		pages.page(PageOption.PRIOR);
		assertEquals("2/3/5 [l3, l4]", recorder.next());
		pages.page(PageOption.NEXT);
		assertEquals("3/3/5 [l5]", recorder.next());
		pages.page(PageOption.FIRST);
		assertEquals("1/3/5 [l1, l2]", recorder.next());

		// Once closed, the topic no longer pages until opened again
		pages.close();
		pages.page(PageOption.LAST);
		pages.open(5, 1);
		assertEquals("1/1/5 [l1, l2, l3, l4, l5]", recorder.next());
	}

	@Test
	public void messageNotAcknowledgedInTimeIsReported() throws Exception {
		server.addService("svc", "echo", (user, type, headers, data) -> data);
		DiffusionClient client = connected();
		TopicMessage accepted = new TopicMessage("plain", "x");
		accepted.setAckRequired(300);
		client.sendTopicMessage(accepted);
		// A service topic takes requests only, so the stand-in does not acknowledge this
		TopicMessage refused = new TopicMessage("svc", "x");
		refused.setAckRequired(300);
		client.sendTopicMessage(refused);
		assertEquals(refused, recorder.next());
		assertNull(recorder.events.poll(100, TimeUnit.MILLISECONDS));
	}

	@Test
	public void closeThenReconnectKeepsClientId() throws Exception {
		DiffusionClient client = connected();
		String id = client.getClientID();
		client.close();
		assertEquals("disconnected", recorder.next());
		assertFalse(client.isConnected());

		client.reconnect();
		assertEquals("connected", recorder.next());
		assertTrue(client.isConnected());
		assertTrue(client.isReconnected());
		assertEquals(id, client.getClientID());
	}

	@Test
	public void aliasIsMappedUntilTopicIsRemoved() throws Exception {
		DiffusionClient client = connected();
		client.setTopicStatusListener(name -> recorder.events.add("deleted " + name));
		client.subscribe("gone");
		assertEquals("gone", recorder.nextMessage().getTopic());
		// A fresh stand-in gives its first topic alias 0: the delta comes as "!0"
		server.publish("gone", "x".getBytes());
		assertEquals("gone", recorder.nextMessage().getTopic());
		server.removeTopic("gone");
		assertEquals("deleted gone", recorder.next());
		try {
			client.onMessage(new MessageImpl("!0", MessageType.DELTA_MESSAGE, null, null));
			fail("unknown alias accepted");
		} catch (RuntimeException expected) {
			assertEquals("Unknown topic alias \"!0\"", expected.getMessage());
		}
	}

	@Test
	public void serverStopAbortsConnection() throws Exception {
		DiffusionClient client = connected();
		server.stop();
		assertEquals("aborted", recorder.next());
		assertFalse(client.isConnected());
	}
}
