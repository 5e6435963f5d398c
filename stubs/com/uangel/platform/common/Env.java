/*
 * Stand-in for the platform library's Env (com.uangel.platform), which no registry serves:
 * the settings of DBAgent.conf, read as KEY=VALUE lines.
 */
package com.uangel.platform.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class Env {
	private static volatile Properties props = new Properties();

	/**
	 * Replaces every value loaded before with the file's.
	 */
	public static void load(String path) throws IOException {
		Properties loaded = new Properties();
		InputStream in = new FileInputStream(path);
		try {
			loaded.load(in);
		} finally {
			in.close();
		}
		props = loaded;
	}

	public static Set<String> getConfNames() {
		return new TreeSet<String>(props.stringPropertyNames());
	}

	public static String getValue(String name) {
		String value = props.getProperty(name);
		return value == null ? null : value.trim();
	}

	public static String getValue(String name, String defaultValue) {
		String value = getValue(name);
		return value == null ? defaultValue : value;
	}

	public static int getInt(String name) {
		return Integer.parseInt(getValue(name));
	}

	public static int getInt(String name, int defaultValue) {
		String value = getValue(name);
		return value == null ? defaultValue : Integer.parseInt(value);
	}

	public static long getLong(String name, long defaultValue) {
		String value = getValue(name);
		return value == null ? defaultValue : Long.parseLong(value);
	}
}
