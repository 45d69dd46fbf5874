// Stands in for the Titanium SDK class org.appcelerator.titanium.proxy.ActivityProxy: the JavaScript side's
// handle on an activity.
package org.appcelerator.titanium.proxy;

import org.appcelerator.kroll.KrollProxy;

public class ActivityProxy extends KrollProxy {
}
