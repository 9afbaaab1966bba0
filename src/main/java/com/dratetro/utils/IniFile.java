/*
 * Parses the whole file into a map in the constructor; GetValue afterwards only reads that map.
 */
package com.dratetro.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * A settings file of "key=value" lines, read once when the object is made. Key and value are split
 * at the first '=' and trimmed; blank lines and lines starting with '#' or ';' are skipped.
 */
public class IniFile {

	private final Map<String, String> values = new HashMap<String, String>();

	/**
	 * Throws IOException when the file cannot be read.
	 */
	public IniFile(String path) throws IOException {
		for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
			String trimmed = line.trim();
			int equals = trimmed.indexOf('=');
			// The checks run on the trimmed line, so indented comment lines are skipped as well,
			// and a line with no '=' is dropped.
			if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";") || equals < 0) {
				continue;
			}
			// " a = b = c " gives key "a" and value "b = c". A repeated key keeps its last value.
			values.put(trimmed.substring(0, equals).trim(), trimmed.substring(equals + 1).trim());
		}
	}

	/** The value of the key, or null when the file has no such key. */
	public String GetValue(String key) {
		return values.get(key);
	}
}
