/*
 * Stand-in for the platform library's StringUtil (com.uangel.platform), which no registry serves.
 */
package com.uangel.platform.util;

import java.util.Base64;

public class StringUtil {

	public static String base64Encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
