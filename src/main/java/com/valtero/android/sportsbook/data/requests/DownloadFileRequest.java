/*
 * Downloads the content at a URL to a local file path, deleting any existing file there first. A
 * caller constructs it with both strings and calls doRequest; when external storage is reported
 * too small for the announced content length, it throws OutOfMemoryError before writing anything.
 */
package com.valtero.android.sportsbook.data.requests;

import com.valtero.android.sportsbook.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFileRequest {

	private final String mFileUrl;
	private final String mFileSaveUri;
	
	public DownloadFileRequest(String fileUrl, String saveUri) {
    	mFileUrl = fileUrl;
    	mFileSaveUri = saveUri;
	}
	
	public void doRequest() throws Exception {
		
		File file = new File(mFileSaveUri);
		if (file.exists()) {
			file.delete();
		}
		
		URL url = new URL(mFileUrl);
		URLConnection connection = url.openConnection();
		connection.connect();
		int fileLength = connection.getContentLength();

		if(!StorageUtils.isEnoughExternalMemoryAvailable(fileLength)) {
			throw new OutOfMemoryError();
		}

		// The body is read through a second connection opened by openStream; the first connection
		// only supplied the length.
		try (InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(mFileSaveUri)) {

			int count;
			byte data[] = new byte[1024];

			// Copies in 1024-byte chunks, writing only the count bytes each read returned.
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}

			output.flush();
		}
	}	
}
