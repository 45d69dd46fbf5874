/*
 * Bridges Google Play Billing to a Titanium module so scripts can connect, list subscription
 * products, start purchases and receive their outcomes. One shared BillingClient is built lazily
 * by billingClient(). startConnection should succeed before requestProductsList fills
 * _productList, and purchase reads product details back from that cache. Purchase results pass
 * through handlePurchasesUpdate, which acknowledges completed purchases and turns each one into a
 * "transactionState" event; these results come from the purchase flow and from the subscription
 * query run on every resume. Purchases started off the UI thread are handed to a main-thread
 * handler, and the caller blocks until it answers.
 */
package ti.storekit;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollObject;
import org.appcelerator.kroll.common.AsyncResult;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiMessenger;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiConvert;

public class BillingModule extends KrollModule
{

	static private final String LCAT = "[HOP][INAPP]";

	/**
	 * Message code that the main-thread handler recognises; purchase() sends it when called off
	 * the UI thread.
	 */
	private static final int MSG_PURCHASE = 4800;

	/**
	 * State ids sent as stateId in transactionState events, with iosStateToString giving their
	 * names; this class only ever passes the purchasing, purchased and failed values.
	 */
	public static final int SKPaymentTransactionStatePurchasing = 0;
	public static final int SKPaymentTransactionStatePurchased = 1;
	public static final int SKPaymentTransactionStateFailed = 2;
	public static final int SKPaymentTransactionStateRestored = 3;
	public static final int SKPaymentTransactionStateDeferred = 4;

	/**
	 * Compiled on first use in parseDuration and reused afterwards.
	 */
	private static Pattern _s_regexDuration = null;

	/**
	 * Both fields are static, so every module instance shares one client and one update listener;
	 * billingClient() creates them on its first call.
	 */
	private static PurchasesUpdatedListener _s_purchasesUpdatedListener = null;
	private static BillingClient _s_billingClient = null;

	/**
	 * Created by the first startConnection call that finds it null and reused afterwards, so it
	 * keeps the callback passed on that first call.
	 */
	private BillingClientStateListener _billingClientStateListener = null;
	/**
	 * Maps a product id to the ProductDetails returned by requestProductsList; handlePurchase can
	 * only buy ids found here.
	 */
	private final KrollDict _productList = new KrollDict(4);
	/**
	 * _isConnected and _connectionError are written by the connection listener and read by
	 * connectionState; a connected client with a non-null error means a required billing feature
	 * is missing.
	 */
	private boolean _isConnected = false;
	private String _connectionError = null;

