/*
 * Encodes bytes as text by delegating to the platform's android.util.Base64.
 */
package com.alsalia.common;

public class Base64 {

	// 标准字母表、带填充、不换行
	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
