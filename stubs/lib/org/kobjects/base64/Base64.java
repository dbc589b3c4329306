// Stand-in for the kobjects library's Base64 (used by ksoap2 and by
// com.caldara.terminal.ksoap2.zKSoap2): standard alphabet with '=' padding.
package org.kobjects.base64;

import java.io.ByteArrayOutputStream;

public class Base64
{
	private static final char[] ALPHABET =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	/** Encodes data, inserting "\r\n" after every 60 output characters (except at the very end). */
	public static String encode(byte[] data)
	{
		StringBuilder out = new StringBuilder((data.length + 2) / 3 * 4 + data.length / 45 * 2);
		for (int i = 0; i < data.length; i += 3)
		{
			if (i > 0 && i % 45 == 0)
			{
				out.append("\r\n");
			}
			int n = Math.min(3, data.length - i);
			int bits = (data[i] & 0xff) << 16;
			if (n > 1)
			{
				bits |= (data[i + 1] & 0xff) << 8;
			}
			if (n > 2)
			{
				bits |= data[i + 2] & 0xff;
			}
			out.append(ALPHABET[(bits >> 18) & 63]).append(ALPHABET[(bits >> 12) & 63]);
			out.append(n > 1 ? ALPHABET[(bits >> 6) & 63] : '=');
			out.append(n > 2 ? ALPHABET[bits & 63] : '=');
		}
		return out.toString();
	}

	/** Decodes s, skipping whitespace; stops at '='; other characters outside the alphabet throw. */
	public static byte[] decode(String s)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 3 / 4);
		int bits = 0;
		int count = 0;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			int v;
			if (c >= 'A' && c <= 'Z')
			{
				v = c - 'A';
			}
			else if (c >= 'a' && c <= 'z')
			{
				v = c - 'a' + 26;
			}
			else if (c >= '0' && c <= '9')
			{
				v = c - '0' + 52;
			}
			else if (c == '+')
			{
				v = 62;
			}
			else if (c == '/')
			{
				v = 63;
			}
			else if (c == '=')
			{
				break;
			}
			else if (Character.isWhitespace(c))
			{
				continue;
			}
			else
			{
				throw new RuntimeException("unexpected code: " + c);
			}
			bits = (bits << 6) | v;
			if (++count % 4 == 0)
			{
				out.write(bits >> 16);
				out.write(bits >> 8);
				out.write(bits);
				bits = 0;
			}
		}
		if (count % 4 == 2)
		{
			out.write(bits >> 4);
		}
		else if (count % 4 == 3)
		{
			out.write(bits >> 10);
			out.write(bits >> 2);
		}
		return out.toByteArray();
	}
}
