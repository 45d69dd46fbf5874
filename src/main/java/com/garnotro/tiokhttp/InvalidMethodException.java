/*
 * Checked exception whose message prefixes the method, e.g. "Invalid HTTP request method: FOO".
 */
package com.garnotro.tiokhttp;

class InvalidMethodException extends Exception {
	public InvalidMethodException(String method)   {
		super("Invalid HTTP request method: " + method);
	}
}
