// Stands in for the Titanium SDK class org.appcelerator.kroll.KrollObject: the JavaScript object of a proxy
// (the "this" of callbacks). No JavaScript runs here, so it holds nothing.
package org.appcelerator.kroll;

public class KrollObject {
	KrollObject() {
	}
}
