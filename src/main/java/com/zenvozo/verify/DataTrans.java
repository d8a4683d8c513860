package com.zenvozo.verify;

/**
 * Turns the native library's hex strings into bytes.
 */
public class DataTrans {

	public byte[] hexStringToBytes(String hexString) {
		if(hexString == null) {
			return null;
		}
		// An odd length drops the last digit: "0A1" gives one byte, 0x0A.
		byte[] bytes = new byte[hexString.length() / 2];
		for(int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
