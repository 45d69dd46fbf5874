// Stands in for the Titanium SDK class org.appcelerator.titanium.TiActivity: an activity of the app.
package org.appcelerator.titanium;

public class TiActivity extends TiBaseActivity {
}
