package com.obnora.hopandroid2;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiBaseActivity;
import org.appcelerator.titanium.TiBlob;
import org.appcelerator.titanium.util.TiActivitySupport;
import org.appcelerator.titanium.util.TiRHelper;

import com.obnora.gcmjs2.Gcmjs2Module;

/**
 * Exposed to JavaScript as the hopandroid2 module. Its static helpers serve the module's
 * activities, views and contacts.
 */
@Kroll.module(name="Hopandroid2", id="com.obnora.hopandroid2")
public class Hopandroid2Module extends KrollModule {

	public interface PermissionCheckCallback {
		void permissionResult(boolean granted, boolean requestResult);
	}

	private final HopContacts _contacts = new HopContacts(this);

	// JavaScript: the device contacts (HopContacts asks for the contacts permissions)

	@Kroll.method
	public void getUpdatedContacts(Object args, KrollFunction callback) {
		_contacts.getUpdatedContacts(args, callback);
	}

	@Kroll.method
	public void addContact(Object args, KrollFunction callback) {
		_contacts.addContact(args, callback);
	}

	@Kroll.method
	public void editContact(Object args, KrollFunction callback) {
		_contacts.editContact(args, callback);
	}

	@Kroll.method
	public void deleteContact(Object args, KrollFunction callback) {
		_contacts.deleteContact(args, callback);
	}

	/**
	 * JavaScript: the JSON of the last share into the app, once; null when there is none.
	 */
	@Kroll.method
	public String getShareData() {
		return SendIntentReceiver.getData();
	}

	/**
	 * JavaScript: calls back with {log} holding the tail of the device log.
	 */
	@Kroll.method
	public void collectLog(KrollFunction callback) {
		SendLogActivity.collectLog(callback, getKrollObject());
	}

