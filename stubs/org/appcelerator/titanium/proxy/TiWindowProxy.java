// Stands in for the Titanium SDK class org.appcelerator.titanium.proxy.TiWindowProxy: a window's proxy.
package org.appcelerator.titanium.proxy;

public abstract class TiWindowProxy extends TiViewProxy {
}
