package com.dortaria.mobile.internal;

import com.dortaria.mobile.enums.EncodingValue;

/**
 * The codecs of the encodings the client can handle. NONE always; DEFLATE once a deflater codec
 * has been set (the platform's client class sets it when loaded).
 */
public class Codecs
{
	private static Codec theDeflater;

	public static void setDeflater(Codec deflater) {
		theDeflater = deflater;
	}

	public static boolean canHandle(EncodingValue encoding) {
		return encoding == EncodingValue.NONE || (encoding == EncodingValue.DEFLATE && theDeflater != null);
	}

	/**
	 * @return the bytes of data from offset on, encoded
	 */
	public static byte[] encode(EncodingValue encoding, byte[] data, int offset) {
		return codec(encoding).encode(data, offset);
	}

	/**
	 * @return the bytes of data from offset on, decoded
	 */
	public static byte[] decode(EncodingValue encoding, byte[] data, int offset) {
		return codec(encoding).decode(data, offset);
	}

	private static Codec codec(EncodingValue encoding) {
		if (encoding == EncodingValue.NONE)
			return NONE;
		if (!canHandle(encoding))
			throw new IllegalArgumentException("Cannot handle encoding = " + encoding);
		return theDeflater;
	}

	private static final Codec NONE = new Codec() {
		public byte[] encode(byte[] data, int offset) {
			return copy(data, offset);
		}
		public byte[] decode(byte[] data, int offset) {
			return copy(data, offset);
		}
		private byte[] copy(byte[] data, int offset) {
			byte[] result = new byte[data.length - offset];
			System.arraycopy(data, offset, result, 0, result.length);
			return result;
		}
	};
}
