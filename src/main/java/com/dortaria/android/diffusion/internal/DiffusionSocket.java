package com.dortaria.android.diffusion.internal;

import com.dortaria.mobile.DiffusionClientImpl;
import com.dortaria.mobile.ServerDetails;
import com.dortaria.mobile.URL;
import com.dortaria.mobile.internal.DiffusionSocketImpl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Main communications class in the Diffusion API. This class will connect to
 * the Diffusion server.
 *  
 */
public class DiffusionSocket extends DiffusionSocketImpl
{
	public static final int CONNECT_TIMEOUT_DEFAULT = 2000;

	private Socket theConnection;
	private DataOutputStream theOutputStream;
	private DataInputStream theInputStream;
	
	private ServerDetails theServerDetails;

	public DiffusionSocket (DiffusionClientImpl client, ServerDetails serverDetails) {
		super(client, serverDetails);
		theServerDetails = serverDetails;
		setCredentials(serverDetails.getCredentials());
	}

	/**
	 * Get the client type reported to the server.
	 * @return 27
	 */
	public byte getClientType() {
		return 27;
	}
	
	public DataInputStream getInputStream() {
		return theInputStream;
	}

	public DataOutputStream getOutputStream() {
		return theOutputStream;
	}

	public void socketClose() {
		try {
			// An IOException on close is dropped, so closing never reports it.
			theConnection.close();
		}
		catch(IOException ex) {
			// Ignore
		}
	}
	
	public void socketConnect() throws IOException {
		URL url = theServerDetails.getUrl();
		// The scheme match is case-sensitive. "dpt" gives a plain socket, "dpts" a socket from the
		// default SSL factory whose handshake also checks that the server's certificate names the
		// URL's host. Any other scheme fails before any network activity.
		if ((url.getScheme()).equals(URL.SCHEME_DPT)) {
			// The socket is created unconnected so the connect below can apply a timeout.
			theConnection = new Socket();
		} else if ((url.getScheme()).equals(URL.SCHEME_DPTS)) {
			SocketFactory socketFactory = SSLSocketFactory.getDefault();
			theConnection = socketFactory.createSocket(); 
			SSLParameters sslParameters = ((SSLSocket)theConnection).getSSLParameters();
			sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
			((SSLSocket)theConnection).setSSLParameters(sslParameters);
		} else {
			throw new IOException("Unsupported URL schema \""+url.getScheme()+"\"");
		}
				
		InetSocketAddress socketAddress = new InetSocketAddress(url.getHost(), url.getPortNumber()); 
		Long timeoutMillis = theServerDetails.getTimeout();
		
		// A null timeout means 2000 ms. Otherwise the long is narrowed to int, so it must fit in
		// int range.
		theConnection.connect(socketAddress, timeoutMillis == null ? CONNECT_TIMEOUT_DEFAULT : (int)(long)timeoutMillis);
		
		/*
		 * Now we have a socket connection, create the IO streams.
		 */
		theOutputStream = new DataOutputStream (theConnection.getOutputStream());
		// The streams exist only after a successful connect; until then both getters return null.
		theInputStream = new DataInputStream (theConnection.getInputStream());
	}
}
