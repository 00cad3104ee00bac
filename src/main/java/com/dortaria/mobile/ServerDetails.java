/*
 * Validates a parsed URL before keeping it as the server address: the scheme must be one of the
 * four registered in legalSchemes and the URL must carry an explicit port, otherwise the
 * constructor throws RuntimeException. A non-empty URL path is then passed to the inherited
 * setTopics; an absent or empty path skips that call.
 */
package com.dortaria.mobile;

import com.dortaria.mobile.internal.BaseServerDetails;
import com.dortaria.mobile.internal.Utility;

import java.util.Hashtable;

/**
 * This class contains details about a particular server
 */


public class ServerDetails extends BaseServerDetails {

    /**
     * Each scheme is stored as both key and value, so the value search done by contains in the
     * constructor acts like a key lookup.
     */
    private static Hashtable legalSchemes = new Hashtable(4);
    static
    {
        String[] legalSchemeDefs = {URL.SCHEME_DPT,URL.SCHEME_DPTS,URL.SCHEME_HTTPC,URL.SCHEME_HTTPCS};
        for (int i=0; i<legalSchemeDefs.length; i++) {
            legalSchemes.put(legalSchemeDefs[i],legalSchemeDefs[i]);
        }
    }

    /** The URL for this connection */
    private URL url;

    /**
     * Constructor
     * @param urlInput the URL for this server
     */
    public ServerDetails(URL urlInput) {
        // Matching uses String equality, so it is case-sensitive: a URL with scheme "DPT" is
        // rejected while "dpt" passes.
        if (legalSchemes.contains(urlInput.getScheme()) == false) {
            throw new RuntimeException("Unspported URL scheme " + urlInput.getScheme());
        }
        if (urlInput.getPortNumber() == -1) {
            throw new RuntimeException("No port number specified in URL " + urlInput);
        }
        url = urlInput;
        String topicListStr = url.getPath();
        if ((topicListStr != null) && (topicListStr.length() > 0)) {
            setTopics(topicListStr);
        }
    }

    /**
     * Get the url for this connection
     */
    public URL getUrl() { return url; }

    public String toString()
    {
        Hashtable table = Utility.toHashtable(new Object[] {
            "url", url,
            "super", super.toString()
        });

        return table.toString();
    }

}
