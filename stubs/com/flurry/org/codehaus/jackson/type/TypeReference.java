/*
 * Stand-in for the copy of Jackson bundled in Flurry's jar: hands on to org.codehaus.jackson
 * 1.9.13, whose TypeReference reads the type argument of the anonymous subclass.
 */
package com.flurry.org.codehaus.jackson.type;

public abstract class TypeReference<T> extends org.codehaus.jackson.type.TypeReference<T> {
}
