package com.dortaria.mobile;

import com.dortaria.mobile.enums.EncodingValue;
import com.dortaria.mobile.internal.Codecs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * A generic message that can be sent to the server.  This class
 * allows users to easily input a message in either binary or
 * string representation to either a topic or a command topic
 */

public class TopicMessage {

    /**
     * Records are joined by RECORD_DELIM and fields within a record by FIELD_DELIM. putRecord
     * writes field bytes unescaped, so fields must not contain these two byte values.
     */
    public static final byte RECORD_DELIM = 0x01;
    public static final byte FIELD_DELIM = 0x02;

    /**
     * Shared by all instances; each setAckRequired call takes the next value.
     */
    private static int theNextAckID = 0;
    
    /** The topic */
    private String theTopic;

    /** The message payload */
    private byte[] theMessage;

    /** The optional header fields */
    private Vector theHeaders = null;

    /** The ack ID for this message */
    private String theAckID = null;
    
    /** The indicator as to whether the message is to be sent with confirmation messages */
    private boolean isAckRequired = false;

    /** The timeout counter for an ack required message */
    private int theTimeout = 0;

    /** The desired encoding type for this message */
    private EncodingValue theEncoding = EncodingValue.NONE;
    
    /**
     * Construct a message for sending with no payload. 
     * The constructed message can have additional data added
     * using putRecord method calls
     * <br>
     * @param inputTopic The destination topic
     */
    public TopicMessage(String inputTopic) {
        theTopic = inputTopic;
        // An empty payload rather than null, so the first putRecord adds no leading RECORD_DELIM.
        theMessage = new byte[0];
    }  
    
    /**
     * Construct a message for sending as a string. The string is converted
     * using the platform default encoding
     *
     * @param inputTopic The destination topic
     * @param inputMessage The message to be sent
     */
    public TopicMessage(String inputTopic, String inputMessage) {
        theTopic = inputTopic;
        // Encoded with the platform default charset, while asString decodes as UTF-8; non-ASCII
        // text reads back unchanged only where the default is UTF-8.
        theMessage = inputMessage.getBytes();

    }

    /**
     * Construct a message for sending with an initial payload. 
     * The constructed message can have additional data added
     * using putRecord method calls
     * <br>
     * @param inputTopic The destination topic
     * @param inputMessage The message to be sent
     */
    public TopicMessage(String inputTopic, byte[] inputMessage) {
        theTopic = inputTopic;
        // The caller's array is kept as given, so later changes to it alter this message.
        theMessage = inputMessage;
    }
    /**
     * Append a record built from the supplied fields. Fields are separated
     * using FIELD_DELIM; if the message already has content, the new record
     * is separated from it using RECORD_DELIM.
     * @param fields  Array of byte[] representing fields in a record
     * @exception APIException if a problem occurred
     */
    public void putRecord(byte[][] fields) throws APIException {
        try {
            // Example: payload "a" plus fields {"b","c"} becomes a,0x01,b,0x02,c. An empty fields
            // array still appends RECORD_DELIM when the payload is non-empty.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            
            // Put the current message into the stream
            bos.write(theMessage);
            
            // Are there any other records present, if so then add a record delimeter
            // before adding any new fields
            if (bos.size() > 0) {
                bos.write(RECORD_DELIM);
            }

            // Write out the field data
            for (int i=0; i<fields.length; i++) {
                if (i > 0) {
                    bos.write(FIELD_DELIM);
                }
                bos.write(fields[i]);
            }

            // Set the message to the result
            theMessage = bos.toByteArray();
        } catch (IOException ex) {
    	    // ByteArrayOutputStream writes to memory; this catch exists because write(byte[])
    	    // declares the checked IOException.
    	    throw new APIException(ex.getMessage());
        }
    }


    /**
     * Append a record built from a String array
     * @param fields  Array of String representing fields in a record.  These will be
     * converted to byte[] using the String.getBytes() method.
     */
    public void putRecord(String[] fields) throws APIException {
        byte[][] byteFields = new byte[fields.length][];
        for (int i=0; i<fields.length; i++) {
            // Uses the platform default charset, the same as the String constructor.
            byteFields[i] = fields[i].getBytes();
        }
        putRecord(byteFields);
        
    }

