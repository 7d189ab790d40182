package com.galnemex.tools.http;

/**
 * One HTTP header field as a name and value pair. The name is kept as given; lookups by name are
 * made case-insensitively by the header classes.
 */
public class HTTPHeaderField {
	private final String name;
	/**
	 * Not final: setValue() can replace the value, while the name stays as constructed.
	 */
	private String value;

	public HTTPHeaderField(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
