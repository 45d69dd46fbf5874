// Stands in for the Titanium SDK class org.appcelerator.titanium.TiBaseActivity: hands activity results to
// the handler of each request, permission results to the registered callback, and its lifecycle to the
// proxies that belong to it.
package org.appcelerator.titanium;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.titanium.util.TiActivityResultHandler;
import org.appcelerator.titanium.util.TiActivitySupport;

public class TiBaseActivity extends Activity implements TiActivitySupport {
	public interface PermissionResult {
		void onRequestPermissionsResult(String[] permissions, int[] grantResults);
	}

	private static final AtomicInteger nextResultCode = new AtomicInteger(1000);
	private static final Map<Integer, PermissionResult> permissionCallbacks = new HashMap<>();
	private final SparseArray<TiActivityResultHandler> resultHandlers = new SparseArray<>();

	public static void registerPermissionRequestLocalCallback(int requestCode, PermissionResult callback) {
		synchronized (permissionCallbacks) {
			permissionCallbacks.put(requestCode, callback);
		}
	}

	@Override
	public int getUniqueResultCode() {
		return nextResultCode.getAndIncrement();
	}

	@Override
	public void launchActivityForResult(Intent intent, int code, TiActivityResultHandler handler) {
		resultHandlers.put(code, handler);
		try {
			startActivityForResult(intent, code);
		} catch (Exception e) {
			resultHandlers.remove(code);
			handler.onError(this, code, e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		TiActivityResultHandler handler = resultHandlers.get(requestCode);
		if (handler != null) {
			resultHandlers.remove(requestCode);
			handler.onResult(this, requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionResult callback;
		synchronized (permissionCallbacks) {
			callback = permissionCallbacks.remove(requestCode);
		}
		if (callback != null) {
			callback.onRequestPermissionsResult(permissions, grantResults);
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (KrollProxy proxy : KrollProxy.getProxiesOf(this)) {
			proxy.onResume(this);
		}
	}

	@Override
	protected void onDestroy() {
		for (KrollProxy proxy : KrollProxy.getProxiesOf(this)) {
			proxy.onDestroy(this);
		}
		super.onDestroy();
	}
}