	/**
	 * Runs when the application is created: an uncaught exception shows the log sender's crash
	 * screen, then goes on to the handler that was there before.
	 */
	public static void onAppCreate(TiApplication app) {
		Logger.dbg("onAppCreate");
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				try {
					SendLogActivity.globalExceptionHandler(TiApplication.getInstance(), ex);
				} catch (Throwable th) {
					Logger.err("uncaughtException - failed to start the log sender: " + th.getMessage(), th);
				}
				if (previous != null) {
					previous.uncaughtException(thread, ex);
				}
			}
		});
	}

	/**
	 * Calls back at once when the permission is held or may not be asked for; otherwise asks the
	 * current activity and calls back with the user's answer (requestResult true).
	 */
	public void permissionCheck(final String permission, boolean request, final PermissionCheckCallback callback) {
		Context context = TiApplication.getInstance();
		if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			callback.permissionResult(true, false);
			return;
		}
		Activity activity = getCurrentActivity();
		if (!request || !(activity instanceof TiActivitySupport)) {
			Logger.warn("permissionCheck - not granted: " + permission);
			callback.permissionResult(false, false);
			return;
		}
		int requestCode = ((TiActivitySupport) activity).getUniqueResultCode();
		TiBaseActivity.registerPermissionRequestLocalCallback(requestCode, new TiBaseActivity.PermissionResult() {
			@Override
			public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
				boolean granted = false;
				for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
					if (permission.equals(permissions[i])) {
						granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
					}
				}
				callback.permissionResult(granted, true);
			}
		});
		activity.requestPermissions(new String[] { permission }, requestCode);
	}

	public static Activity getCurrentActivity() {
		return TiApplication.getAppCurrentActivity();
	}

	/**
	 * The app's string resource of that name (the JavaScript side's localized strings), else def.
	 */
	public static String getString(String key, String def) {
		try {
			return TiApplication.getInstance().getString(TiRHelper.getApplicationResource("string." + key));
		} catch (Throwable th) {
			return def;
		}
	}

	/**
	 * The contact id of an address, the file stem of its cached pictures: the trimmed address in
	 * lower case. Null for no address.
	 */
	public static String emailToCID(String email) {
		if (email == null || email.trim().length() == 0) {
			return null;
		}
		return email.trim().toLowerCase(Locale.ROOT);
	}

	public static boolean saveBitmapToFile(Bitmap bitmap, String path) {
		File file = new File(path);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Throwable th) {
			Logger.err("saveBitmapToFile - failed: " + path + " - " + th.getMessage());
			return false;
		}
	}

	/**
	 * The EXIF orientation tag (1 normal ... 8), 0 when the file has none or cannot be read.
	 */
	public static int getExifOrientation(String path) {
		try {
			return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		} catch (Throwable th) {
			Logger.warn("getExifOrientation - failed: " + path + " - " + th.getMessage());
			return ExifInterface.ORIENTATION_UNDEFINED;
		}
	}

	/**
	 * Decodes the image sampled down by powers of two until it fits maxSize (null: the screen).
	 */
	public static Bitmap loadResizedBitmap(String path, Point maxSize) {
		if (maxSize == null) {
			DisplayMetrics dm = getDisplayMetrics(TiApplication.getInstance());
			int max = Math.max(1, Math.max(dm.widthPixels, dm.heightPixels));
			maxSize = new Point(max, max);
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= maxSize.x || options.outHeight / (sample * 2) >= maxSize.y) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The bitmap turned upright by its EXIF orientation (rotations and mirrorings).
	 */
	public static TiBlob exifyBitmapOrientation(Bitmap bitmap, int orientation) {
		Matrix matrix = new Matrix();
		switch (orientation) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
			case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
			case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
			default: return TiBlob.blobFromImage(bitmap);
		}
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return TiBlob.blobFromImage(rotated);
	}

	/**
	 * Copies a content Uri's data into the cache directory: {local path, display name}, or null
	 * when the Uri is not a content Uri or cannot be read.
	 */
	public static String[] copyContentUriToLocalFile(Context context, Uri uri, String prefix) {
		if (uri == null || !"content".equals(uri.getScheme())) {
			return null;
		}
		String name = null;
		try (Cursor cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
		} catch (Throwable th) {
			Logger.warn("copyContentUriToLocalFile - no display name: " + uri + " - " + th.getMessage());
		}
		if (name == null || name.length() == 0) {
			name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : prefix;
		}
		int pos = name.lastIndexOf('.');
		String stem = pos > 0 ? name.substring(0, pos) : name;
		String ext = pos > 0 ? sanitizeFilename(name.substring(pos)) : ".tmp";
		File target = null;
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			if (in == null) {
				return null;
			}
			target = File.createTempFile(prefix + "_" + sanitizeFilename(stem) + "_", ext, context.getCacheDir());
			try (OutputStream out = new FileOutputStream(target)) {
				copyStream(in, out);
			}
			return new String[] { target.getAbsolutePath(), name };
		} catch (Throwable th) {
			Logger.err("copyContentUriToLocalFile - failed: " + uri + " - " + th.getMessage());
			if (target != null) {
				target.delete();
			}
			return null;
		}
	}

	/**
	 * The file path of a file Uri, or the media store's path column of a content Uri; else null.
	 */
	public static String getFilePathFromUri(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (!"content".equals(uri.getScheme())) {
			return null;
		}
		try (Cursor cursor = context.getContentResolver().query(uri, new String[] { "_data" }, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Throwable th) {
			Logger.warn("getFilePathFromUri - no path: " + uri + " - " + th.getMessage());
		}
		return null;
	}

	/**
	 * Keeps letters, digits, '.', '-' and '_'; every other character becomes '_'.
	 */
	public static String sanitizeFilename(String name) {
		return name == null ? "" : name.replaceAll("[^\\p{L}\\p{N}._-]", "_");
	}

	public static boolean copyFile(File source, File target) {
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
			copyStream(in, out);
			return true;
		} catch (Throwable th) {
			Logger.err("copyFile - failed: " + source + " -> " + target + " - " + th.getMessage());
			return false;
		}
	}

	private static void copyStream(InputStream in, OutputStream out) throws java.io.IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
	}

	@SuppressWarnings("deprecation")
	public static DisplayMetrics getDisplayMetrics(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	public static void setStatusBarColor(Window window, int color) {
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(color);
	}

	/**
	 * Schedules the launcher activity half a second ahead, then ends this process.
	 */
	public static void killAndRestartApp(Context context) {
		if (context == null) {
			context = TiApplication.getInstance();
		}
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pending);
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * "versionName (versionCode)", or null when the package is not found.
	 */
	public static String getVersionStatic() {
		TiApplication app = TiApplication.getInstance();
		PackageInfo info = getPackageInfo(app.getPackageManager(), app.getPackageName(), 0);
		return info != null ? info.versionName + " (" + TiApplication.getVersionCode(info) + ")" : null;
	}

	/**
	 * The device line of a report, as the push module writes it.
	 */
	public static String getDeviceInfoStatic() {
		return Gcmjs2Module.getDeviceInfoStatic();
	}

	@SuppressWarnings("deprecation")
	public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags) {
		try {
			return Build.VERSION.SDK_INT >= 33 ? pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags))
				: pm.getPackageInfo(packageName, flags);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.err("getPackageInfo - not found: " + packageName);
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	public static List<ResolveInfo> queryIntentActivities(Context context, Intent intent, int flags) {
		PackageManager pm = context.getPackageManager();
		return Build.VERSION.SDK_INT >= 33 ? pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(flags))
			: pm.queryIntentActivities(intent, flags);
	}
}
