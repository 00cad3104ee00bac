/*
 * Stand-in for a Diffusion server (a host that cannot be had here), speaking the small protocol of
 * com.dortaria.mobile.internal.DiffusionSocketImpl. It accepts clients whose credentials its
 * setting lists, answers pings, and holds topics: a subscribe gets a topic load with the topic's
 * records, a message sent to a topic is kept and goes to the subscribers as a delta, a fetch gets
 * a fetch response, and a message that asks for it is acknowledged once accepted. Service topics
 * hand their requests to a ServiceHandler; paged topics page their records.
 */
package com.valtero.standin;

import com.dortaria.mobile.TopicMessage;
import com.dortaria.mobile.enums.EncodingValue;
import com.dortaria.mobile.enums.MessageType;
import com.dortaria.mobile.enums.PageOption;
import com.dortaria.mobile.internal.DiffusionSocketImpl;
import com.dortaria.mobile.internal.MessageImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.InflaterInputStream;

public class DiffusionStandIn {

	private final String host;
	private final int port;
	private final Set<String> credentials;
	private final boolean aliases;

	private ServerSocket serverSocket;
	private final List<Client> clients = new CopyOnWriteArrayList<>();
	/** Topics by name; they and their state are guarded by this object. */
	private final Map<String, Topic> topics = new HashMap<>();
	private int nextAlias;
	private int nextClientId;

	private class Topic {
		final String name;
		final String alias = Integer.toString(nextAlias++, 36);
		/** Null for a plain topic, PS or PR for a paged one */
		String paging;
		ServiceHandler service;
		String serviceType;
		final List<byte[]> records = new ArrayList<>();
		final Set<Client> subscribers = new LinkedHashSet<>();

		Topic(String name) {
			this.name = name;
		}
	}

	/**
	 * @param credentials the accepted user:password pairs
	 * @param aliases whether a topic goes by its alias after the load
	 */
	public DiffusionStandIn(String host, int port, String[] credentials, boolean aliases) {
		this.host = host;
		this.port = port;
		this.credentials = new HashSet<>(Arrays.asList(credentials));
		this.aliases = aliases;
	}

