/*
 * Kroll module class with no members of its own; everything comes from KrollModule.
 */
package com.obnora.threadlist;

import org.appcelerator.kroll.KrollModule;

public class ThreadlistModule extends KrollModule {

}
