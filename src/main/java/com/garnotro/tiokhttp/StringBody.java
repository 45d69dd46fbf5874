/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.garnotro.tiokhttp;

public class StringBody {
}
