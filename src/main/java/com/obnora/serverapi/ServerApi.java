/*
 * Sends an authenticated report request to a zone-specific server, using account data read from
 * the Titanium app property "accounts". callServerApi first checks connectivity through
 * isConnected, then resolves the account with getUserSettings, which parses that JSON property and
 * keeps parsed AccountUser objects in a static map until the raw property text changes. The base
 * address comes from getHopDomain, which fills the static HOP_DOMAIN map from app properties on
 * first use. The request is posted asynchronously with OkHttp, optionally with certificate pins
 * from app properties, and the callback gets the body text or null.
 */
package com.obnora.serverapi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.obnora.hopandroid2.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiProperties;
import org.appcelerator.titanium.util.TiPlatformHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerApi {

	/**
	 * report is the only command callServerApi builds a request for; any other value, null
	 * included, makes it log a warning and return false.
	 */
	public enum ApiCommand {
		report
	}

	/**
	 * Receives the response text on HTTP 200 with a body, and null for any other status, a missing
	 * body or a transport failure; OkHttp calls it on its own background thread, not the caller's.
	 */
	public interface CallApiResult {
		void onComplete(String body);
	}

	/**
	 * Settings parsed from one entry of the "users" object; aliases holds the keys of that entry's
	 * "aliasesHash" object, or only cid when that object is absent.
	 */
	public static class AccountUser {
		public String account;
		public String picture;
		public String token;
		public String zone;
		public String id;
		public String cid;
		public HashSet<String> aliases;
		public String email;
		public String name;
		//
		public static String rawJson;
		//
		public AccountUser(String account, String picture) {
			this.account = account;
			this.picture = picture;
		}
	}

	public static final String DEFAULT_ACCOUNT = "-";
	/**
	 * Parsed users keyed by the account key they were looked up under; cleared whenever the
	 * "accounts" property text differs from AccountUser.rawJson, so entries never outlive the JSON
	 * they came from.
	 */
	private static HashMap<String, AccountUser> _s_cachedAccountUsers = new HashMap<String, AccountUser>();

	/**
	 * Zone code to base address; stays null until the first getHopDomain call, which fills it once
	 * from app properties.
	 */
	public static HashMap<String, String> HOP_DOMAIN = null;

	/**
	 * Any zone that is not "eu" ignoring case, null included, is replaced by "us" before the
	 * lookup, so for example "ap" yields the us address.
	 */
	private static String getHopDomain(String zone) {
		String resDomain;

		// Each address falls back to a built-in default when its app property (core.zoneapi.us or
		// core.zoneapi.eu) is not set.
		if (HOP_DOMAIN == null) {
			HOP_DOMAIN = new HashMap<String, String>(4);

			TiProperties tiProp = TiApplication.getInstance().getAppProperties();

			HOP_DOMAIN.put("us", tiProp.getString("core.zoneapi.us", "https://api.us.service.example/"));
			HOP_DOMAIN.put("eu", tiProp.getString("core.zoneapi.eu", "https://api.eu.service.example/"));
		}

		if (!"eu".equalsIgnoreCase(zone)) {
			zone = "us";
		}
		resDomain = HOP_DOMAIN.get(zone);

		return resDomain;
	}

	/**
	 * A null account or "-" selects the first user in the JSON. Returns null when the property is
	 * missing, and otherwise serves from the cache when the raw text is unchanged and the key was
	 * seen before.
	 */
	public static AccountUser getUserSettings(String account) {
		AccountUser result = null;

		if (account == null) {
			account = DEFAULT_ACCOUNT;
		}

		String accounts = TiApplication.getInstance().getAppProperties().getString("accounts", null);
		if (accounts == null) {
			Logger.err("getUserSettings - accounts not found in the settings");
			return result;
		}

		// The check compares raw text, not parsed content: any change to the property, even
		// whitespace, drops the whole cache, while identical text allows a cache hit.
		if (!accounts.equals(AccountUser.rawJson)) {
			AccountUser.rawJson = accounts;
			_s_cachedAccountUsers.clear();
		} else {
			// same accounts object, search account within the cache
			AccountUser cachedAccountUser = _s_cachedAccountUsers.get(account);
			if (cachedAccountUser != null) {
				return cachedAccountUser;
			}
		}

		try {
			// rawJson now holds the current property text, so the parse always reflects the latest
			// settings.
			JSONObject jsonAccounts = new JSONObject(AccountUser.rawJson);
			JSONObject users = jsonAccounts.getJSONObject("users");
			if (users == null) {
				Logger.warn("getUserSettings - failed to get users from 'accounts' app property");
				return result;
			}

			if (account.equals(DEFAULT_ACCOUNT)) {
				// The first key in keys() iteration order is taken; with an empty users object
				// next() throws, and the catch below returns null.
				account = users.keys().next(); // take the first user it has
			}

			JSONObject userObj = users.getJSONObject(account);
			if (userObj == null) {
				Logger.warn("getUserSettings - failed to get user " + account + " from 'accounts' app property");
				return result;
			}

			result = new AccountUser(account, userObj.getString("picture"));

			result.id = userObj.getString("id");
			result.cid = userObj.getString("cid");
			result.email = userObj.getString("email");
			if (result.aliases == null) {
				result.aliases = new HashSet<String>();
			}
			// optJSONObject yields null rather than throwing when "aliasesHash" is missing, which
			// selects the cid fallback.
			JSONObject aliases = userObj.optJSONObject("aliasesHash");
			if (aliases != null) {
				Iterator<String> it = aliases.keys();
				while (it.hasNext()) {
					String a = it.next();
					result.aliases.add(a);
				}
			} else {
				result.aliases.add(result.cid);
			}
			result.name = userObj.getString("name");
			result.token = userObj.getString("token");
			result.zone = userObj.getString("zone");

			// For a default lookup the key used here is the first user's key, not "-", because
			// account was replaced above.
			_s_cachedAccountUsers.put(account, result); // cache user account settings
			if (account.equals(DEFAULT_ACCOUNT)) {
				_s_cachedAccountUsers.put(result.id, result); // cache user account settings (for default)
			}
		} catch (Throwable e) {
			Logger.warn("getUserSettings - error parsing json data into a JSON object - " + e.getMessage());
			return result;
		}

		return result;
	}

	/**
	 * Returns false when offline, when the account can't be resolved or has no token, when a
	 * required param is missing, or for an unsupported command; true only means the request was
	 * queued, and the outcome arrives later through callback.
	 */
	public static boolean callServerApi(ApiCommand command, JSONObject params, final CallApiResult callback) {
		boolean res = true;

		if (!isConnected()) {
			Logger.warn("callServerApi - not connected");
			return false;
		}

		String account;
		String token;
		String zone;

		try {
			String uid = null;
			// "account" takes precedence over "uid"; with neither, the default "-" is used, and a
			// given value is trimmed of surrounding whitespace.
			if (params.has("account")) {
				uid = params.getString("account");
			}
			else if (params.has("uid")) {
				uid = params.getString("uid");
			}
			if (uid != null) {
				account = uid.trim();
			} else {
				// no uid, will use default uid

				account = DEFAULT_ACCOUNT;
			}

			AccountUser accountUser = ServerApi.getUserSettings(account);
			if (accountUser == null) {
				Logger.warn("callServerApi - failed to get user account settings for user: " + account);
				return false;
			}

			// For the default account the resolved user's id replaces "-", so the form field and
			// the info uid below carry a real id.
			if (DEFAULT_ACCOUNT.equals(account)) {
				account = accountUser.id;
			}

			if (accountUser.token == null) {
				Logger.warn("callServerApi - failed to get user token for user: " + account);
				return false;
			}

			token = accountUser.token;
			zone = accountUser.zone;
		} catch (JSONException e) {
			Logger.warn("callServerApi - error parsing json data into a JSON object - " + e.getMessage());
			return false;
		}

		// The path is appended without a separator, so a configured zone address must end with "/"
		// as the defaults do.
		String url = getHopDomain(zone) + "api/2/";

		FormBody.Builder fb = new FormBody.Builder();

		if (command == ApiCommand.report) {

			url += "tracking/report/";
			Logger.dbg("callServerApi - command: report");

			String body;
			String info;
			String subject;

			try {

				// body, info and subject are all required: a missing key, or an info value that is
				// not an object, throws JSONException and the call returns false before any
				// request is made.
				body = params.getString("body").trim();
				JSONObject jsonInfo = params.getJSONObject("info");
				subject = params.getString("subject").trim();

				if (jsonInfo != null) {
					// For example info {"uid":"-"} is sent as {"uid":"<resolved id>"}; any other
					// uid value is left unchanged.
					if (jsonInfo.has("uid") && DEFAULT_ACCOUNT.equals(jsonInfo.getString("uid"))) {
						jsonInfo.put("uid", account); // replace "-" by the actual user id
					}
					info = jsonInfo.toString();
				} else {
					info = null;
				}

				fb.add("body", body);

				if (info != null) {
					fb.add("info", info);
				}

				if (subject != null) {
					fb.add("subject", subject);
				}

			} catch (JSONException e) {
				Logger.warn("callServerApi - error parsing json data into a JSON object - " + e.getMessage());
				return false;
			}

			// Fields added to every report; ts is Unix time in whole seconds, so 12345678 ms
			// becomes "12345".
			fb.add("account", account)
					.add("token", token)
					.add("_osname", "android")
					.add("_lang", "en")
					.add("_appver", TiApplication.getInstance().getAppInfo().getVersion())
					.add("_deviceid", TiPlatformHelper.getInstance().getManufacturer())
					.add("ts", String.valueOf(System.currentTimeMillis() / 1000));

        } else {
			Logger.warn("callServerApi - unsupported command: " + command);
			return false;
		}

		// Two-second connect, read and write limits and no automatic retry, so a slow or
		// unreachable server reaches onFailure quickly.
		OkHttpClient client = new OkHttpClient.Builder()
				.followRedirects(true)
				.followSslRedirects(true)
				.retryOnConnectionFailure(false)
				.connectTimeout(2, TimeUnit.SECONDS)
				.readTimeout(2, TimeUnit.SECONDS)
				.writeTimeout(2, TimeUnit.SECONDS)
				.build();

		// An optional JSON array of {host, hash} objects, each hash prefixed with "sha256/" as
		// OkHttp pins require. If parsing fails, the error is logged and the client without pins
		// is used, because builder is only applied after the whole array is read.
		String httpsPinning = TiApplication.getInstance().getAppProperties().getString("https.pinning.array", null);
		if (httpsPinning != null) {
			try {
				OkHttpClient.Builder builder = client.newBuilder();
				CertificatePinner.Builder cb = new CertificatePinner.Builder();

				JSONArray maps = new JSONArray (httpsPinning);
				for (int i = 0; i < maps.length(); i++) {
					JSONObject m = maps.getJSONObject(i);
					String host = m.getString("host");
					String hash = "sha256/" + m.getString("hash");
					cb.add(host, hash);
				}
				builder.certificatePinner(cb.build());
				client = builder.build();
			} catch (JSONException e) {
				Logger.err ("callServerApi: error parsing settings pinning json array: "+httpsPinning+" - " + e.toString(), e);
			}
		}

		Request req = new Request.Builder()
				.header("Accept-Language", "en-US,en;q=0.5")
				.url(url)
				.post(fb.build())
				.build();

		// enqueue returns at once; exactly one of onResponse or onFailure later runs the callback.
		client.newCall(req).enqueue(new Callback() {
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				String result = null;

				if (response == null) {
					Logger.warn("callServerApi: http request returned without response");
				} else {
					final int code = response.code();
					if (code != 200) {
						Logger.warn("callServerApi: http request returned response code - " + code);
						// Closing the unread body releases the connection back to OkHttp's pool.
						if (response.body() != null) response.body().close();
					} else {

						final ResponseBody body = response.body();
						if (body == null) {
							Logger.warn("callServerApi: http request returned with empty body");
						} else {
							// string() reads the whole body into memory and closes it.
							result = body.string();
						}
					}
				}

				// run callback
				if (callback != null) {
					callback.onComplete(result);
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				Logger.warn("callServerApi: http request failed - " + (e != null ? e.getMessage() : "unknown"));

				// run callback
				if (callback != null) {
					callback.onComplete(null);
				}
			}
		});

		return res;
	}

	/**
	 * Below API 29 the deprecated NetworkInfo check is used. From 29 on, the active network counts
	 * only if it has a cellular, Wi-Fi, VPN or Ethernet transport.
	 */
	private static boolean isConnected() {
		boolean res;

		ConnectivityManager cm = (ConnectivityManager) TiApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (Build.VERSION.SDK_INT < 29) {

            // Older Android versions
			res = isConnectedOld(cm);

		} else {

            // Newer Android versions: check the active network's transports
			Network network = cm.getActiveNetwork();

			NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);

			// getNetworkCapabilities yields null when there is no active network, which gives
			// false here.
			res = capabilities != null &&
					(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
							capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
							capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
							capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
		}

		return res;
	}

	@SuppressWarnings("deprecation")
	private static boolean isConnectedOld (ConnectivityManager cm) {
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		boolean res = networkInfo != null && networkInfo.isConnected();
		return res;
	}
}
