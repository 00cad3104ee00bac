/*
 * Part of the stand-in server (a Diffusion server cannot be had here): the one interface through
 * which a service topic of DiffusionStandIn answers its requests.
 */
package com.valtero.standin;

public interface ServiceHandler {

	/**
	 * Answers one request made on the service topic.
	 * @param user the user name the requesting client connected with
	 * @param requestType the request type the client gave
	 * @param headers the request's own headers, after the request type and identifier
	 * @param data the request's data
	 * @return the response's data
	 * @throws Exception to send an error reply carrying the exception's message: of type INV (an
	 *         invalid request) for an IllegalArgumentException, SRV for any other
	 */
	byte[] request(String user, String requestType, String[] headers, byte[] data) throws Exception;
}
