package com.dortaria.mobile.enums;

import java.util.Vector;

/**
 * The Page Options class represents a code used with paging topics. 
 * The Page Options topic allows the client to specify options to page a
 * topic's content on the server. 
 */
public class PageOption extends Enum {
    /**
     * Keep both fields above the constants, which read them during static initialisation. Ordinals
     * run from REFRESH 0 to LAST 4.
     */
    private static int ordinal = 0;
    private static Vector values = new Vector(5);
    public static final PageOption REFRESH = new PageOption(values, "REFRESH", 'R', ordinal++);
    public static final PageOption NEXT = new PageOption(values, "NEXT", 'N', ordinal++);
    public static final PageOption PRIOR = new PageOption(values, "PRIOR", 'P', ordinal++);
    public static final PageOption FIRST = new PageOption(values, "FIRST", 'F', ordinal++);
    public static final PageOption LAST = new PageOption(values, "LAST", 'L', ordinal++);
    
    char theCode;

    protected PageOption(Vector values, String name, char code, int ordinal) {
        super(values, name, ordinal);
        theCode = code;
    }

    /**
     * One character per option, e.g. NEXT gives 'N'.
     */
    public char getCode() {
        return theCode;
    }
}
