/*
 * The stand-in server: a small working replacement for the servers the project talks to and that
 * cannot be had here. It runs the Diffusion stand-in (DiffusionStandIn) with the push-notification
 * service (PnsService) on it, and the site (SiteServer); each is started in start() and stopped in stop().
 */
package com.valtero.standin;

import java.io.IOException;
import java.util.Properties;

public class StandInServer {

	/** Settings: the given Properties, else system properties of the same name, else these defaults. */
	public static final String HOST = "standin.host";
	public static final String DIFFUSION_PORT = "diffusion.port";
	/** Accepted credentials, comma separated user:password pairs (user: for an empty password) */
	public static final String DIFFUSION_CREDENTIALS = "diffusion.credentials";
	/** Whether topics are sent under aliases after their load (true or false) */
	public static final String DIFFUSION_ALIASES = "diffusion.aliases";

	private static final String DEFAULT_HOST = "localhost";
	private static final String DEFAULT_DIFFUSION_PORT = "8090";
	private static final String DEFAULT_DIFFUSION_CREDENTIALS = "guest:guest,1:"; // 1: the app's app_id, no password
	private static final String DEFAULT_DIFFUSION_ALIASES = "true";

	private final Properties settings;
	private final DiffusionStandIn diffusion;
	private SiteServer site;

	public StandInServer(Properties settings) {
		this.settings = settings;
		diffusion = new DiffusionStandIn(setting(HOST, DEFAULT_HOST),
				Integer.parseInt(setting(DIFFUSION_PORT, DEFAULT_DIFFUSION_PORT)),
				setting(DIFFUSION_CREDENTIALS, DEFAULT_DIFFUSION_CREDENTIALS).split(","),
				Boolean.parseBoolean(setting(DIFFUSION_ALIASES, DEFAULT_DIFFUSION_ALIASES)));
	}

	public String setting(String name, String defaultValue) {
		return settings.getProperty(name, System.getProperty(name, defaultValue));
	}

	/** The Diffusion stand-in, where service topics are added. */
	public DiffusionStandIn getDiffusion() {
		return diffusion;
	}

	public StandInServer start() throws IOException {
		new PnsService(this).register(diffusion);
		diffusion.start();
		site = new SiteServer(this).start();
		return this;
	}

	public void stop() {
		diffusion.stop();
		site.stop();
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer(System.getProperties()).start();
		System.out.println("Diffusion stand-in on dpt://" + server.setting(HOST, DEFAULT_HOST) + ":"
				+ server.getDiffusion().getPort());
		System.out.println("Site stand-in on http://" + server.setting(HOST, DEFAULT_HOST) + ":"
				+ server.setting(SiteServer.SITE_PORT, "8091"));
		System.out.flush();
	}
}
