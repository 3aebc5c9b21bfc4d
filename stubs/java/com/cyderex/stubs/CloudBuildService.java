package com.cyderex.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the CydeRex cloud build service. Its access call checks the CydeRex serial, a
 * licence that cannot be had here, so this stand-in refuses every call with
 * {"result":"Authentication error"}. It listens over HTTPS on this machine.
 * <p>
 * Usage: {@code CloudBuildService <port> <key store> <key store password>}
 */
public final class CloudBuildService {

	private CloudBuildService() {
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		char[] password = args[2].toCharArray();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(KeyStore.getInstance(new File(args[1]), password), password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			byte[] body = "{\"result\":\"Authentication error\"}".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("Cloud build service stand-in refusing every call on port " + port);
	}
}
