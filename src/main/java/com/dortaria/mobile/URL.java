package com.dortaria.mobile;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 *  This class models a topic push server URL.  Some minor restrictions apply
 * to the standard URL rules.
 *
 * 1) Scheme
 *    dpt, dpts, httpc, httpcs
 * 2) Hostname
 *    The hostname value
 * 3) Port
 *    An integer port number
 * 4) Path
 *    The path value.
 * 5) Options
 *   A list of options in the form opt1=val1;opt2=val2;opt3.
 * Syntax scheme://hostname:port/path;optionString (optionString starts after ';' in path)
 */


public class URL {

    public static final String SCHEME_DPT = "dpt";
    public static final String SCHEME_DPTS = "dpts";
    public static final String SCHEME_HTTPC = "httpc";
    public static final String SCHEME_HTTPCS = "httpcs";

    public static String NO_VALUE = "";

    /** Character sets and separators used when parsing the URL */

    private static final String HOSTNAME_SET = "0123456789.abcdefghijklmnoppqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-0123456789";
    private static final String PORT_NUMBER_SET = "0123456789";
    private static final char EQUALS = '=';
    private static final char SEMICOLON = ';';

    private String scheme;
    private String host;
    private int portNumber = -1;
    private String path;
    private Hashtable options;
    
    /** Constructor::URL(String) */
    public URL(String urlStr) throws MalformedURLException {
        // Trim the input string
        String workStr = urlStr.trim();
        
        // Locate the scheme separator; if no scheme is present then error
        int index = workStr.indexOf("://");
        // Only the "://" separator is required here; the scheme text is checked by callers such as
        // ServerDetails.
        if (index < 0) {
            throw new MalformedURLException("URL is missing scheme component");
        }
        
        // Extract the scheme
        scheme = workStr.substring(0,index);

        // Move the working string to the trailing section
        workStr = workStr.substring(index + "://".length());

        // At this point all that remains is the host:port/path,options if any
        index = findNextCharNotIn(workStr,HOSTNAME_SET);
        
        // Pull out the hostname, if there is anything remaining on the url then parse
        // the port, path and options.  If there is nothing left then we are done
        if (index == -1) {
            // Host only: portNumber stays -1, and path and options stay null.
            host = workStr;
        } else {
            host = workStr.substring(0,index);
        
            // Parse the port value, if present
            workStr = workStr.substring(index);
            // index points at an existing character, so workStr is non-empty here.
            if (workStr.charAt(0) == ':') {
                workStr = workStr.substring(1);

                // Now extract the port number 
                index = findNextCharNotIn(workStr,PORT_NUMBER_SET);
                // Digits run to the end, e.g. "h:8080" gives 8080 with path and options null.
                try {
                    if (index == -1) {
                        portNumber = Integer.parseInt(workStr);
                        return;
                    } else {
                        portNumber =  (index == -1) ? Integer.parseInt(workStr,10) : Integer.parseInt(workStr.substring(0,index),10);
                    }
                } catch (NumberFormatException e) {
                    // A ':' with no digits after it, e.g. "h:/x", or a value beyond int range.
                    throw new MalformedURLException("URL has an invalid port number");
                }
                workStr = workStr.substring(index);
            }

            // See if there is a path here
            if (workStr.charAt(0) == '/') {
                workStr = workStr.substring(1);
                // See if there are options on the end of the line
                index = workStr.indexOf(SEMICOLON);
                // The path omits the leading '/' and stops at the first ';', e.g. "/a/b;k=1" gives
                // "a/b".
                path = (index == -1) ? workStr : workStr.substring(0,index);
                workStr = workStr.substring(path.length());
            }

            // At this point we have only options or nothing
            if ((workStr.length() > 0) && (workStr.charAt(0) == SEMICOLON)) {
                // Example: ";a=1;b" gives {a="1", b=NO_VALUE}.
                options = parseOptionString(workStr.substring(1));
            }
        }             
    }

    /**
     * Parse the option string for this url.  The String input should not contain
     * the leading SEMICOLON char
     */
    private static Hashtable parseOptionString(String optionString) {
        String workStr = optionString;
        Hashtable result = new Hashtable();

        // Extract name value pairs
        int index = workStr.indexOf(SEMICOLON);
        while (index != -1) {
            parseOptionEntry(workStr.substring(0,index),result);
            workStr = workStr.substring(Math.min(index+1,workStr.length()));
            index = workStr.indexOf(SEMICOLON);
        }

        // Parse the last entry
        parseOptionEntry(workStr,result);
        return result;
    }

    /**
     * Parse a single name=value pair for custom options.  If no '=' is specified in 
     * the name then the string is treated as a name with NO_VALUE as the String
     */
    private static void parseOptionEntry(String entryString, Hashtable result) {
        int index = entryString.indexOf(EQUALS);
        if (index == -1) {
            result.put(entryString,NO_VALUE);
        } else {
            // Splits at the first '=', so "k=a=b" gives name "k" and value "a=b".
            result.put(entryString.substring(0,index),entryString.substring(index+1));
        }
    }

    /**
     * Search a character sequence for the first char not in a given second set of chars
     * @param thisString The string to search
     * @param charList The list of interesting chars
     * @return This will return the index of the first char in thisString char sequence that
     * is NOT in the charList.  If there are no chars that are not in charLst, then -1
     * will be returned.
     */
    private static int findNextCharNotIn(String thisString, String charList) {
        for (int i=0; i<thisString.length(); i++) {
            if (charList.indexOf(thisString.charAt(i)) == -1) {
                return i;
            }
        }
        return -1;
    }

    public String toString() {
        StringBuffer result  = new StringBuffer(scheme + "://" + host);
        if (portNumber != -1) result.append(":" + portNumber);
        if (path != null) result.append("/" + path);
        // Options print in Hashtable enumeration order, which can differ from the parsed order.
        if (options != null) result.append(getOptionsString());
        return result.toString();
    }
    
    public String getScheme() { return scheme; }
    public String getHost() { return host; }
    public String getPath() { return path; }
    public int getPortNumber() { return portNumber; } 
    public Hashtable getOptions() { return options; }
    
    
    public String getOptionsString() {
        if (options == null) {
            return "";
        } else {
            StringBuffer result = new StringBuffer();
            
            Enumeration e = options.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                String value = (String) options.get(key);
                result.append(SEMICOLON);
                // Reference comparison: only values stored as the NO_VALUE object itself print as
                // a bare name.
                if (value == NO_VALUE) {
                    result.append(key);
                } else {
                    result.append(key).append(EQUALS).append(value);
                }
            }
            return result.toString();
        }
    }
}
