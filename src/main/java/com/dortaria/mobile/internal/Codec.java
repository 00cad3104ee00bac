package com.dortaria.mobile.internal;

/**
 * Turns bytes into their encoded form and back. Both directions work on the bytes from the given
 * offset to the end of the array and return only the converted bytes.
 */
public interface Codec
{
	public byte[] encode(byte[] data, int offset);

	public byte[] decode(byte[] data, int offset);
}
