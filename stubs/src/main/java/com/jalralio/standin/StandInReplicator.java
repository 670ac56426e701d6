// Stand-in for the real replicator of a database, used by the driver's tests and the example; not
// the real replicator.
package com.jalralio.standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The replicator of one master database, started by the agent and registered with it as client
 * "Replicator/database" of type 64 at its port. It keeps the master's client databases and answers
 * the driver's FBJReplicatorHandler: each command is a string, each reply a status int (0 success),
 * followed by a string for 'S' and 'T'.
 */
public class StandInReplicator {
	static final int TYPE = 64;

	/** A client database of the master: its status and the master version it has reached. */
	private static final class Client {
		String status;
		long version;
	}

	private final StandInAgent agent;
	private final String database;
	private volatile ServerSocket listener;
	private final Map<String, Client> clients = new LinkedHashMap<>(); // "database@host" -> client

	StandInReplicator(StandInAgent agent, String database) {
		this.agent = agent;
		this.database = database;
	}

	synchronized void start() throws IOException {
		listener = StandInAgent.listen(0, "standin-replicator-" + database, "standin-replicator-client", this::serve);
		agent.register("Replicator/" + database, TYPE, listener.getLocalPort());
	}

	void stop() {
		synchronized (this) {
			if (listener == null) return;
			StandInAgent.close(listener);
			listener = null;
		}
		agent.unregister("Replicator/" + database, TYPE, database);
	}

	int getPort() {
		return listener == null ? -1 : listener.getLocalPort();
	}

	private void serve(Socket s) {
		try (s) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			while (true) {
				String command = StandInAgent.read(in);
				if (command.equals("X")) {
					stop();
					return;
				}
				String reply;
				try {
					reply = answer(command.charAt(0), command.substring(1).split(","));
				} catch (Exception e) {
					out.writeInt(1);
					out.flush();
					continue;
				}
				out.writeInt(0);
				if (reply != null) StandInAgent.write(out, reply.getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	/** Returns the string that follows the status, or null for none; throws for a failed command. */
	private String answer(char command, String[] a) throws Exception {
		// the master's version is read before taking the clients, so the agent's lock is never taken inside
		long max = command == 'S' || command == 'T' ? agent.transactionVersion(database) : 0;
		boolean discontinued = !agent.isRunning(database);
		synchronized (clients) {
			return answer(command, a, max, discontinued);
		}
	}

	private String answer(char command, String[] a, long max, boolean discontinued) throws IOException {
		switch (command) {
			case 'A': // add an existing client: database,host,status,version
				if (clients.containsKey(a[0] + "@" + a[1])) throw new IOException("client exists");
				// fall through
			case 'C': { // create the client, or set it anew
				Client c = new Client();
				c.status = a[2];
				c.version = Long.parseLong(a[3]);
				clients.put(a[0] + "@" + a[1], c);
				return null;
			}
			case 'R':
				if (clients.remove(a[0] + "@" + a[1]) == null) throw new IOException("no such client");
				return null;
			case 'S': {
				// min version, max version, discontinued, client count, then database@host,status,version each
				long min = max;
				StringBuilder b = new StringBuilder();
				for (Map.Entry<String, Client> e : clients.entrySet()) {
					min = Math.min(min, e.getValue().version);
					b.append(',').append(e.getKey()).append(',').append(e.getValue().status).append(',').append(e.getValue().version);
				}
				return min + "," + max + "," + (discontinued ? 1 : 0) + "," + clients.size() + b;
			}
			case 'T': { // how many clients are behind the master
				long behind = 0;
				for (Client c : clients.values()) if (c.version < max) behind++;
				return Long.toString(behind);
			}
			default:
				throw new IOException("unknown command " + command);
		}
	}
}
