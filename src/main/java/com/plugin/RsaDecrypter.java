/*
 * Decrypts a Base64 string with an RSA public key under PKCS#1 padding. It works through the
 * ciphertext in 64-byte blocks and joins each block's plaintext using the platform default
 * charset.
 */
package com.plugin;

import java.security.PublicKey;

import javax.crypto.Cipher;

public final class RsaDecrypter
{
	public static String decrypt(String content, PublicKey publicKey)
			throws Exception
	{
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, publicKey);
		byte[] vSrc = Base64Util.decode(content);

		int maxBlockSize = 64;
		int nOffset = 0;
		StringBuilder vsb = new StringBuilder();
		while (nOffset < vSrc.length)
		{
			byte[] vItem = cipher.doFinal(slice(vSrc, nOffset, nOffset + maxBlockSize));
			vsb.append(new String(vItem));
			nOffset += maxBlockSize;
		}
		return vsb.toString();
	}

	private static byte[] slice(byte[] _source, int offset, int end)
	{
		if (_source == null)
		{
			return _source;
		}
		// The last block may be short. With 150 bytes, the slices are 0–64, 64–128 and 128–150,
		// the last one 22 bytes.
		int size = Math.min(end - offset, _source.length - offset);
		byte[] ret = new byte[size];
		for (int i = 0; i < size; i++)
		{
			ret[i] = _source[i + offset];
		}
		return ret;
	}
}
