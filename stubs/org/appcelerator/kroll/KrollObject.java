// Stands in for the Titanium SDK class org.appcelerator.kroll.KrollObject: the JavaScript object of a proxy
// (the "this" of callbacks). No JavaScript runs here, so it only names its proxy.
package org.appcelerator.kroll;

public class KrollObject {
	final KrollProxy proxy;

	KrollObject(KrollProxy proxy) {
		this.proxy = proxy;
	}
}
