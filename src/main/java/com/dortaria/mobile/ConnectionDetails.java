package com.dortaria.mobile;

import com.dortaria.mobile.internal.BaseServerDetails;
import com.dortaria.mobile.internal.Utility;

import java.util.Random;
import java.util.Vector;

/**
 * This class provides details on how to connect to a single or multiple
 * Diffusion servers.
 *
 */
public class ConnectionDetails extends BaseServerDetails
{
	/**
	 * Vector order is the order in which servers are attempted.
	 */
	protected Vector serverDetails = new Vector();
	
	protected boolean autoAck;
	protected boolean autoFailover;
	protected boolean loadBalance;
	protected boolean cascade;
		
	protected int nextServerIndex;
	protected ServerDetails currentServerDetails;

	/**
	 * The server details to use for connecting
	 * @param serverDetails ordered list of server details
	 */
	public ConnectionDetails(ServerDetails[] serverDetails)	{
		// Null entries are dropped. An empty or all-null array leaves no servers, and the first
		// getNextServerDtls call returns null.
		Vector details = new Vector();
		for (int i = 0; i < serverDetails.length; i++)	{
			if (serverDetails[i] != null)	{
				details.addElement(serverDetails[i]);
			}
		}
		setServerDetails(details);
	}

	/**
	 * A single server details constructor
	 * @param serverDetails a single server details object
	 */
	public ConnectionDetails(ServerDetails serverDetails)	{
		this(new ServerDetails[] {serverDetails});
	}

	/**
	 * @return The ServerDetails object representing the next server to
	 *         attempt connection with, or null if all servers have been
	 *         exhausted.
	 */
	public ServerDetails getNextServerDtls(DiffusionConnectionListener connectionListener)	{
		// On exhaustion the listener is told and the index is reset, so the next call starts from
		// the first server again.
		if (nextServerIndex >= serverDetails.size())	{
			// no more servers available
			connectionListener.onConnectionSequenceExhausted();
			reset();
			return null;
		}
		// Post-increment leaves the index pointing past the server just handed out.
		currentServerDetails = (ServerDetails)serverDetails.elementAt(nextServerIndex++);
		connectionListener.onConnectionDetailsAcquired(currentServerDetails);
		return currentServerDetails;
	}

	/**
	 * Reset the failover logic so that the list of servers can be re-traversed
	 * from the start.
	 */
	public void reset()
	{
		nextServerIndex = 0;
		currentServerDetails = null;
	}
	
	public String toString()
	{
		return Utility.toHashtable(new Object[] {
			"serverDetails", toString(serverDetails),
			"defaults", super.toString()
		}).toString();
	}

	private static String toString(Vector serverDetails)
	{
		StringBuffer result = new StringBuffer();
		for(int i=0; i<serverDetails.size(); i++) {
			if(i>0)
				result.append(", ");
			result.append(serverDetails.elementAt(i));
		}
				
		// The brackets are added last, so two entries give "[a, b]" and none gives "[]".
		result.insert(0, '[').append(']');
		
		return result.toString();
	}

	/**
	 * Returns server details stored in this object
	 * @return server details
	 */
	public Vector getServerDetails() {
		return serverDetails;
	}

	/**
	 * Sets the server details for this object, also setting the defaults for the loaded server details
	 * @param serverDetails server details
	 */
	public void setServerDetails(Vector serverDetails) {
		// The caller's Vector is kept, not copied. With load balancing on, shuffle then empties it
		// and replaces it.
		this.serverDetails = serverDetails;
		for (int i = 0; i < this.serverDetails.size(); i++) {
			if (serverDetails.elementAt(i) != null) {
				ServerDetails details = (ServerDetails) this.serverDetails.elementAt(i); 
				details.setDefaults(this);
			}
		}
		// From the constructors loadBalance is still false here, so the initial list keeps its
		// order.
		if(loadBalance) // Load balancing enabled, shuffle the lists up
			this.serverDetails = shuffle(this.serverDetails);
	}

	/**
	 * @return true if messages are acknowledged automatically.
	 */
	public boolean isAutoAck() {
		return autoAck;
	}

	/**
	 * @param autoAck whether messages are acknowledged automatically
	 */
	public void setAutoAck(boolean autoAck) {
		this.autoAck = autoAck;
	}

	/**
	 * @return true if the client reconnects automatically when disconnected.
	 */
	public boolean isAutoFailover() {
		return autoFailover;
	}

	/**
	 * @param autoFailover whether the client reconnects automatically when disconnected
	 */
	public void setAutoFailover(boolean autoFailover)
	{
		this.autoFailover = autoFailover;
	}


	public boolean isLoadBalance() {
		return loadBalance;
	}

	public void setLoadBalance(boolean loadBalance)
	{
		// The shuffle happens on every call with true, so enabling twice reshuffles.
		if(loadBalance)
			serverDetails = shuffle(serverDetails);
		this.loadBalance = loadBalance;
	}


	public boolean isCascade() {
		return cascade;
	}
	public void setCascade(boolean cascade)
	{
		this.cascade = cascade;
	}
	
	public ServerDetails getCurrentServerDetails() {
		return currentServerDetails;
	}

	int getNextServerIndex()
	{
		return nextServerIndex;
	}
	
	/*
	 * Moves the elements into a new vector in random order, emptying the given one
	 */
	private static Vector shuffle(Vector vec) {
		// Moves elements out of vec, leaving it empty; each pick is uniform over the entries left.
		Vector result = new Vector(vec.size());
		Random rand = new Random();
		while(vec.size() > 0) {
			int pos = rand.nextInt(vec.size());
			result.addElement(vec.elementAt(pos));
			vec.removeElementAt(pos);
		}
		
		return result;
	}
}
