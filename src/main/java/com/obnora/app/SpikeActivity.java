package com.obnora.app;

import org.appcelerator.titanium.TiRootActivity;

/**
 * The launcher activity: the root of the app's Titanium activities.
 */
public final class SpikeActivity extends TiRootActivity {
}
