package com.obnora.widget2;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Hands each widget's list its rows factory; the intent carries the widget id.
 */
public class HopWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new StackRemoteViewsFactory(getApplicationContext(), intent);
	}
}
