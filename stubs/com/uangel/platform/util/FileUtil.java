/*
 * Stand-in for the platform library's FileUtil (com.uangel.platform), which no registry serves.
 */
package com.uangel.platform.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtil {

	public static byte[] readFile(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}
}
