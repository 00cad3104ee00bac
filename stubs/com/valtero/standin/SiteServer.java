/*
 * Stand-in for the sportsbook site (a web server that cannot be had here): serves the files of the
 * site folder over HTTP on its own port, among them wrapper/config.json, the configuration that the
 * Android app fetches, and the update APK that it names.
 */
package com.valtero.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class SiteServer {

	/** Settings, read through StandInServer.setting */
	public static final String SITE_PORT = "site.port";
	public static final String SITE_DIR = "site.dir";

	private final HttpServer server;
	private final File root;

	public SiteServer(StandInServer settings) throws IOException {
		root = new File(settings.setting(SITE_DIR, "stubs/site"));
		server = HttpServer.create(new InetSocketAddress(settings.setting(StandInServer.HOST, "localhost"),
				Integer.parseInt(settings.setting(SITE_PORT, "8091"))), 0);
		server.createContext("/", this::serve);
	}

	private void serve(HttpExchange exchange) throws IOException {
		File file = new File(root, exchange.getRequestURI().getPath());
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".json")
					? "application/json" : "application/vnd.android.package-archive");
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream body = exchange.getResponseBody()) {
				Files.copy(file.toPath(), body);
			}
		}
		exchange.close();
	}

	public SiteServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}
}
