package com.dortaria.mobile.enums;

import java.util.Vector;

/**
 * An enumeration whose constants also have a byte code, as sent on the wire.
 */
public abstract class ByteEnum extends Enum
{
	private byte theByte;

	protected ByteEnum(Vector values, String name, int ordinal, byte byteRepresentation) {
		super(values, name, ordinal);
		theByte = byteRepresentation;
	}

	public byte getByte() {
		return theByte;
	}

	/**
	 * @return the constant with the given byte code, or null
	 */
	protected static ByteEnum get(Vector values, byte byteRepresentation) {
		for (int i = 0; i < values.size(); i++) {
			ByteEnum value = (ByteEnum) values.elementAt(i);
			if (value.theByte == byteRepresentation)
				return value;
		}
		return null;
	}
}
