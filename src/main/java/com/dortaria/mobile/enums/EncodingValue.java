package com.dortaria.mobile.enums;

import java.util.Vector;

/**
 * How the data of a message is encoded on the wire; the byte code is sent with each message.
 */
public class EncodingValue extends ByteEnum
{
	private static Vector values = new Vector(2);
	private static int ordinal = 0;

	public static final EncodingValue NONE = new EncodingValue("NONE", (byte)0, ordinal++);
	/** The data is deflated (java.util.zip), see Codecs. */
	public static final EncodingValue DEFLATE = new EncodingValue("DEFLATE", (byte)1, ordinal++);

	private EncodingValue(String name, byte byteRepresentation, int ordinal) {
		super(values, name, ordinal, byteRepresentation);
	}

	public static EncodingValue valueOf(byte byteRepresentation) {
		return (EncodingValue) get(values, byteRepresentation);
	}
}
