/*
 * Reads key/value settings, copies every key starting with "javax." into the JVM system
 * properties, and offers string, int and long getters with defaults.
 */
package com.galnemex.measuringagent.datacollector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Loads the file named by the system property galnemexDataCollectorProperties once at construction; a
 * missing property, missing file or read error ends the JVM.
 */
public class GALNEMEXDataCollectorProperties {
	private Properties properties;

	public GALNEMEXDataCollectorProperties() {
		String propertiesFile = System.getProperty("galnemexDataCollectorProperties");
		
		if (propertiesFile == null) {
			// The message goes to standard output, and the JVM then exits with status 1.
			System.out.println("Fatal error: Missing java startup argument -DgalnemexDataCollectorProperties=<path to properties-file>");
			System.exit(1);
		}
		
		File f = new File(propertiesFile);
		if (!f.exists()) {
			System.out.println("Fatal error: GALNEMEX Data Collector properties-file " + propertiesFile + " does not exists, set valid value with -DgalnemexDataCollectorProperties=<path to properties-file>");
			System.exit(1);
		}

		try {
			// read the data collector properties-file
			this.properties = new Properties();
			FileInputStream fin = new FileInputStream(f);
			this.properties.load(fin);
			fin.close();

			// properties starting with "javax." are also set as system properties
			Enumeration en = this.properties.keys();
			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				// For example, a key javax.net.ssl.keyStore in the file becomes a system property
				// of the same name. This happens at construction, so only code that reads system
				// properties afterwards sees the value.
				if (key.startsWith("javax.")) {
					String value = this.properties.getProperty(key);
					System.setProperty(key, value);
					System.out.println("System Property "+key+" defined");
				}
			}
		} 
		catch (IOException ie) {
			System.out.println("Fatal error: GALNEMEX Data Collector properties-file "+propertiesFile+" cannot be read or loaded, set valid value with -DgalnemexDataCollectorProperties=<path to properties-file>");
			ie.printStackTrace();
			System.exit(1);		
		}
	}
	
	public String getProperty(String key) {
		return this.properties.getProperty(key);
	}
	
	public String getProperty(String key, String defaultValue) {
		return this.properties.getProperty(key, defaultValue);
	}
	
	/**
	 * Null or whitespace-only values give the default. Other values are parsed without trimming,
	 * so "42" gives 42, "   " gives the default, and " 42" throws NumberFormatException.
	 */
	public int getPropertyAsInt(String key, int defaultValue) throws IllegalArgumentException, NumberFormatException {
		String strValue = this.properties.getProperty(key);
		
		if (strValue == null || strValue.trim().length() == 0) {
			return defaultValue;
		}
		else {
			return Integer.valueOf(strValue);
		}
	}
	
	/**
	 * Follows the same rules as the int getter. The context reads its sampling granularity through
	 * this method.
	 */
	public long getPropertyAsLong(String key, long defaultValue) throws IllegalArgumentException, NumberFormatException {
		String strValue = this.properties.getProperty(key);
		
		if (strValue == null || strValue.trim().length() == 0) {
			return defaultValue;
		}
		else {
			return Long.valueOf(strValue);
		}
	}
}
