package com.garnotro.tiokhttp;

/**
 * A name and its value: a post data field, or a pinned host with its certificate hash.
 */
class NameValuePair {
	private final String name;
	private final String value;

	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
