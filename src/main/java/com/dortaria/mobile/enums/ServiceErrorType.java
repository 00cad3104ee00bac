/*
 * Maps the request service's short error codes to fixed constants; each constructor call registers
 * its constant in enumsByCode under its code, and parse looks codes up there.
 */
package com.dortaria.mobile.enums;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The error type the request service returns, identified by a short code.
 * Codes that are not recognised are parsed as null.
 */

public class ServiceErrorType extends Enum {
    /**
     * Must be declared before the constants, since static initializers run in text order and each
     * constructor calls put on this table; if it were still null, class loading would fail.
     */
    private static Hashtable enumsByCode = new Hashtable();

    private static Vector values = new Vector(6);
    private static int ordinal = 0;
    public static final ServiceErrorType SERVICE = new ServiceErrorType(values, "SERVICE", "SRV", ordinal++);
    public static final ServiceErrorType DUPLICATE = new ServiceErrorType(values, "DUPLICATE", "DUP", ordinal++);
    public static final ServiceErrorType TIMEOUT = new ServiceErrorType(values, "TIMEOUT", "TIM", ordinal++);
    public static final ServiceErrorType INVALID = new ServiceErrorType(values, "INVALID", "INV", ordinal++);
    public static final ServiceErrorType USER = new ServiceErrorType(values, "USER", "USR", ordinal++);
    public static final ServiceErrorType UNKNOWN = new ServiceErrorType(values, "UNKNOWN", "", ordinal++);
    
    private String theCode;

    protected ServiceErrorType(Vector values, String name, String code, int ordinal) {
        super(values, name, ordinal);
        theCode = code;
        enumsByCode.put(code, this);
    }

    public String getCode() {
        return theCode;
    }
    
    /**
     * Lookup is case-sensitive: "SRV" gives SERVICE but "srv" gives null. Hashtable rejects null
     * keys, so parse(null) throws NullPointerException.
     */
    public static ServiceErrorType parse(String code) {
        return enumsByCode.containsKey(code) ? (ServiceErrorType)enumsByCode.get(code) : null;
    }
}