	/**
	 * Bound to the main looper so the purchase flow is launched on the UI thread; the AsyncResult
	 * in msg.obj carries the options in and the outcome back to the blocked caller.
	 */
	private final Handler _handler = new Handler(TiMessenger.getMainMessenger().getLooper(), new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg)
		{
			AsyncResult result = (AsyncResult) msg.obj;
			if (result == null) {
				Log.e(LCAT, "handler: null result");
				return true;
			}
			Object arg = result.getArg();
			switch (msg.what) {
			case MSG_PURCHASE:
				// An IllegalStateException becomes the result itself instead of escaping the
				// handler.
				try {
					result.setResult(handlePurchase((KrollDict)arg));
				} catch(IllegalStateException exception) {
					result.setResult(exception);
				}
				break;
			default:
				// Returning false leaves unrecognised messages unhandled by this callback.
				return false;
			}
			return true;
		}
	});

	/**
	 * Wraps a billing response code and debug message into a readable codeStr and description,
	 * which feed logs, callback errors and event fields.
	 */
	static class Result {

		int code;
		String message;
		String description;
		String codeStr;

		public Result(BillingResult result)
		{
			init(result.getResponseCode(), result.getDebugMessage());
		}

		public Result(int code, String message)
		{
			init(code, message);
		}

		public boolean isSuccess()
		{
			return code == BillingClient.BillingResponseCode.OK;
		}

		public boolean isCancelled()
		{
			return code == BillingClient.BillingResponseCode.USER_CANCELED;
		}

		private void init(int code, String message)
		{
			this.code = code;
			this.message = message;
			switch(code) {
				case BillingClient.BillingResponseCode.NETWORK_ERROR:
					codeStr = "network error";
					break;
				case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
					codeStr = "feature not supported";
					break;
				case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
					codeStr = "service disconnected";
					break;
				case BillingClient.BillingResponseCode.OK:
					codeStr = "ok";
					break;
				case BillingClient.BillingResponseCode.USER_CANCELED:
					codeStr = "user cancelled";
					break;
				case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
					codeStr = "service unavailable";
					break;
				case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
					codeStr = "billing unavailable";
					break;
				case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
					codeStr = "item unavailable";
					break;
				case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
					codeStr = "developer error";
					break;
				case BillingClient.BillingResponseCode.ERROR:
					codeStr = "error";
					break;
				case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
					codeStr = "item already owned";
					break;
				case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
					codeStr = "item not owned";
					break;
				default:
					codeStr = "unknown";
			}
			// Example: NETWORK_ERROR with message "timeout" gives the description "network error -
			// timeout"; a null or empty message leaves just "network error".
			if (message != null && message.length() > 0) {
				description = codeStr + " - " + this.message;
			} else {
				description = codeStr;
			}
		}
	};

	public BillingModule()
	{
		super();
		Log.d(LCAT, "ctor");
	}

	/**
	 * Lazily builds the shared client. The update listener keeps the module that first called this
	 * method, so Play purchase updates go to that instance even when other instances use the
	 * client. Pending purchases are enabled for one-time products.
	 */
	private BillingClient billingClient()
	{
		if (_s_purchasesUpdatedListener == null) {
			Log.d(LCAT, "billingClient - init purchases updated listener");
			final BillingModule module = this;
			_s_purchasesUpdatedListener = new PurchasesUpdatedListener(){
				@Override
				public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases)
				{
					module.handlePurchasesUpdate(result, purchases);
				}
			};
		}
		if (_s_billingClient == null) {
			Log.d(LCAT, "billingClient - init billing client");
			_s_billingClient = BillingClient.newBuilder(TiApplication.getInstance())
									.setListener(_s_purchasesUpdatedListener)
									.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
									.build();
		}
		return _s_billingClient;
	}

	@Override
	public void onResume(Activity activity)
	{
		super.onResume(activity);

		// On every resume the owned subscriptions are queried again and fed through
		// handlePurchasesUpdate, so each one produces a transactionState event and any
		// unacknowledged completed purchase gets acknowledged.
		QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
										.setProductType(BillingClient.ProductType.SUBS)
										.build();
		final BillingModule module = this;
		billingClient().queryPurchasesAsync(params, new PurchasesResponseListener(){
			@Override
			public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases)
			{
				module.handlePurchasesUpdate(result, purchases);
			}
		});
	}

	/**
	 * Emits one transactionState event per purchase. A null list yields a single failed event with
	 * no product id, and an empty list yields none. Only a successful result can give purchased or
	 * purchasing (for PENDING); any other purchase state, or any failed result, marks the purchase
	 * failed.
	 */
	private void handlePurchasesUpdate(BillingResult result, List<Purchase> purchases)
	{
		Result localResult = new Result(result);
		if (purchases == null) {
			fireTransactionState(localResult, null, SKPaymentTransactionStateFailed, null);
		} else {
			for(Purchase purchase : purchases) {
				List<String> productIds = purchase.getProducts();
				// Only the first product id is reported as productIdentifier, and "unknown" is
				// used when there is none; the full list goes into productsIds.
				String productId = "unknown";
				if (productIds != null && productIds.size() > 0) {
					productId = productIds.get(0);
				}
				int state;
				if (localResult.isSuccess()) {
					int purchaseState = purchase.getPurchaseState();
					if (purchaseState == Purchase.PurchaseState.PURCHASED) {
						state = SKPaymentTransactionStatePurchased;
						// Completed purchases are acknowledged here, and acknowledgePurchase skips
						// those already acknowledged. The event still reports the acknowledged
						// flag as read from this Purchase object, because the acknowledgement
						// finishes asynchronously.
						acknowledgePurchase(purchase);
					} else if (purchaseState == Purchase.PurchaseState.PENDING) {
						state = SKPaymentTransactionStatePurchasing;
					} else {
						state = SKPaymentTransactionStateFailed;
					}
				} else {
					state = SKPaymentTransactionStateFailed;
				}
				Log.d(LCAT, "handlePurchasesUpdate - product: " + productId + " - " + localResult.description);
				KrollDict extra = new KrollDict(32);
				if (productIds != null && productIds.size() > 0) {
					extra.put("productsIds", productIds.toArray(new String[0]));
				}
				AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
				if (accountIdentifiers != null) {
					String obfuscatedAccountId = accountIdentifiers.getObfuscatedAccountId();
					if (obfuscatedAccountId != null && !obfuscatedAccountId.isEmpty()) {
						extra.put("account", deobfuscateAccount(obfuscatedAccountId));
					}
					String obfuscatedProfileId = accountIdentifiers.getObfuscatedProfileId();
					if (obfuscatedProfileId != null && !obfuscatedProfileId.isEmpty()) {
						extra.put("profile", obfuscatedProfileId);
					}
				}
				String developerPayload = purchase.getDeveloperPayload();
				if (developerPayload != null && !developerPayload.isEmpty()) {
					extra.put("developerPayload", developerPayload);
				}
				// Raw purchase data, including the token, original JSON and signature, are passed
				// to the event unchanged.
				extra.put("orderId", purchase.getOrderId());
				extra.put("originalJson", purchase.getOriginalJson());
				extra.put("packageName", purchase.getPackageName());
				extra.put("purchaseTime", purchase.getPurchaseTime());
				extra.put("purchaseToken", purchase.getPurchaseToken());
				extra.put("quantity", purchase.getQuantity());
				extra.put("signature", purchase.getSignature());
				extra.put("acknowledged", purchase.isAcknowledged());
				extra.put("autoRenewing", purchase.isAutoRenewing());

				fireTransactionState(localResult, productId, state, extra);
			}
		}
	}

	/**
	 * Runs asynchronously, and failures are only logged, so no event ever reports an
	 * acknowledgement error.
	 */
	private void acknowledgePurchase(Purchase purchase)
	{
		if (purchase.isAcknowledged()) {
			Log.d(LCAT, "acknowledgePurchase - purchase is already acknowledged");
			return;
		}
		Log.d(LCAT, "acknowledgePurchase - acknowledge purchase");
		AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
											.setPurchaseToken(purchase.getPurchaseToken())
											.build();
		billingClient().acknowledgePurchase(params, new AcknowledgePurchaseResponseListener(){
			@Override
			public void onAcknowledgePurchaseResponse(BillingResult result)
			{
				Result localResult = new Result(result);
				if (localResult.isSuccess()) {
					Log.d(LCAT, "acknowledgePurchase - acknowledge purchase: success");
				} else {
					Log.e(LCAT, "acknowledgePurchase - acknowledge purchase failed: " + localResult.description);
				}
			}
		});
	}

	/**
	 * Returns null when both features are supported. It returns an error dict naming each
	 * feature whose check fails.
	 */
	private KrollDict isNotSupported()
	{
		BillingClient client = billingClient();
		BillingResult detailsResult = client.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
		BillingResult subsResult = client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
		// Example: when both checks fail the error reads "the device does not support
		// subscriptions & product details".
		if (detailsResult.getResponseCode() != BillingClient.BillingResponseCode.OK || subsResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			String feature = null;
			if (subsResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				feature = "subscriptions";
			}
			if (detailsResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				if (feature != null) {
					feature += " & product details";
				} else {
					feature = "product details";
				}
			}
			KrollDict response = new KrollDict(2);
			response.put("success", false);
			response.put("error", "the device does not support " + feature);
			return response;
		}
		return null;
	}

	/**
	 * When already connected, the callback receives the current connectionState dict. Otherwise
	 * the client connects, and the shared listener later reports success, a not-supported error, a
	 * setup error or a disconnect.
	 */
	public void startConnection(final KrollFunction callback)
	{
		if (_isConnected) {
			Log.d(LCAT, "startConnection - already connected");
			callback.callAsync(getKrollObject(), connectionState());
			return;
		}
		if (_billingClientStateListener == null) {
			Log.d(LCAT, "startConnection - initialize billing client state listener");
			final KrollObject krollObject = getKrollObject();
			_billingClientStateListener = new BillingClientStateListener(){
				@Override
				public void onBillingSetupFinished(BillingResult result)
				{
					Result localResult = new Result(result);
					KrollDict response = new KrollDict(2);
					if (localResult.isSuccess()) {
						Log.d(LCAT, "startConnection.startConnection - connected");
						_isConnected = true;
						// Features are checked only after setup succeeds. A missing feature leaves
						// _isConnected true but stores the error, so connectionState reports
						// notSupported.
						KrollDict notSupported = isNotSupported();
						if (notSupported != null) {
							Log.d(LCAT, "startConnection.startConnection - connected but " + notSupported.getString("error"));
							_connectionError = notSupported.getString("error");
							response = notSupported;
						} else {
							_connectionError = null;
							response.put("success", true);
							response.put("connect", true);
						}
					} else {
						_isConnected = false;
						_connectionError = localResult.description;
						Log.e(LCAT, "startConnection.startConnection - connection error: " + localResult.description);
						response.put("success", false);
						response.put("error", localResult.description);
					}
					callback.callAsync(krollObject, response);
				}

				@Override
				public void onBillingServiceDisconnected()
				{
					_isConnected = false;
					Result localResult = new Result(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "BillingClientStateListener.onBillingServiceDisconnected()");
					Log.w(LCAT, "startConnection.startConnection - disconnected: " + localResult.description);
					// the connection can be restarted by calling startConnection() again
					_connectionError = localResult.description;
					KrollDict response = new KrollDict(3);
					response.put("success", false);
					response.put("error", localResult.description);
					response.put("disconnect", true);
					// A disconnect calls the same callback again, so one callback can be invoked
					// more than once per connection.
					callback.callAsync(krollObject, response);
				}
			};
		}
		Log.d(LCAT, "startConnection");
		// A later call after a disconnect reuses the existing listener, so results still go to the
		// callback captured the first time.
		billingClient().startConnection(_billingClientStateListener);
	}

	// it's not async, just return the current state
	public KrollDict connectionState()
	{
		// Example: connected with subscriptions unsupported gives success false, connected true,
		// notSupported true and the stored error; after a setup error it gives connected false,
		// notSupported false and the error text.
		KrollDict response = new KrollDict(4);
		response.put("success", _isConnected && _connectionError == null);
		response.put("connected", _isConnected);
		response.put("notSupported", _isConnected && _connectionError != null);
		if (_connectionError != null) {
			response.put("error", _connectionError);
		}
		return response;
	}

	/**
	 * Returns false without calling back when no ids are given, and false after calling back with
	 * an error dict when features are missing. It returns true once the query is sent; the
	 * products then arrive later through the callback.
	 */
	public boolean requestProductsList(String[] productIds, final KrollFunction callback)
	{
		if (productIds == null || productIds.length == 0) {
			Log.e(LCAT, "requestProductsList - parameter productIds is missing");
			return false;
		}
		KrollDict error = isNotSupported();
		if (error != null) {
			Log.e(LCAT, "requestProductsList - " + error.getString("error"));
			callback.callAsync(getKrollObject(), error);
			return false;
		}
		Log.d(LCAT, "requestProductsList");
		List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>(productIds.length);
		for (String productId : productIds) {
			// Every id is queried with the subscription product type.
			QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder()
																			.setProductId(productId)
																			.setProductType(BillingClient.ProductType.SUBS);
			products.add(productBuilder.build());
		}
		QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
											.setProductList(products)
											.build();
		final KrollObject krollObject = getKrollObject();
		ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {
			public void onProductDetailsResponse(BillingResult result, List<ProductDetails> productsDetails)
			{
				Result localResult = new Result(result);
				KrollDict response = new KrollDict(2);
				if (localResult.isSuccess()) {
					response.put("success", true);
					List<KrollDict> krollProductList = new ArrayList<KrollDict>(productsDetails.size());
					Log.d(LCAT, "requestProductsList - got products: " + productsDetails.size());
					for(ProductDetails productDetails : productsDetails) {
						// This cache entry is what lets purchase() find the product. Only a
						// successful query updates the cache, and entries from earlier queries
						// stay.
						_productList.put(productDetails.getProductId(), productDetails);
						KrollDict productInfos = new KrollDict(4);
						productInfos.put("identifier", productDetails.getProductId());
						productInfos.put("title", productDetails.getTitle());
						productInfos.put("name", productDetails.getName());
						productInfos.put("description", productDetails.getDescription());
						productInfos.put("productType", productDetails.getProductType());

						// the product price is taken from the first pricing phase of the
						// subscription offers; the one time offer price is only used when
						// no subscription price was found
						boolean hasPrice = false;
						List<ProductDetails.SubscriptionOfferDetails> subscriptions = productDetails.getSubscriptionOfferDetails();
						if (subscriptions != null && subscriptions.size() > 0) {
							Log.d(LCAT, "requestProductsList - got subscriptions: " + subscriptions.size() +  ", product type: " + productDetails.getProductType());
							for(ProductDetails.SubscriptionOfferDetails details : subscriptions) {
								ProductDetails.PricingPhases pricingPhases = details.getPricingPhases();
								List<ProductDetails.PricingPhase> pricingPhaseList = (pricingPhases != null) ? pricingPhases.getPricingPhaseList() : null;
								if (pricingPhaseList != null && pricingPhaseList.size() > 0) {
									List<KrollDict> krollPricingPhaseList = new ArrayList<KrollDict>(pricingPhaseList.size());
									for(ProductDetails.PricingPhase pricingPhase : pricingPhaseList) {
										// Each phase of each offer becomes an entry carrying that
										// offer's tags and token. The first phase of the first
										// offer that has any phases fills the product's top-level
										// price fields.
										KrollDict price = parsePricingPhase(pricingPhase);
										List<String> offerTags = details.getOfferTags();
										if (offerTags != null && offerTags.size() > 0) {
											price.put("subscriptionOfferTags", offerTags.toArray(new String[0]));
										}
										price.put("subscriptionOfferToken", details.getOfferToken());
										krollPricingPhaseList.add(price);
										if (!hasPrice) {
											productInfos.put("formattedPrice", price.getString("formattedPrice"));
											productInfos.put("price", price.getDouble("price"));
											productInfos.put("currency", price.getString("currency"));
											productInfos.put("subscriptionPeriod", price.getKrollDict("subscriptionPeriod"));
											if (offerTags != null && offerTags.size() > 0) {
												productInfos.put("subscriptionOfferTags", offerTags.toArray(new String[0]));
											}
											productInfos.put("subscriptionOfferToken", details.getOfferToken());
											hasPrice = true;
										}
									}
									// allSubscriptions is set only for an offer with more than one
									// phase, and a later such offer replaces the list written by
									// an earlier one.
									if (pricingPhaseList.size() > 1) {
										Log.d(LCAT, "requestProductsList - got a single pricing phase");
										productInfos.put("allSubscriptions", krollPricingPhaseList.toArray(new KrollDict[0]));
									} else {
										Log.d(LCAT, "requestProductsList - got multiple pricing phases: " + pricingPhaseList.size());
									}
								}
							}
						}
						// The one-time price uses the same micros conversion, so 990000 micros
						// gives 0.99. It is applied only when no subscription phase supplied a
						// price.
						ProductDetails.OneTimePurchaseOfferDetails priceInfos = productDetails.getOneTimePurchaseOfferDetails();
						if (priceInfos != null) {
							if (!hasPrice) {
								Log.d(LCAT, "requestProductsList - one time purchase offer, product type: " + productDetails.getProductType());
								productInfos.put("formattedPrice", priceInfos.getFormattedPrice());
								productInfos.put("price", priceInfos.getPriceAmountMicros() / 1000000.0);
								productInfos.put("currency", priceInfos.getPriceCurrencyCode());
							} else {
								Log.e(LCAT, "requestProductsList - got both one time offer AND subscriptions - using only subscriptions price");
							}
						}
						krollProductList.add(productInfos);
					}
					response.put("products", krollProductList.toArray(new KrollDict[0]));
				} else {
					Log.e(LCAT, "requestProductsList.requestProductsList - error: " + localResult.description);
					response.put("success", false);
					response.put("error", localResult.description);
				}
				callback.callAsync(krollObject, response);
			}
		};

		billingClient().queryProductDetailsAsync(params, listener);
		return true;
	}

	/**
	 * Parses an ISO 8601 period such as "P1Y2M" into counts per unit, giving {year:1, month:2,
	 * unit:"year", unitId:3}. unit and unitId come from the first unit found, in year, month,
	 * week, day order. Null input or a non-matching string gives an empty dict, and any time part
	 * after T is matched but ignored.
	 */
	private static KrollDict parseDuration(String value)
	{
		KrollDict durationObj = new KrollDict(8);
		if (value == null) {
			return durationObj;
		}
		if (_s_regexDuration == null) {
			_s_regexDuration = Pattern.compile("^(?:P(?:([0-9]+)(Y))?(?:([0-9]+)(M))?(?:([0-9]+)(W))?(?:([0-9]+)(D))?)?(?:T.+)?$");
		}
		Matcher matcher = _s_regexDuration.matcher(value);
		if (matcher.find()) {
			// Groups come in value/unit pairs (1,2), (3,4), (5,6) and (7,8); stepping by two while
			// i stays below groupCount visits each pair once.
			for (int i = 1; i < matcher.groupCount(); i += 2) {
				String gValue = matcher.group(i);
				String gunit = matcher.group(i + 1);
				if (gValue == null || gValue.isEmpty() || gunit == null || gunit.isEmpty()) {
					continue;
				}
				try {
					// A value too large for an int throws here; the error is logged and only that
					// unit is skipped.
					int quantity = Integer.parseInt(gValue);
					String unit = null;
					int unitId = -1;
					if ("Y".equals(gunit)) {
						unit = "year";
						unitId = 3;
					} else if ("M".equals(gunit)) {
						unit = "month";
						unitId = 2;
					} else if ("W".equals(gunit)) {
						unit = "week";
						unitId = 1;
					} else if ("D".equals(gunit)) {
						unit = "day";
						unitId = 0;
					}
					if (unit != null && unitId >= 0) {
						durationObj.put(unit, quantity);
						if(durationObj.get("unit") == null) {
							durationObj.put("unit", unit);
							durationObj.put("unitId", unitId);
						}
					}
				} catch (Throwable ex) {
					Log.e(LCAT, "parseDuration - exception: " + ex.getMessage());
				}
			}
		}
		return durationObj;
	}

	/**
	 * Builds the price dict for one phase, where price is micros over 1,000,000, so 4990000
	 * becomes 4.99. subscriptionPeriod holds the raw billing period, its parsed unit when one was
	 * found, the billing cycle count and the recurrence mode as text; numberOfUnits is always 1.
	 */
	private KrollDict parsePricingPhase(ProductDetails.PricingPhase phase)
	{
		KrollDict priceInfosObj = new KrollDict(8);
		priceInfosObj.put("formattedPrice", phase.getFormattedPrice());
		priceInfosObj.put("price", phase.getPriceAmountMicros() / 1000000.0);
		priceInfosObj.put("currency", phase.getPriceCurrencyCode());

		KrollDict cycleInfosObj = new KrollDict(8);
		cycleInfosObj.put("numberOfUnits", 1);
		cycleInfosObj.put("billingCycle", phase.getBillingCycleCount());
		cycleInfosObj.put("billingPeriod", phase.getBillingPeriod());
		KrollDict durationObj = parseDuration(phase.getBillingPeriod());
		if (durationObj != null && durationObj.get("unit") != null) {
			cycleInfosObj.put("unitId", durationObj.getString("unitId"));
			cycleInfosObj.put("unit", durationObj.getString("unit"));
		}
		switch(phase.getRecurrenceMode()) {
		case ProductDetails.RecurrenceMode.INFINITE_RECURRING:
			cycleInfosObj.put("recurrence", "infinite");
			break;
		case ProductDetails.RecurrenceMode.FINITE_RECURRING:
			cycleInfosObj.put("recurrence", "finite");
			break;
		case ProductDetails.RecurrenceMode.NON_RECURRING:
			cycleInfosObj.put("recurrence", "single");
			break;
		default:
			cycleInfosObj.put("recurrence", "unknown");
		}
		priceInfosObj.put("subscriptionPeriod", cycleInfosObj);

		return priceInfosObj;
	}

	public boolean purchase(KrollDict opts)
	{
		// Off the UI thread, the call blocks until the main-thread handler has run handlePurchase
		// and returned its result.
		if (!TiApplication.isUIThread()) {
			return (Boolean) TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(MSG_PURCHASE), opts);
		}
		return handlePurchase(opts);
	}

	/**
	 * Returns false only when there is no current activity or the product was not loaded by
	 * requestProductsList. Once the flow is launched it returns true and reports success or
	 * failure through a transactionState event instead.
	 */
	private boolean handlePurchase(KrollDict opts)
	{
		Activity activity = TiApplication.getAppCurrentActivity();
		if (activity == null) {
			Log.e(LCAT, "purchase - no activity");
			return false;
		}

		String productId = TiConvert.toString(opts.get("product"));
		ProductDetails productDetails = (ProductDetails)_productList.get(productId);
		if (productDetails == null) {
			Log.e(LCAT, "purchase - didn't find a product with the given id, make use you call requestProductsList to initialize this product's details");
			return false;
		}
		// quantity defaults to 1 and adds the same product that many times to the flow parameters;
		// a value of zero or less adds none.
		int quantity = TiConvert.toInt(opts.get("quantity"), 1);
		String account = opts.getString("account");
		if (account != null && account.length() > 0) {
			account = obfuscateAccount(account);
		}
		String selectedOfferToken = opts.getString("subscriptionOfferToken");
		// Without an explicit token, the first offer with a non-null token is used; if no offer
		// has one, the token stays null.
		if (selectedOfferToken == null) {
			// use the first available offer token
			for(ProductDetails.SubscriptionOfferDetails details : productDetails.getSubscriptionOfferDetails()) {
				String offerToken = details.getOfferToken();
				if (offerToken != null) {
					selectedOfferToken = offerToken;
					Log.d(LCAT, "purchase - user offer token: " + selectedOfferToken);
					break;
				}
			}
		}
		Log.d(LCAT, "purchase - product: " + productId);
		List<BillingFlowParams.ProductDetailsParams> productDetailsParams = new ArrayList<BillingFlowParams.ProductDetailsParams>(1);
		for(int i = 0; i < quantity; i++) {
			BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder()
																		.setProductDetails(productDetails);
			builder.setOfferToken(selectedOfferToken);
			productDetailsParams.add(builder.build());
		}
		BillingFlowParams flowParams = BillingFlowParams.newBuilder()
										.setProductDetailsParamsList(productDetailsParams)
										.setIsOfferPersonalized(false)
										.setObfuscatedAccountId(account)
										.build();

		BillingResult result = billingClient().launchBillingFlow(activity, flowParams);
		Result localResult = new Result(result);
		// Success only means the flow was shown. The real outcome arrives later through the update
		// listener and handlePurchasesUpdate.
		if (localResult.isSuccess()) {
			fireTransactionState(localResult, productId, SKPaymentTransactionStatePurchasing, null);
		} else {
			fireTransactionState(localResult, productId, SKPaymentTransactionStateFailed, null);
		}

		return true;
	}

	private static String obfuscateAccount(String account)
	{
		StringBuilder offset = new StringBuilder("------------------------------------0" + account);
		// Both strings are reversed so that index 0 lines up their ends, which lets the account
		// and marker overwrite the last positions of the UUID.
		offset.reverse();

		StringBuilder obfuscatedAccount = new StringBuilder(UUID.randomUUID().toString());
		obfuscatedAccount.reverse();
		int max = obfuscatedAccount.length();
		for (int i = 0; i < max; ++i) {
			char offsetChar = offset.charAt(i);
			// Padding dashes mean the random character is kept; any other character is copied from
			// the account or the marker.
			if (offsetChar != '-') {
				obfuscatedAccount.setCharAt(i, offsetChar);
			} else if (obfuscatedAccount.charAt(i) == '0') {
				// '0' marks the start of the account, so it must not appear in the random part
				String validLetters = "123456789abcdef";
				int numValidLetter = validLetters.length();
				if (numValidLetter > 0) {
					Random random = new Random();
					int newIndex = random.nextInt(numValidLetter);
					char newLetter = validLetters.charAt(newIndex);
					obfuscatedAccount.setCharAt(i, newLetter);
				}
			}
		}
		// Reversing again restores normal order, leaving the marker and account at the end.
		return obfuscatedAccount.reverse().toString();
	}

	/**
	 * Returns everything after the first '0', or null when there is no '0' or nothing follows it.
	 * Example: "3fa9-0ab" gives "ab".
	 */
	private static String deobfuscateAccount(String value)
	{
		int pos = value.indexOf("0");
		if (pos < 0 || pos == value.length() - 1) {
			return null;
		}
		return value.substring(pos + 1);
	}

	public static String iosStateToString(int state)
	{
		switch(state) {
		case SKPaymentTransactionStatePurchased:
			return "purchased";
		case SKPaymentTransactionStateFailed:
			return "failed";
		case SKPaymentTransactionStatePurchasing:
			return "purchasing";
		case SKPaymentTransactionStateRestored:
			return "restored";
		case SKPaymentTransactionStateDeferred:
			return "deferred";
		default:
			return "unknown";
		}
	}

	/**
	 * Adds the state name and id, the billing response and the product id to extra, then fires
	 * "transactionState". error is set whenever the user did not cancel, including on success,
	 * where it holds "ok" or "ok - message".
	 */
	private void fireTransactionState(Result result, String productId, int state, KrollDict extra)
	{
		if (extra == null) {
			extra = new KrollDict(8);
		}
		extra.put("state", iosStateToString(state));
		extra.put("stateId", state);
		extra.put("billingResponse", result.codeStr);
		extra.put("billingResponseId", result.code);
		if (productId != null) {
			extra.put("productIdentifier", productId);
		}
		extra.put("cancelled", result.isCancelled());
		if (!result.isCancelled()) {
			extra.put("error", result.description);
		}
		fireEvent("transactionState", extra);
	}

	/**
	 * Reports the raw response code and the store country code, with an empty country when no
	 * config came back; the callback runs whatever the result.
	 */
	public void countryCode(final KrollFunction callback)
	{
		GetBillingConfigParams params = GetBillingConfigParams.newBuilder().build();
		BillingConfigResponseListener listener = new BillingConfigResponseListener(){
			@Override
			public void onBillingConfigResponse(BillingResult result, BillingConfig billingConfig)
			{
				KrollDict response = new KrollDict(2);
				response.put("result", result.getResponseCode());
				response.put("country", (billingConfig != null) ? billingConfig.getCountryCode() : "");
				Log.d(LCAT, "countryCode - returned: " + response.getInt("result") + " - " + response.getString("country"));
				callback.callAsync(getKrollObject(), response);
			}
		};
		billingClient().getBillingConfigAsync(params, listener);
	}

}
