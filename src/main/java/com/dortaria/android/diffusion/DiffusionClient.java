package com.dortaria.android.diffusion;

import android.util.Log;

import com.dortaria.android.diffusion.internal.DiffusionSocket;
import com.dortaria.mobile.APIException;
import com.dortaria.mobile.ServerDetails;
import com.dortaria.mobile.internal.Codec;
import com.dortaria.mobile.internal.Codecs;
import com.dortaria.mobile.internal.DiffusionTransport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Diffusion client class, implementing Java version of Diffusion client API.
 */
public class DiffusionClient extends
		com.dortaria.mobile.DiffusionClientImpl {

	private DiffusionSocket theTransport;
	/**
	 * Shared codec registered with Codecs below. Both directions work on the bytes from the given
	 * offset to the end of the array.
	 */
	private static Codec deflater = new Codec() {
		private void spool(InputStream is, OutputStream os) throws IOException {
			// Copies in 10240-byte chunks until read returns 0 or less; end of stream is -1.
			byte [] buffer = new byte[10240];
			while(true) {
				int n = is.read(buffer);
				if(n <= 0)
					break;
				
				os.write(buffer, 0, n);
			}
		}
		
		public byte[] decode(byte[] data, int offset) {
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			
			InflaterInputStream ios = new InflaterInputStream(new ByteArrayInputStream(data, offset,
				data.length-offset
			));
			
			try {
				spool(ios, result);
				ios.close();
			}
			catch(IOException ex) {
				// The IOException becomes unchecked. The message counts the whole array, including
				// any bytes before the offset.
				throw new RuntimeException("Cannot inflate " + data.length + " bytes of data", ex);
			}
			
			return result.toByteArray();
		}
		public byte[] encode(byte[] data, int offset) {			
			ByteArrayOutputStream os = new ByteArrayOutputStream();
						
			DeflaterOutputStream dos = new DeflaterOutputStream(os);
			try {
				dos.write(data, offset, data.length-offset);
				// Closing finishes the deflate stream. Reading os before this would miss the
				// trailing compressed bytes.
				dos.close();
			}
			catch(IOException ex) {
				throw new RuntimeException("Cannot inflate " + data.length + " bytes of data", ex);
			}

			return os.toByteArray();
		}
	};
	
	static {
		// Runs once, when the class is first loaded, so the codec is in place before any client
		// exists.
		Codecs.setDeflater(deflater);
	}
	
	public DiffusionClient() {
	}

	/**
	 * Connect to the server again, restarting the server sequence and
	 * keeping the current client ID.
	 * @throws APIException if getClientID() method throws exception.
	 */
	public void reconnect() throws APIException
	{
		// The server walk restarts at the first entry, then the same client ID is offered again.
		theConnectionDetails.reset();
		doConnect(getClientID());
	}

	/**
	 * Connect to the server with a new client ID.
	 */
	public void connect() {
		doConnect(null);
	}

	/**
	 * See DiffusionClientImpl.java.
	 * @return DiffusionSocket
	 */
	public DiffusionTransport getTransport() {
		return theTransport;
	}
	
	/**
	 * Initializes a connection to Diffusion server.
	 * @param clientID The client ID to use; null lets the Diffusion server generate a new client ID
	 */
	private void doConnect(String clientID) {
		// Only the most recent failure is kept. It stays null if the server list was empty from
		// the start.
		Exception lastEx = null;
		setIsConnectedToDiffusion(false);
		ServerDetails serverDetails = theConnectionDetails.getNextServerDtls(this);
		
		while (serverDetails != null) {
			// Each attempt gets a new transport, so getTransport returns the last one tried even
			// if its connect failed.
			theTransport = new DiffusionSocket(this, serverDetails);
			theTransport.setConnectionListener(this);
			theTransport.setTopicStatusListener(this);
			
			// If the credentials were set on the client, apply them to the transport
			if(getCredentials() != null)
				theTransport.setCredentials(getCredentials());
			
			try {
				theTransport.connect(clientID);
				
				setIsConnectedToDiffusion(true);
				return;
			}
			catch (Exception ex) {
				lastEx = ex;
				// Without cascade, only the first server is tried before giving up.
				if (!theConnectionDetails.isCascade())
					break;
			}
			serverDetails = theConnectionDetails.getNextServerDtls(this);
		}
		
		// Reached only when every attempt failed or no server was available.
		if(getConnectionListener() != null)
			getConnectionListener().errorConnecting(lastEx);
	}

	private String theDebugTag = DiffusionClient.class.getName();
	
	public void logException(Throwable thr)	{
		if(isDebug()) {
			Log.e(theDebugTag, thr.toString(), thr);
		}
	}

	/**
	 * Returns the debug log tag - see Android's Log class documentation
	 * @return name of the tag for loging in debug mode
	 */
	public String getDebugTag() {
		return theDebugTag;
	}
	
	/**
	 * Sets the debug log tag - see Android's Log class documentation 
	 * @param debugTag - the name of the tag for loging in debug mode. Default is 'com.dortaria.android.diffusion.DiffusionClient'.
	 */
	public void setDebugTag(String debugTag) {
		theDebugTag = debugTag;
	}

}
