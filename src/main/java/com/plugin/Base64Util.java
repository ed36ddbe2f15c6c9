/*
 * Decodes standard Base64 text (A–Z, a–z, 0–9, '+', '/', with '=' padding) into bytes, and returns
 * null instead of throwing on bad input. A static initializer fills DECODE_TABLE, which maps each
 * ASCII char to its 6-bit value or to -1. It also fills ENCODE_TABLE with the inverse mapping.
 * decode() reads DECODE_TABLE only after isValidBase64Char() has checked the char, so a char at or
 * above 128 never indexes the table.
 */
package com.plugin;

public final class Base64Util
{
	/** 
	 * 判断是否为Base64填充字符
	 */
	private static boolean isPadding(char ch)
	{
		return ch == PAD;
	}

	/**
	 * 解码Base64 String 为 byte数组
	 * 
	 * @param base64 the input Base64 string (may be null)
	 * @return the byte array, or null if the input is null or not valid Base64
	 */
	static public byte[] decode(String base64)
	{
		if (base64 == null)
			return null;

		// toCharArray() returns a new array, so the in-place compaction below leaves the string
		// untouched.
		char[] originalChars = base64.toCharArray();
		int validCount = originalChars == null ? 0 : originalChars.length;
		for (int i = 0, size = originalChars.length; i < size; i++)
		{
			char c = originalChars[i];
			boolean isDel = (c == ' ' || c == '\r' || c == '\n' || c == '\t');
			if (isDel)
			{
				validCount--;
				continue;
			}
			// Shifts each kept char left by the number of whitespace chars seen so far. For
			// "ab\ncd" (size 5), 'c' at i=3 lands in slot 2, so the first validCount slots hold
			// the stripped text.
			originalChars[i - (size - validCount)] = originalChars[i];
		}
		int validPackCount = validCount;
		// Each group of four chars carries 24 bits, so the whitespace-free length must be a
		// multiple of 4.
		if(validPackCount % 4 != 0)
		{
			return null;
		}

		int fullPackCount = validPackCount / 4;
		if(fullPackCount == 0)
		{
			return new byte[0];
		}
		// The loop decodes every group except the last, because only the last group may hold '='
		// padding.
		int minCount = fullPackCount - 1;
		byte[] array = new byte[3*fullPackCount];//最多个数
		int x = 0,index = 0;
		for(int i=0;i<minCount;i++)
		{
			char ch = originalChars[x++];
			if(!isValidBase64Char(ch))
			{
				return null;
			}
			byte b0 = DECODE_TABLE[ch];

			ch = originalChars[x++];
			if(!isValidBase64Char(ch))
			{
				return null;
			}
			byte b1 = DECODE_TABLE[ch];

			ch = originalChars[x++];
			if(!isValidBase64Char(ch))
			{
				return null;
			}
			byte b2 = DECODE_TABLE[ch];

			ch = originalChars[x++];
			if(!isValidBase64Char(ch))
			{
				return null;
			}
			byte b3 = DECODE_TABLE[ch];

			// Each output byte joins 6-bit values. "TWFu" gives 19, 22, 5, 46: 19<<2|22>>4 = 77,
			// (22&0xf)<<4|5>>2 = 97, and 5<<6|46 = 366, which the byte cast truncates to 110.
			array[index++] = (byte)(b0<<2 | b1>>4);
			array[index++] = (byte)((b1&0xf)<<4 |(b2>>2)&0xf);
			array[index++] = (byte)(b2<<6|b3);
		}
		// the last group may carry '=' padding
		if(!isValidBase64Char(originalChars[x]) || !isValidBase64Char(originalChars[x+1]))
			return null;
		byte b0 = DECODE_TABLE[originalChars[x]];
		byte b1 = DECODE_TABLE[originalChars[x + 1]];
		char ch1 = originalChars[x + 2];
		char ch2 = originalChars[x + 3];
		// If both final chars decode, the input has no padding and the full 3*fullPackCount array
		// is returned.
		if (isValidBase64Char(ch1) && isValidBase64Char(ch2))
		{
			byte b2 = DECODE_TABLE[ch1];
			byte b3 = DECODE_TABLE[ch2];
			array[index++] = (byte)(b0<<2 | b1>>4);
			array[index++] = (byte)((b1&0xf)<<4 |(b2>>2)&0xf);
			array[index++] = (byte)(b2<<6|b3);
			return array;
		}
		else if(isPadding(ch1) && isPadding(ch2))
		{
			// With "==" only 8 bits are produced, so the low 4 bits of the second char must be
			// zero or the input is rejected.
			if ((b1 & 0xf) != 0)
				return null;
			// Shrinks the result to its exact length; index already equals 3*minCount at this
			// point.
			byte[] arrReturn = new byte[3 * minCount + 1];
			System.arraycopy(array, 0, arrReturn, 0, 3 * minCount);
			arrReturn[index++] = (byte)(b0<<2 | b1>>4);
			return arrReturn;
		}
		else if((!isPadding(ch1)) && isPadding(ch2))
		{
			byte b2 = DECODE_TABLE[ch1];
			// With one '=' only 16 bits are produced, so the low 2 bits of the third char must be
			// zero.
			if((b2 & 0x3) != 0)
				return null;
			byte[] arrReturn = new byte[3 * minCount + 2];
			System.arraycopy(array, 0, arrReturn, 0, 3 * minCount);
			arrReturn[index++] = (byte)(b0<<2 | b1>>4);
			arrReturn[index++] = (byte)((b1&0xf)<<4 |(b2>>2)&0xf);
			return arrReturn;
		}
		else
		{
			// Reached when '=' is followed by a non-pad char, or when an invalid char sits in the
			// last two places.
			return null;
		}
	}

	final static private byte[] DECODE_TABLE = new byte[128];

	final static private char[] ENCODE_TABLE = new char[64];

	final static private char PAD = '=';

	static private boolean isValidBase64Char(char ch)
	{
		// The bound check keeps DECODE_TABLE[ch] inside the 128-entry table. Unmapped chars, '='
		// among them, hold -1.
		if (ch >= 128 || DECODE_TABLE[ch] == -1)
			return false;
		return true;
	}

	static
	{
		for (int i = 0; i < 128; i++)
		{
			// Every entry starts at -1, so only the 64 alphabet chars set below become valid.
			DECODE_TABLE[i] = (byte) -1;
		}
		for (int i = 'Z'; i >= 'A'; i--)
		{
			DECODE_TABLE[i] = (byte) (i - 'A');
		}
		for (int i = 'z'; i >= 'a'; i--)
		{
			DECODE_TABLE[i] = (byte) (i - 'a' + 26);
		}
		for (int i = '9'; i >= '0'; i--)
		{
			DECODE_TABLE[i] = (byte) (i - '0' + 52);
		}
		DECODE_TABLE['+'] = 62;
		DECODE_TABLE['/'] = 63;

		for (int index = 0, i = 'A'; i <= 'Z'; i++)
		{
			ENCODE_TABLE[index++] = (char) i;
		}
		for (int index = 0, i = 'a'; i <= 'z'; i++)
		{
			ENCODE_TABLE[26 + index++] = (char) i;
		}
		for (int index = 0, i = '0'; i <= '9'; i++)
		{
			ENCODE_TABLE[52 + index++] = (char) i;
		}
		ENCODE_TABLE[62] = '+';
		ENCODE_TABLE[63] = '/';
	}
}