    /**
     * Get the message topic
     */
    public String getTopic() { return theTopic; }
        
    /**
     * Get the message as a string, decoded as UTF-8
     */
    public String asString() {
        try {
            return new String(theMessage, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // This shouldn't happen if the Java implementation is correct
            throw new RuntimeException(ex.getMessage());
        }
    }

    /**
     * Get the message as a byte array
     */
    public byte[] asBytes() { return theMessage; }
        
    /**
     * Set the message as a string, converted using .getBytes().  This will
     * overwrite any fields that have been previously defined.
     */
    public void setMessage(String inputMessage) {
        theMessage = inputMessage.getBytes();
    }

    /**
     * Set the message using a byte[].  This will overwrite any fields that have
     * been previously defined.
     */
    public void setMessage(byte[] inputMessage) {
        theMessage = inputMessage;
    }
    
    /**
     * Set the user defined headers.
     */
    public void setUserHeaders(Vector headers) {
        theHeaders = headers;
    }

    /**
     * Get the user defined headers.  The resulting Vector can be null
     */
    public Vector getUserHeaders() { return theHeaders; }

    /**
     * Add a header to the end of the user header set.  If there are currently no
     * headers defined then one will be added.
     */
    public void addUserHeader(String header) {
        if (theHeaders == null) { theHeaders = new Vector(2); }
        theHeaders.addElement(header);
    }

    /**
     * Setup as a confirmed message.
     *
     * @param timeout The timeout to wait for an acknowledgement of this message.
     * @return The ackID for this message.
     */
    public String setAckRequired(int timeout) {
        isAckRequired = true;
        // Base-32 text: 0 gives "0", 31 gives "v", 32 gives "10". Calling again takes a new ID and
        // replaces the old one.
        theAckID = Integer.toString(theNextAckID++,32);
        theTimeout = timeout;
        return theAckID;
    }

    /**
     * Get the timeout value associated with this message.
     * This number is only valid if isAckRequired returns true
     *
     * @return The timeout to wait for an acknowledgement of this message.
     */
    public int getTimeout() {
        return theTimeout;
    }

    /**
     * If this is an Ack required message then the ackID can be retrieved using this method
     * @return The ackID.  This is not set if isAckRequired is false
     */
    public String getAckID() {
        return theAckID;
    }

    /**
     * Indicate if this message should be sent as a confirmed message or not
     */
    public boolean isAckRequired() { 
        return isAckRequired;
    }

    /**
     * Set the encoding value that should be used with this topic message. The encoding
     * value should be one of the known encoding extensions 
     */
    public void setEncoding(EncodingValue encoding) {
        // A rejected encoding throws before assignment, so the previous encoding stays in force.
        if (Codecs.canHandle(encoding) == false) {
            throw new IllegalArgumentException("Cannot handle encoding = " + encoding);
        }
        theEncoding = encoding;
    }
    
    public EncodingValue getEncoding() { return theEncoding; }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[Topic=").append(theTopic).append("]");

        // Headers are shown with the same <FD> and <RD> markers used for the payload.
        if ((theHeaders != null) && (theHeaders.size() > 0)) {
            buffer.append("[");
            for (int i=0; i<theHeaders.size(); i++) {
                if (i > 0) {
                    buffer.append("<FD>");
                }
                // Every header must be a String; any other element throws ClassCastException here.
                buffer.append((String) theHeaders.elementAt(i));
            }
            buffer.append("<RD>]");
        }

        for (int i=0; i<theMessage.length; i++) {
            encodeCharInto(theMessage[i],buffer);
        }
        
        // Convert the stream to a string
        return buffer.toString();        
    }
    
    private void encodeCharInto(byte inChar, StringBuffer dest) {
        switch (inChar) {
            case FIELD_DELIM : {
                dest.append("<FD>");
                break;
            }
            case RECORD_DELIM : {
                dest.append("<RD>");
                break;
            }
            default: {
                // Each byte becomes one char without charset decoding; bytes 0x80 to 0xFF
                // sign-extend, e.g. 0xE9 shows as U+FFE9.
                dest.append((char) inChar);
                break;
            }
        } 
        
    }
    
       
}