	/** Listens on the port (0 picks a free one) and accepts clients on a thread of its own, until stop(). */
	public synchronized void start() throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					Client client = new Client(serverSocket.accept());
					clients.add(client);
					Thread reader = new Thread(client, "Diffusion stand-in client");
					reader.setDaemon(true);
					reader.start();
				}
			} catch (IOException ex) {
				// closed by stop()
			}
		}, "Diffusion stand-in");
		acceptor.start();
	}

	/** Tells each client the connection is aborted and closes everything. */
	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException ex) {
			// already closed
		}
		for (Client client : clients) {
			client.send(MessageType.ABORT_MESSAGE_NOTIFICATION, "", List.of(), new byte[0]);
			client.close();
		}
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Adds a service topic, whose requests the handler answers. */
	public synchronized void addService(String topic, String serviceType, ServiceHandler handler) {
		Topic service = topic(topic);
		service.serviceType = serviceType;
		service.service = handler;
	}

	/** Adds a paged topic: its records are its lines, Strings (PS) or Records (PR) for the client. */
	public synchronized void addPagedTopic(String topic, boolean records) {
		topic(topic).paging = records ? "PR" : "PS";
	}

	/** Adds the data's records to the topic and sends them to its subscribers, as a client's message does. */
	public synchronized void publish(String topic, byte[] data) {
		publish(topic, List.of(), data);
	}

	/** Removes a topic, telling its subscribers. */
	public synchronized void removeTopic(String name) {
		Topic topic = topics.remove(name);
		if (topic != null) {
			for (Client client : topic.subscribers)
				client.send(MessageType.TOPIC_STATUS_NOTIFICATION, aliases ? topic.name + "!" + topic.alias : topic.name,
						List.of(DiffusionSocketImpl.TOPIC_REMOVED), new byte[0]);
		}
	}

	private Topic topic(String name) {
		return topics.computeIfAbsent(name, Topic::new);
	}

	/** @return false where the topic takes no messages: a service topic takes requests only */
	private synchronized boolean publish(String name, List<String> headers, byte[] data) {
		Topic topic = topic(name);
		if (topic.service != null)
			return false;
		topic.records.addAll(split(data));
		if (topic.paging == null) {
			for (Client client : topic.subscribers)
				client.send(MessageType.DELTA_MESSAGE, client.name(topic), headers, data);
		}
		return true;
	}

	private static List<byte[]> split(byte[] data) {
		List<byte[]> records = new ArrayList<>();
		int start = 0;
		for (int i = 0; i < data.length; i++) {
			if (data[i] == TopicMessage.RECORD_DELIM) {
				records.add(Arrays.copyOfRange(data, start, i));
				start = i + 1;
			}
		}
		if (data.length > 0)
			records.add(Arrays.copyOfRange(data, start, data.length));
		return records;
	}

	private static byte[] join(List<byte[]> records) {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		for (int i = 0; i < records.size(); i++) {
			if (i > 0)
				result.write(TopicMessage.RECORD_DELIM);
			result.writeBytes(records.get(i));
		}
		return result.toByteArray();
	}

	/** One connected client, read on its own thread. */
	private class Client implements Runnable {
		private final Socket socket;
		private final DataInputStream in;
		private final DataOutputStream out;
		private String user;
		/** Topics whose load this client has had, so that it knows their aliases */
		private final Set<Topic> loaded = new HashSet<>();
		/** Open paged topics: page size and current page */
		private final Map<Topic, int[]> pages = new HashMap<>();

		Client(Socket socket) throws IOException {
			this.socket = socket;
			socket.setTcpNoDelay(true);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
		}

		public void run() {
			try {
				if (handshake()) {
					while (true)
						receive();
				}
			} catch (IOException ex) {
				// the client has gone
			} catch (RuntimeException ex) {
				ex.printStackTrace(); // the client sent what this server cannot read
			} finally {
				close();
				clients.remove(this);
				synchronized (DiffusionStandIn.this) {
					for (Topic topic : topics.values())
						topic.subscribers.remove(this);
				}
			}
		}

		private boolean handshake() throws IOException {
			in.readByte(); // the client's protocol version
			in.readByte(); // the client type
			String clientId = in.readUTF();
			user = in.readUTF();
			String password = in.readUTF();
			String subscriptions = in.readUTF();
			boolean accepted = credentials.contains(user + ":" + password);
			synchronized (DiffusionStandIn.this) {
				if (clientId.isEmpty())
					clientId = "C" + nextClientId++;
			}
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(reply);
			data.writeByte(accepted ? DiffusionSocketImpl.CONNECTION_ACCEPTED : DiffusionSocketImpl.CREDENTIALS_REJECTED);
			data.writeByte(DiffusionSocketImpl.PROTOCOL_VERSION);
			data.writeUTF(accepted ? clientId : "");
			synchronized (out) {
				reply.writeTo(out);
				out.flush();
			}
			if (accepted && !subscriptions.isEmpty())
				subscribe(subscriptions);
			return accepted;
		}

		private void receive() throws IOException {
			int length = in.readInt();
			MessageType type = MessageType.valueOf(in.readByte());
			byte encoding = in.readByte();
			byte[] body = new byte[length - 2];
			in.readFully(body);
			int end = 0;
			while (body[end] != TopicMessage.RECORD_DELIM)
				end++;
			List<String> fields = new ArrayList<>(Arrays.asList(
					new String(body, 0, end, StandardCharsets.UTF_8).split(String.valueOf((char) TopicMessage.FIELD_DELIM), -1)));
			String topic = fields.remove(0);
			byte[] data = Arrays.copyOfRange(body, end + 1, body.length);
			if (encoding == EncodingValue.DEFLATE.getByte())
				data = new InflaterInputStream(new ByteArrayInputStream(data)).readAllBytes();

			if (type == MessageType.SUBSCRIBE_MESSAGE && !fields.isEmpty() && fields.get(0).equals(DiffusionSocketImpl.FETCH)) {
				fetch(topic, fields.subList(1, fields.size()));
			} else if (type == MessageType.SUBSCRIBE_MESSAGE) {
				subscribe(topic);
			} else if (type == MessageType.UNSUBSCRIBE_MESSAGE) {
				unsubscribe(topic);
			} else if (type == MessageType.PING_SERVER) {
				send(MessageType.PING_SERVER, "", List.of(fields.get(0), "0"), new byte[0]);
			} else if (type == MessageType.DELTA_MESSAGE) {
				publish(topic, fields, data);
			} else if (type == MessageType.DELTA_ACK_MESSAGE) {
				String ackId = fields.remove(0);
				if (publish(topic, fields, data))
					send(MessageType.ACK_MESSAGE, topic, List.of(ackId), new byte[0]);
			} else if (type == MessageType.COMMAND) {
				command(topic, fields, data);
			}
		}

		private void subscribe(String names) {
			synchronized (DiffusionStandIn.this) {
				for (String name : names.split(",")) {
					Topic topic = topic(name);
					if (!topic.subscribers.add(this))
						continue; // already subscribed: no second load
					List<String> headers = topic.service != null ? List.of(MessageImpl.SERVICE_LOAD, topic.serviceType)
							: topic.paging != null ? List.of(MessageImpl.PAGED_LOAD, topic.paging) : List.of();
					send(MessageType.TOPIC_LOAD_MESSAGE, aliases ? name + "!" + topic.alias : name, headers,
							topic.service == null && topic.paging == null ? join(topic.records) : new byte[0]);
					loaded.add(topic);
				}
			}
		}

		private void unsubscribe(String names) {
			synchronized (DiffusionStandIn.this) {
				for (String name : names.split(",")) {
					Topic topic = topics.get(name);
					if (topic != null) {
						topic.subscribers.remove(this);
						pages.remove(topic);
					}
				}
			}
		}

		private void fetch(String names, List<String> headers) {
			synchronized (DiffusionStandIn.this) {
				for (String name : names.split(",")) {
					Topic topic = topics.get(name);
					send(MessageType.FETCH_RESPONSE, name, headers, topic == null ? new byte[0] : join(topic.records));
				}
			}
		}

		private void command(String name, List<String> headers, byte[] data) {
			Topic topic;
			synchronized (DiffusionStandIn.this) {
				topic = topics.get(name);
			}
			if (topic != null && topic.service != null)
				serviceRequest(topic, headers, data);
			else if (topic != null && topic.paging != null)
				page(topic, headers.get(0), headers);
		}

		/** Headers: request type, request identifier, then the request's own. Runs outside the lock. */
		private void serviceRequest(Topic topic, List<String> headers, byte[] data) {
			String requestType = headers.get(0);
			String requestId = headers.get(1);
			try {
				byte[] response = topic.service.request(user, requestType,
						headers.subList(2, headers.size()).toArray(new String[0]), data);
				send(MessageType.COMMAND_NOTIFICATION, name(topic), List.of(requestType, requestId), response);
			} catch (Exception ex) {
				String message = ex.getMessage() == null ? ex.toString() : ex.getMessage();
				byte[] error = (message + (char) TopicMessage.FIELD_DELIM + ex).getBytes(StandardCharsets.UTF_8);
				send(MessageType.COMMAND_NOTIFICATION, name(topic),
						List.of("!ERR", requestId, ex instanceof IllegalArgumentException ? "INV" : "SRV"), error);
			}
		}

		/**
		 * Paging commands: O (open) with page size and page, C (close), a PageOption code, or a page
		 * number. Each but close answers with the page: headers page, last page, total lines.
		 */
		private void page(Topic topic, String command, List<String> headers) {
			synchronized (DiffusionStandIn.this) {
				int[] state = pages.get(topic);
				if (command.equals("C")) {
					pages.remove(topic);
					return;
				} else if (command.equals("O")) {
					state = new int[] {Integer.parseInt(headers.get(1)), Integer.parseInt(headers.get(2))};
					pages.put(topic, state);
				} else if (state == null) {
					return;
				}
				int total = topic.records.size();
				int last = (total + state[0] - 1) / state[0];
				if (command.equals("" + PageOption.NEXT.getCode()))
					state[1]++;
				else if (command.equals("" + PageOption.PRIOR.getCode()))
					state[1]--;
				else if (command.equals("" + PageOption.FIRST.getCode()))
					state[1] = 1;
				else if (command.equals("" + PageOption.LAST.getCode()))
					state[1] = last;
				else if (Character.isDigit(command.charAt(0)))
					state[1] = Integer.parseInt(command);
				state[1] = Math.max(1, Math.min(state[1], last));
				int from = (state[1] - 1) * state[0];
				send(MessageType.COMMAND_NOTIFICATION, name(topic), List.of("" + state[1], "" + last, "" + total),
						join(topic.records.subList(from, Math.min(from + state[0], total))));
			}
		}

		/** The topic's name for this client: its alias once the client has had its load. */
		String name(Topic topic) {
			return aliases && loaded.contains(topic) ? "!" + topic.alias : topic.name;
		}

		/** Sends one frame; a client that cannot be written to is closed. */
		void send(MessageType type, String topic, List<String> headers, byte[] data) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.writeBytes(topic.getBytes(StandardCharsets.UTF_8));
			for (String header : headers) {
				body.write(TopicMessage.FIELD_DELIM);
				body.writeBytes(header.getBytes(StandardCharsets.UTF_8));
			}
			body.write(TopicMessage.RECORD_DELIM);
			body.writeBytes(data);
			ByteBuffer frame = ByteBuffer.allocate(body.size() + 6).putInt(body.size() + 2).put(type.getByte())
					.put(EncodingValue.NONE.getByte()).put(body.toByteArray());
			try {
				synchronized (out) {
					out.write(frame.array());
					out.flush();
				}
			} catch (IOException ex) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException ex) {
				// already closed
			}
		}
	}
}
