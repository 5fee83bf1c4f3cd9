/*
 * Encrypts and decrypts byte arrays in 8-byte blocks with a BlockCipher built anew from the key on
 * every call, and converts bytes to and from hex text through HexCodec.
 */
package com.valletro.util;

import cipher.BlockCipher;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class DesCodec {

	private static byte[] decryptBlocks(BlockCipher des, byte[] block) {

		// Decryption needs a length that is a multiple of 8; any other length throws
		// IllegalArgumentException.
		if (block.length % 8 > 0) {
			throw new IllegalArgumentException("cannot decrypt, data not in multiple of block size");
		}
		byte[] output = new byte[block.length];
		des.decrypt(block, output);
		return output;
	}

	private static byte[] encryptBlocks(BlockCipher des, byte[] block) {

		// Rounds the length up to the next multiple of 8. For example, 13 bytes become 16, and the
		// 3 extra bytes are zero because ByteBuffer.allocate zero-fills. Decrypting the result
		// keeps that padding.
		int len = (block.length % 8 == 0) ? block.length : ((block.length - block.length % 8) + 8);
		ByteBuffer buffer = ByteBuffer.allocate(len);
		buffer.put(block);
		((Buffer) buffer).flip();
		block = buffer.array();
		byte[] output = new byte[len];
		des.encrypt(block, output);
		return output;
	}

	public static byte[] toBytes(String hexText) {
		return HexCodec.decodeHex(hexText.toCharArray());
	}

	public static String toText(byte[] data) {
		return new String(HexCodec.encodeHex(data, false));
	}

	public static byte[] decrypt(byte[] key, byte[] data) {
		return decryptBlocks(new BlockCipher(key), data);
	}

	public static byte[] encrypt(byte[] key, byte[] data) {
		return encryptBlocks(new BlockCipher(key), data);
	}
}
