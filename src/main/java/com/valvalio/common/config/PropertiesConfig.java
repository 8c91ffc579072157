/*
 * Loads a properties file from the classpath through this class's loader and copies each string
 * key and value into a map that getProperties returns. The map is built once, in the constructor.
 */
package com.valvalio.common.config;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 从classpath读取properties配置文件。
 */
public class PropertiesConfig {
	private Map<String, String> properties = new HashMap<String, String>();

	/**
	 * Throws when the file is not on the classpath or cannot be read.
	 */
	public PropertiesConfig(String fileName) throws IOException {
		InputStream in = PropertiesConfig.class.getClassLoader().getResourceAsStream(fileName);
		if (in == null)
			throw new FileNotFoundException(fileName);

		Properties props = new Properties();
		try {
			props.load(in);
		} finally {
			// Closing in finally releases the stream even when load throws, for example on a
			// malformed escape.
			in.close();
		}
		// stringPropertyNames skips any entry whose key or value is not a String.
		for (String name : props.stringPropertyNames()) {
			properties.put(name, props.getProperty(name));
		}
	}

	public Map<String, String> getProperties() {
		// Returns the live map, so changes made by a caller are seen by every later reader.
		return properties;
	}
}
