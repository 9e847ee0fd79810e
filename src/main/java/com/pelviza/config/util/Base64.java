package com.pelviza.config.util;

/**
 * <P>
 * Base64 coding of binary data, handed on to com.Ostermiller.util.Base64.
 * </P>
 */
public final class Base64
{
	private Base64()
	{
	}

	/**
	 * @return the bytes that the Base64 text stands for (characters outside the alphabet are skipped)
	 */
	public static byte[] decode(String text)
	{
		return com.Ostermiller.util.Base64.decodeToBytes(text);
	}

	/**
	 * @return the Base64 text of the bytes, on one line
	 */
	public static String encode(byte[] data)
	{
		// The false argument turns line breaks off; with true the text would be wrapped into
		// lines.
		return com.Ostermiller.util.Base64.encodeToString(data, false);
	}
}
