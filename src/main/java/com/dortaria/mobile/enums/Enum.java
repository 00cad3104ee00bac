package com.dortaria.mobile.enums;

import java.util.Vector;

/**
 * Base of the enumerations: each constant registers itself into its class's Vector of values,
 * where the lookups by name and by ordinal find it.
 */
public abstract class Enum
{
	private String theName;
	private int theOrdinal;

	protected Enum(Vector values, String name, int ordinal) {
		theName = name;
		theOrdinal = ordinal;
		values.addElement(this);
	}

	public String getName() {
		return theName;
	}

	public int getOrdinal() {
		return theOrdinal;
	}

	public String toString() {
		return theName;
	}

	/**
	 * @return the constant of the given name, or null
	 */
	protected static Enum get(Vector values, String name) {
		for (int i = 0; i < values.size(); i++) {
			Enum value = (Enum) values.elementAt(i);
			if (value.theName.equals(name))
				return value;
		}
		return null;
	}

	/**
	 * @return the constant of the given ordinal, or null
	 */
	protected static Enum get(Vector values, int ordinal) {
		for (int i = 0; i < values.size(); i++) {
			Enum value = (Enum) values.elementAt(i);
			if (value.theOrdinal == ordinal)
				return value;
		}
		return null;
	}
}
