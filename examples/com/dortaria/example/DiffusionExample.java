/*
 * Connects a client to a server given by system properties, subscribes to the example topic,
 * publishes one record to it and pings the server, then waits for replies before closing. The
 * connection listener prints each connection event and counts down a shared latch for each ping
 * reply and each delta message, so the main thread can block until both have come or five seconds
 * pass.
 */
package com.dortaria.example;

import com.dortaria.android.diffusion.DiffusionClient;
import com.dortaria.mobile.ConnectionDetails;
import com.dortaria.mobile.DiffusionClientCredentials;
import com.dortaria.mobile.DiffusionConnectionListener;
import com.dortaria.mobile.Message;
import com.dortaria.mobile.PingMessage;
import com.dortaria.mobile.ServerDetails;
import com.dortaria.mobile.TopicMessage;
import com.dortaria.mobile.URL;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Connects to the running stand-in server, subscribes to a topic, sends a message to it and prints
 * what comes back. Settings (system properties): diffusion.url (default dpt://localhost:8090),
 * diffusion.user and diffusion.password (default guest, guest).
 */
public final class DiffusionExample {

	public static void main(String[] args) throws Exception {
		// Reaches zero after one ping reply and one delta; extra deltas cannot push a
		// CountDownLatch below zero.
		final CountDownLatch replies = new CountDownLatch(2); // the delta and the ping
		DiffusionClient client = new DiffusionClient();
		client.setConnectionDetails(new ConnectionDetails(new ServerDetails(
				new URL(System.getProperty("diffusion.url", "dpt://localhost:8090")))));
		client.setCredentials(new DiffusionClientCredentials(System.getProperty("diffusion.user", "guest"),
				System.getProperty("diffusion.password", "guest")));
		client.setConnectionListener(new DiffusionConnectionListener() {
			public void connected() { System.out.println("Connected"); }
			public void connectionAborted() { System.out.println("Connection aborted"); }
			public void disconnected() { System.out.println("Disconnected"); }
			public void errorConnecting(Exception e) { System.out.println("Error connecting: " + e); }
			public void onConnectionDetailsAcquired(ServerDetails serverDetails) { }
			public void onConnectionSequenceExhausted() { }
			public void onServerRejectedCredentials() { System.out.println("Credentials rejected"); }
			public void onMessageNotAcknowledged(TopicMessage message) { System.out.println("Not acknowledged: " + message); }
			public void onPingMessage(PingMessage pingMessage) {
				System.out.println("Ping: " + pingMessage);
				replies.countDown();
			}
			public void onMessage(Message message) {
				System.out.println("Received: " + message);
				if (message.isDeltaMessage())
					replies.countDown();
			}
		});
		client.connect();
		// If connect left no connection, the example stops before subscribe, send or ping.
		if (!client.isConnected())
			return;
		client.subscribe("example");
		TopicMessage message = new TopicMessage("example");
		// One record of two fields: the word hello and the current time in milliseconds as text,
		// so each run sends a different value.
		message.putRecord(new String[] {"hello", "" + System.currentTimeMillis()});
		client.sendTopicMessage(message);
		client.ping();
		// The result of await is ignored, so the client is closed whether both replies came or the
		// five seconds ran out.
		replies.await(5, TimeUnit.SECONDS);
		client.close();
	}
}
