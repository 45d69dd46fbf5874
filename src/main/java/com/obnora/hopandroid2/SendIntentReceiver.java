/*
 * Turns an incoming share, send-to or view intent into one JSON string and hands it to this app's
 * launcher activity. onCreate starts ShareTask with the activity and the intent, and the task
 * calls getSharedData. That method sorts the intent's extras and data into texts, images, files, a
 * mailto and a hop:/spike: link, copies attachments into local files through copyToLocal, and
 * serializes the result. The string is kept in a static slot that getData reads once, and it is
 * also sent as the "jsondata" extra of the launch intent. The activity finishes whether or not any
 * data was found.
 */
package com.obnora.hopandroid2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.appcelerator.kroll.common.LoggingAsyncTask;
import org.appcelerator.titanium.TiBlob;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendIntentReceiver extends Activity {
	public static final String TAG = "[HOP][SHARE]";
	
	private static void logd(String data) {
		Log.d(TAG, TAG + " " + data);
	}
	
	private static void logw(String data) {
		Log.w(TAG, TAG + " " + data);
	}
	
	private static void loge(String data) {
		Log.e(TAG, TAG + " " + data);
	}
	 
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Without an intent there is nothing to parse, so the activity finishes without starting
        // the task.
        final Intent incoming = this.getIntent();
        if(incoming == null) {
        	loge("onCreate: missing intent");
        	finish();
        } else {
        	// ShareTask receives this activity as params[0] and the intent as params[1], which is
        	// the order execBackground casts them in.
        	new ShareTask().start(this, incoming);
        }
    }
	
	@Override
    public void onDestroy() {
		logd("onDestroy");
		super.onDestroy();
	}
	
	/**
	 * Hand-off slot written by this receiver, SendIntentReceiverToMyself and SettingsActivity and
	 * read by getData. It holds a single value, so a later setData overwrites one that has not
	 * been read yet.
	 */
	private static String _s_data;
	/**
	 * Read-once: it returns the stored JSON and clears the slot, so a second call returns null
	 * until setData runs again.
	 */
	public static String getData() {
		String data = _s_data;
		if(data != null) {
			logd("getData: get data of share with hop from memory");
			_s_data = null;
		}
		
		return data;
	}
	
	public static void setData(String data) {
		_s_data = data;
	}
	
	public static class ShareTask extends LoggingAsyncTask<Object, Void, Void> {
		@Override
		protected Void execBackground(final Object... params) {
			// params[0] is the activity passed in start()
			SendIntentReceiver activity = (SendIntentReceiver)params[0];
			Intent incoming = (Intent)params[1];
			
			// Passing false means the JSON gets no "toMyself" key.
			String data = getSharedData(activity, incoming, false);
			if(data == null) {
				loge("onCreate: no data");
				// Clears any earlier value so getData cannot return an older share after this
				// failed one.
				setData(null);
				activity.finish();
			} else {
				setData(data);
				logd("onCreate: launch hop application - " + _s_data);
				
				// This literal is only the fallback used if getPackageName throws.
				String pkg = "com.obnora.app";
				try {
					pkg = activity.getPackageName();
				} catch (Throwable ex) {
				}
				
				// The launch intent is for this app's own package. CLEAR_TOP together with
				// SINGLE_TOP makes Android deliver it to an existing launcher instance rather than
				// stacking a new one. The same JSON goes both into the extra and into the static
				// slot.
				final Intent outgoing = activity.getPackageManager().getLaunchIntentForPackage(pkg);
		        outgoing.addCategory(Intent.CATEGORY_LAUNCHER);
		        outgoing.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        outgoing.putExtra("jsondata", _s_data);
		        activity.startActivity(outgoing);
		        activity.finish();
			}
			
			return null;
		}
	}
	
	/**
	 * Returns JSON describing the shared content, or null when the intent has no action, nothing
	 * is recognised, or building the JSON fails. shareAction is always true, and toMyself adds
	 * "toMyself":true. The keys hopscheme and mailto appear only when found, and the arrays text,
	 * files and images only when non-empty. The entries in files and images are file URIs of local
	 * copies, so this method does file IO; both callers run it inside a ShareTask.
	 */
	public static String getSharedData(Activity activity, Intent incoming, boolean toMyself) {
		String data = null;
		
		java.util.ArrayList<String> texts = null;
		java.util.ArrayList<Uri> images = null;
		java.util.ArrayList<Uri> files = null;
		String mailto = null;
		String hopscheme = null;
		
		String action = incoming != null ? incoming.getAction() : null;
		if(action == null) {
			return null;
		} else {
			String mimeType = incoming.getType();
			// A shortcut-id extra is read as a mail recipient. An empty value is dropped, and a
			// value without the mailto scheme gets MailTo.MAILTO_SCHEME prepended.
			if(incoming.hasExtra(Intent.EXTRA_SHORTCUT_ID)) {
				mailto = incoming.getStringExtra(Intent.EXTRA_SHORTCUT_ID);
				if(mailto.length() <= 0) {
					mailto = null;
				} else if(MailTo.isMailTo(mailto) == false) {
					mailto = MailTo.MAILTO_SCHEME + mailto;
				}
			}
			
			// For SENDTO and VIEW only the data URI counts. A mailto URI replaces any mailto taken
			// from the shortcut id, a hop: or spike: URI is kept verbatim as hopscheme, and
			// anything else is only logged.
			if(Intent.ACTION_SENDTO.equals(action) || Intent.ACTION_VIEW.equals(action)) {
				String incomingData = incoming.getData() != null ? incoming.getData().toString() : null;
				if(incomingData != null && MailTo.isMailTo(incomingData)) {
					mailto = incomingData;
					incomingData = null;
					logd("getSharedData: SENDTO/VIEW mailto: " + mailto);
				} else if(incomingData != null && (incomingData.startsWith("hop:") || incomingData.startsWith("spike:") ) ) {
					hopscheme = incomingData;
					incomingData = null;
					logd("getSharedData: VIEW hop: " + hopscheme);
				} else {
					logw("getSharedData: SENDTO/VIEW intent with unsupported scheme - mime: " + mimeType + ", scheme: " + incoming.getScheme() + ", data: " + incomingData);
				}
				
			} else if(Intent.ACTION_SEND.equals(action)) {
				// SEND carries at most one text and one stream. A MIME type that does not match is
				// only logged, and the text is kept anyway.
				String s = incoming.getStringExtra(Intent.EXTRA_TEXT);
				if(s != null) {
					if(mimeType != null && mimeType.startsWith("text/")) {
						logd("getSharedData: got text: " + s);
					} else {
						logw("getSharedData: got text, but mime type is: " + mimeType + " - " + s);
					}
					texts = new java.util.ArrayList<String>();
					texts.add(s);
				}
				
				// The stream goes to images only when the intent's MIME type starts with image/,
				// and to files otherwise.
				Uri file = getExtraStream(incoming);
				if(file != null) {
					if(mimeType != null && mimeType.startsWith("image/")) {
						logd("getSharedData: got image attachment: " + file);
						images = new java.util.ArrayList<Uri>();
						images.add(file);
					} else {
						logd("getSharedData: got file attachment: " + file);
						files = new java.util.ArrayList<Uri>();
						files.add(file);
					}
				}
			} else if(Intent.ACTION_SEND_MULTIPLE.equals(action)) {
				
				// When the extra is a plain string, the fallback wraps it in a one-element list.
				// That element can be null, and the JSON step skips it.
				try {
					texts = incoming.getStringArrayListExtra(Intent.EXTRA_TEXT);
				} catch (ClassCastException ex) {
					// EXTRA_TEXT is a string but not array
					try {
						String s = incoming.getStringExtra(Intent.EXTRA_TEXT);
						texts = new java.util.ArrayList<String>();
						texts.add(s);
					} catch (ClassCastException e) {
						texts = null;
					}
				}
				if(texts != null) {
					if(mimeType != null && mimeType.startsWith("text/")) {
						logd("getSharedData: got multiple text: " + texts.size());
					} else {
						logw("getSharedData: got multiple text but with mime type: " + mimeType + ", count: " + texts.size());
					}
				}
				
				java.util.ArrayList<Uri> sharedFiles = getExtraStreams(incoming);
				if(sharedFiles != null) {
					if(mimeType != null && mimeType.startsWith("image/")) {
						logd("getSharedData: got multiple image attachments: " + sharedFiles.size());
						images = sharedFiles;
					} else {
						logd("getSharedData: got multiple file attachments: " + sharedFiles.size());
						files = sharedFiles;
					}
				}
			}
		}
		
		// This returns before any JSON is built or file is copied. Passing the check does not
		// ensure a full result: empty texts and failed copies are skipped later, so the JSON can
		// hold only shareAction.
		if(texts == null && images == null && files == null && mailto == null && hopscheme == null) {
			loge("getSharedData: Quiting, no attachment is not supplied");
			return null;
		}
		
		try {
			JSONObject root = new JSONObject();
			root.put("shareAction", true);
			
			if(toMyself) {
				root.put("toMyself", true);
			}
			
			if(hopscheme != null) {
				root.put("hopscheme", hopscheme);
			}
			
			if(mailto != null) {
				root.put("mailto", mailto);
			}
			
			if(texts != null) {
				JSONArray jstexts = new JSONArray();
				for(String t : texts) {
					if(t != null && t.length() > 0) {
						jstexts.put(t);
					}
				}
				if(jstexts.length() > 0) {
					root.put("text", jstexts);
				}
			}
			
			if(files != null) {
				JSONArray jsfiles = new JSONArray();
				for(Uri uri : files) {
					if(uri == null) {
						continue;
					}
					
					// copyToLocal returns {file Uri, path}, or null when it refuses the file; a
					// refused attachment is left out.
					Object[] local = copyToLocal(activity, uri);
					if(local == null) {
						continue;
					}
					jsfiles.put(((Uri)local[0]).toString());
				}
				
				if(jsfiles.length() > 0) {
					root.put("files", jsfiles);
				}
			}
			
			if(images != null) {
				JSONArray jsimages = new JSONArray();
				for(Uri uri : images) {
					if(uri == null) {
						continue;
					}
					
					Object[] local = copyToLocal(activity, uri);
					if(local == null) {
						continue;
					}
					// copied is false when copyToLocal's fallback copy failed and it handed back
					// the same URI. The rotation below overwrites filepath in place, so it runs
					// only on a copy and not on the sender's original file.
					boolean copied = !uri.equals(local[0]);
					uri = (Uri)local[0];
					
					String filepath = (String)local[1];
					final int orientation = Hopandroid2Module.getExifOrientation(filepath);
					if(orientation > 1 && copied) {
						// check orientation and rotate it based on exif info
						// 1 = normal: 0 degree
						final Bitmap bitmap = Hopandroid2Module.loadResizedBitmap(filepath, null);
						if(bitmap != null) {
							TiBlob tiblob = Hopandroid2Module.exifyBitmapOrientation(bitmap, orientation);
							try (FileOutputStream out = new FileOutputStream(filepath)) {
								out.write(tiblob.getBytes());
								out.close();
								Logger.dbg("getSharedData - write rotated bitmap: " + filepath);
							} catch (Throwable e) {
								Logger.err("getSharedData - failed to write rotated bitmap: " + filepath + " - " + e.getMessage(), e);
							}
						}
					}
					
					jsimages.put(uri.toString());
				}
				
				if(jsimages.length() > 0) {
					root.put("images", jsimages);
				}
			}
			
			data = root.toString();
		} catch (JSONException e) {
			loge("getSharedData: failed to add shareAction argument to jsondata - " + e.getMessage());
			return null;
		}
		
		return data;
	}
	
	/**
	 * API 33 added the typed getParcelableExtra overload. Older versions need the untyped,
	 * deprecated call and a cast, hence the suppressed warning.
	 */
	@SuppressWarnings("deprecation")
	private static Uri getExtraStream(Intent intent) {
		Uri uri = null;
		if(Build.VERSION.SDK_INT >= 33) {
			uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
		} else {
			uri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
		}
		
		return uri;
	}
	
	/**
	 * Same API-33 split as getExtraStream, applied to the list form used by SEND_MULTIPLE.
	 */
	@SuppressWarnings("deprecation")
	private static java.util.ArrayList<Uri> getExtraStreams(Intent intent) {
		java.util.ArrayList<Uri> uris = null;
		if(Build.VERSION.SDK_INT >= 33) {
			uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
		} else {
			uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		}
		
		return uris;
	}
	
	/**
	 * Canonical paths resolve symlinks and ".." segments before the comparison. The separator
	 * suffix stops a sibling directory whose name merely begins with dataDir from matching. An
	 * IOException counts as inside, which makes copyToLocal refuse the file.
	 */
	private static boolean isInsideAppDataDir(Context context, File file) {
		try {
			String base = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(base) || path.startsWith(base + File.separator);
		} catch (IOException e) {
			return true;
		}
	}
	
	/**
	 * Returns {Uri, String path} for a local copy of the attachment. The module's content-URI copy
	 * is tried first, and its result must hold at least a path and a name. Otherwise the source is
	 * treated as a file path and copied to a temp file in the cache directory. If that copy fails,
	 * the original uri and path come back unchanged. Returns null only when the path lies inside
	 * the app's data directory.
	 */
	private static Object[] copyToLocal(Context context, Uri uri) {
		final String[] local = Hopandroid2Module.copyContentUriToLocalFile(context, uri, "share");
		if(local == null || local.length <= 1) {
			// try to save to app cache directory
			Logger.warn("copyToLocal - failed to copy content uri, try file: " + uri.toString());
			String filepath = Hopandroid2Module.getFilePathFromUri(context, uri);
			if(filepath == null) {
				// try with uri to see if file io work
				filepath = uri.toString();
			}
			if(isInsideAppDataDir(context, new File(filepath))) {
				Logger.err("copyToLocal: refusing to copy application data file: " + filepath);
				return null;
			}
			// For /x/y/photo.jpg the name becomes photo and ext becomes .jpg, and createTempFile
			// adds digits after "photo_". A name with no dot, or only a leading dot such as
			// .nomedia, keeps its whole name and gets .tmp.
			int pos = filepath.lastIndexOf('/');
			String filename = (pos >= 0) ? filepath.substring(pos + 1) : filepath;
			String ext = ".tmp";
			pos = filename.lastIndexOf('.');
			if(pos > 0) {
				ext = filename.substring(pos);
				filename = filename.substring(0, pos);
			}
			try {
				File target = File.createTempFile(Hopandroid2Module.sanitizeFilename(filename) + "_", ext, context.getCacheDir());
				if(Hopandroid2Module.copyFile(new File(filepath), target) == true) {
					uri = Uri.fromFile(target);
					filepath = target.getAbsolutePath();
					Logger.dbg("copyToLocal - file uri: " + uri.toString() + ", name: " + filename + ext);
				} else {
					Logger.err("copyToLocal: failed to copy: " + filepath + " -> " + target.getAbsolutePath());
				}
				
			} catch (Throwable e) {
				Logger.err("copyToLocal: failed to create temp file - " + e.getMessage());
			}
			
			return new Object[] { uri , filepath};
			
		} else {
			String filepath = local[0];
			uri = Uri.fromFile( new File(filepath) );
			Logger.dbg("copyToLocal - content uri: " + uri.toString() + ", name: " + local[1]);
			return new Object[] { uri , filepath};
		}
	}
}
