/*
 * Stand-in for the copy of Jackson bundled in Flurry's jar: hands on to org.codehaus.jackson
 * 1.9.13.
 */
package com.flurry.org.codehaus.jackson.map;

public class ObjectMapper extends org.codehaus.jackson.map.ObjectMapper {
}
