/*
 * Defines the protocol's message types as a fixed set of constants, each holding a name, a wire
 * byte, an ordinal and flags saying whether the type has a header and a data section. Every
 * constant is registered in the shared values vector through the ByteEnum constructor, and the
 * three valueOf overloads look a type up in that vector by name, ordinal or wire byte.
 */
package com.dortaria.mobile.enums;

import java.util.Vector;

/**
 * Enumeration of all message types in the communication protocol.  
 */
public class MessageType extends ByteEnum {
    /**
     * Must stay above the constants: static initializers run in text order, so if this came later
     * each constructor would receive a null vector and the lookups would search a vector with no
     * entries.
     */
    private static Vector values = new Vector(10);
    private static int ordinal = 0;

    // NOTE: only add new values at the end due to the use of ordinals

    public final static MessageType TOPIC_LOAD_MESSAGE = new MessageType("TOPIC_LOAD_MESSAGE", (byte)0x14, ordinal++, true, true);
    /**
     * Ordinals follow declaration order, not byte order: this type is ordinal 1 with byte 0x15.
     */
    public final static MessageType DELTA_MESSAGE = new MessageType("DELTA_MESSAGE", (byte)0x15, ordinal++, true, true);
    /**
     * Subscribe, unsubscribe and both pings carry a header but no data.
     */
    public final static MessageType SUBSCRIBE_MESSAGE = new MessageType("SUBSCRIBE_MESSAGE", (byte)0x16, ordinal++, true, false);
    public final static MessageType UNSUBSCRIBE_MESSAGE = new MessageType("UNSUBSCRIBE_MESSAGE", (byte)0x17, ordinal++, true, false);
    public final static MessageType PING_SERVER = new MessageType("PING_SERVER", (byte)0x18, ordinal++, true, false);
    public final static MessageType PING_CLIENT = new MessageType("PING_CLIENT", (byte)0x19, ordinal++, true, false);
    /**
     * The only type with neither header nor data.
     */
    public final static MessageType ABORT_MESSAGE_NOTIFICATION = new MessageType("ABORT_MESSAGE_NOTIFICATION", (byte)0x1C, ordinal++, false, false);
    public final static MessageType FETCH_RESPONSE = new MessageType("FETCH_RESPONSE", (byte)0x22, ordinal++, true, true);
    public final static MessageType TOPIC_STATUS_NOTIFICATION = new MessageType("TOPIC_STATUS_NOTIFICATION", (byte)0x23, ordinal++, true, false);
    /**
     * Bytes are out of order here: this type is ordinal 9 with byte 0x1E, lower than
     * FETCH_RESPONSE's 0x22 at ordinal 7, so ordinal and byte lookups are not interchangeable.
     */
    public final static MessageType TOPIC_LOAD_ACK_MESSAGE = new MessageType("TOPIC_LOAD_ACK_MESSAGE", (byte)0x1E, ordinal++, true, true);
    public final static MessageType DELTA_ACK_MESSAGE = new MessageType("DELTA_ACK_MESSAGE", (byte)0x1F, ordinal++, true, true);
    public final static MessageType ACK_MESSAGE = new MessageType("ACK_MESSAGE", (byte)0x20, ordinal++, true, true);
    public final static MessageType COMMAND = new MessageType("COMMAND", (byte)0x24, ordinal++, true, true);
    public final static MessageType COMMAND_LOAD = new MessageType("COMMAND_LOAD", (byte)0x28, ordinal++, true, true);
    public final static MessageType COMMAND_NOTIFICATION = new MessageType("COMMAND_NOTIFICATION", (byte)0x29, ordinal++, true, true);

    /* Message types for fragmented message versions */
    public final static MessageType TOPIC_LOAD_MESSAGE_FRAGMENT = new MessageType("TOPIC_LOAD_MESSAGE_FRAGMENT", (byte)0x54, ordinal++, true, true);
    /**
     * In each of the five fragment types the byte is its base type's byte plus 0x40, e.g. 0x1E
     * becomes 0x5E.
     */
    public final static MessageType TOPIC_LOAD_MESSAGE_ACK_FRAGMENT = new MessageType("TOPIC_LOAD_MESSAGE_ACK_FRAGMENT", (byte)0x5E, ordinal++, true, true);
    public final static MessageType DELTA_MESSAGE_FRAGMENT = new MessageType("DELTA_MESSAGE_FRAGMENT", (byte)0x55, ordinal++, true, true);
    public final static MessageType DELTA_MESSAGE_ACK_FRAGMENT = new MessageType("DELTA_MESSAGE_ACK_FRAGMENT", (byte)0x5F, ordinal++, true, true);
    public final static MessageType FETCH_RESPONSE_FRAGMENT = new MessageType("FETCH_RESPONSE_FRAGMENT", (byte)0x62, ordinal++, true, true);

    /* Utility message types */
    public final static MessageType FRAGMENT_SEQUENCE_CANCEL = new MessageType("FRAGMENT_SEQUENCE_CANCEL", (byte)0x30, ordinal++, true, false);

    private boolean hasHeader;
    private boolean hasData;

    /**
     * Private, so no types exist beyond the constants declared above; each ordinal argument comes
     * from the ordinal++ in its field initializer.
     */
    private MessageType(String name, byte byteRepresentation, int ordinal, boolean hasHeader, boolean hasData) {
        super(values, name, ordinal, byteRepresentation);
        this.hasHeader = hasHeader;
        this.hasData = hasData;
    }
    
     /** @return true iff this message type contains data and not only header information */ 
    public boolean hasData() {
        return hasData;
    }

    /** @return true iff this message type contains the header information */
    public boolean hasHeader() {
        return hasHeader;
    }
    
    public static MessageType valueOf(String name) {
        return (MessageType)get(values, name);
    }
       
    /**
     * An int argument picks this overload: valueOf(0x14) looks up ordinal 20,
     * FRAGMENT_SEQUENCE_CANCEL's ordinal, not byte 0x14.
     */
    public static MessageType valueOf(int ordinal) {
        return (MessageType)get(values, ordinal);
    }

    /**
     * Callers must pass a byte, e.g. valueOf((byte)0x14), to search by wire byte.
     */
    public static MessageType valueOf(byte byteRepresentation) {
        return (MessageType) get(values, byteRepresentation);
    }
}
