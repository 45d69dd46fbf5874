// Stands in for the Titanium SDK class org.appcelerator.titanium.TiRootActivity: the app's first activity.
package org.appcelerator.titanium;

public class TiRootActivity extends TiBaseActivity {
}
