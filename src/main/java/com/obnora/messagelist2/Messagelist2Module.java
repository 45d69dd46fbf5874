/*
 * Module entry class; nativeGifSupport always reports false.
 */
package com.obnora.messagelist2;

import org.appcelerator.kroll.KrollModule;

public class Messagelist2Module extends KrollModule
{
	
	public static boolean nativeGifSupport() { return false; }

}
