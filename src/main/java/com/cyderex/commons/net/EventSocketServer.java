package com.cyderex.commons.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Thread that receives the progress events of a generator on a loopback port of its own. Each
 * event is one line: the event name and its arguments separated by tabs, e.g.
 * "beginTask\tGenerating\t100"; it is handed to the method of the same name.
 */
public abstract class EventSocketServer extends Thread {

	private final ServerSocket serverSocket;

	protected EventSocketServer() {
		super("Event socket server");
		// Daemon, so a receiver still blocked in accept never keeps the JVM alive.
		setDaemon(true);
		try {
			// Port 0 lets the system pick a free port, which getPort reads back. Binding to
			// loopback accepts local senders only. 50 is the backlog.
			serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to open the event socket", e);
		}
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	@Override
	public void run() {
		// One sender at a time: the next connection is accepted only after the current one ends.
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					// The -1 limit keeps trailing empty fields, so an empty last argument still
					// reaches its handler.
					dispatch(line.split("\t", -1));
				}
			} catch (IOException e) {
				// the server socket was closed, or the sender went away
			}
		}
	}

	private void dispatch(String[] event) {
		// Unknown names are ignored. A missing argument or a non-numeric count throws a runtime
		// exception, which ends run, since only IOException is caught.
		switch (event[0]) {
			case "infoMessage":
				infoMessage(event[1]);
				break;
			case "warningMessage":
				warningMessage(event[1]);
				break;
			case "errorMessage":
				errorMessage(event[1]);
				break;
			case "debugMessage":
				debugMessage(event[1]);
				break;
			case "beginTask":
				beginTask(event[1], Integer.parseInt(event[2]));
				break;
			case "createSubTask":
				createSubTask(event[1], event[2], Integer.parseInt(event[3]));
				break;
			case "taskWorked":
				taskWorked(event[1], Integer.parseInt(event[2]));
				break;
			case "taskDetails":
				taskDetails(event[1], event[2]);
				break;
			case "taskDone":
				taskDone(event[1]);
				break;
		}
	}

	/**
	 * Closes the port and waits for the events already received to be handed on.
	 */
	public void stopServerSocket() {
		try {
			// Closing makes a blocked accept throw, so the loop sees the closed socket and run
			// returns.
			serverSocket.close();
			// Waits ten seconds at most. A sender still connected keeps run reading until it
			// disconnects.
			join(10000);
		} catch (IOException e) {
			// already closed
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}

	public abstract void infoMessage(String message);

	public abstract void warningMessage(String message);

	public abstract void errorMessage(String message);

	public abstract void debugMessage(String message);

	public abstract void beginTask(String name, int totalWork);

	public abstract void createSubTask(String parentName, String subName, int ticks);

	public abstract void taskWorked(String name, int work);

	public abstract void taskDetails(String name, String details);

	public abstract void taskDone(String name);
}
