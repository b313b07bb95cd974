package cn.miberio.pospal;

import android.content.Context;
import android.content.SharedPreferences;

import cn.miberio.pospal.openapi.sdk.PosaplOpenApiRequestData;
import cn.miberio.pospal.openapi.sdk.PospalApiSerivce;
import cn.miberio.pospal.openapi.sdk.UserCertificate;

import com.bratanex.util.StringUtil;
import com.bratanex.util.LogUtil;
import com.bratanex.dialer.ent.EntMember;
import com.bratanex.dialer.ent.EntMemberListener;
import com.bratanex.dialer.ent.EntryListener;
import com.bratanex.dialer.ent.NodeData;
import com.bratanex.dialer.tele.PhoneNumberLocator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static holder for the open API configuration shared by all calls. Every query reads the URL
 * prefix, app ID and key set here, so they must be configured before any request.
 */
public class PospalApi {
	static class RequestCustomerData extends PosaplOpenApiRequestData {
		String customerTel;

		void setCustomerTel(String phoneNum) {
			customerTel = phoneNum;
		}
	}
	static class RequestCustomerUid extends PosaplOpenApiRequestData {
		String customerUid;

		void setCustomerUid(String uid) {
			customerUid = uid;
		}
	}

	private static final String TAG = "BrataNex.PosPal";
	private static String urlPreFix = null;

	private static String appId = null;

	private static String appKey = null;

	private static boolean initd = false;

	public static void asyncQueryAllRechargeLogs(final Context ctx, final String uid,
			final EntryListener res) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<NodeData> employies = queryAllRechargeLogs(ctx, uid);
					if (employies != null) {
						res.onSuccess(employies);
						return;
					}
				} catch (Exception e) {
					LogUtil.logException(TAG, e);
				}
				res.onFailure(null);

			}
		}).start();
	}

	public static void asyncQueryCustomer(final Context ctx, String phoneNum,
			final EntMemberListener res) {
		// The flag is set before the preferences are read, so a missing configuration is not
		// re-read here until init is called again.
		if (!initd)
			init(ctx);
		// Without all three values the listener is never called back.
		if (appId == null || appKey == null || urlPreFix == null)
			return;
		// Numbers ending in "*", starting with "-", shorter than 7 characters or not numeric are
		// rejected before any network call.
		final String pho = PhoneNumberLocator.toNationalNumber(phoneNum);
		if (pho == null || pho.endsWith("*") || pho.startsWith("-")
				|| pho.length() < 7 || !StringUtil.isNumeric(pho)) {
			res.onFailure(null);
			return;
		}
		if (pho.length() < 2) {
			res.onFailure(null);
			return;
		}

		// Both listener callbacks run on this worker thread, not the caller's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<EntMember> employies = queryCustomer(ctx, pho);
					// An empty customer list is reported as a failure. The recharge-log query
					// instead passes an empty list to onSuccess.
					if (employies != null && employies.size() > 0) {
						res.onSuccess(employies);
						return;
					}
				} catch (Exception e) {
					LogUtil.logException(TAG, e);
				}
				res.onFailure(null);

			}
		}).start();
	}

	public static String getAppId() {
		return appId;
	}

	public static String getAppKey() {
		return appKey;
	}

	public static String getAppUrl() {
		return urlPreFix;
	}

	/**
	 * Returns 1 only when the URL, app ID and key are all stored, otherwise 0.
	 */
	public static int init(Context context) {
		initd = true;

		SharedPreferences sp = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_MULTI_PROCESS);
		urlPreFix = sp.getString("pospalUrl", null);
		appId = sp.getString("pospalAppId", null);
		appKey = sp.getString("pospalAppKey", null);

		if (appId == null || appKey == null || urlPreFix == null)
			return 0;
		return 1;
	}

	/**
	 * The text must contain all three markers, or nothing changes and -1 is returned. A value
	 * whose line is not found keeps its previous value. Example: the line "appID: A1 " yields
	 * "A1".
	 */
	public static int parseAppKeyParams(Context context, String keyGenText) {
		if (keyGenText == null || keyGenText.indexOf("appID:") < 0
				|| keyGenText.indexOf("appKey:") < 0
				|| keyGenText.indexOf("https://") < 0)
			return -1;

		String[] parts = keyGenText.split("\n");
		for (String part : parts) {
			int index = part.indexOf("appID:");
			if (index >= 0) {
				appId = part.substring(index + 6).trim();
				continue;
			}
			index = part.indexOf("appKey:");
			if (index >= 0) {
				appKey = part.substring(index + 7).trim();
				continue;
			}
			index = part.indexOf("https://");
			if (index >= 0) {
				urlPreFix = part.substring(index).trim();
				continue;
			}
		}
		return saveAppKeyParams(context);
	}

	public static List<NodeData> queryAllRechargeLogs(Context context,
			String customerUid) throws IOException {
		// Any network error propagates as IOException. A non-success status or a payload of 16
		// characters or fewer yields null.
		String url = urlPreFix
				+ "/pospal-api2/openapi/v1/customerOpenApi/queryCustomerRechargeLog";
		RequestCustomerUid requestData = new RequestCustomerUid();
		requestData.setCustomerUid(customerUid);
		String strPayload = PospalApiSerivce
				.sendRequestData(url, requestData,
						new UserCertificate(appId, appKey)).getResponseContent();
		LogUtil.logDebug(TAG, strPayload);
		List<NodeData> logs = null;
		if (strPayload != null)
			try {
				JSONObject jsonPayload = new JSONObject(strPayload);
				if (strPayload.length() <= 16
						|| !"success".equals(jsonPayload.getString("status")))
					return logs;

				// the result is only handed out once every entry has been parsed
				List<NodeData> parsed = new ArrayList<NodeData>();
				JSONArray array = jsonPayload.getJSONArray("data");
				for (int i = 0; i < array.length(); i++) {
					jsonPayload = array.getJSONObject(i);
					// NodeData fields carry recharge values: the two amounts go in offsetX and
					// offsetY, the time in iconUrl, the pay method in tag, and the balance after
					// recharge in weight.
					NodeData cl = new NodeData();
					cl.nodeId = jsonPayload.getString("rechargeStoreAppId");
					cl.title = jsonPayload.getString("rechargeStoreAccount");
					cl.detail = jsonPayload.getString("customerUid");
					cl.offsetX = (float)jsonPayload.getDouble("rechargeMoney");
					cl.offsetY = (float)jsonPayload.getDouble("giftMoney");
					cl.iconUrl = jsonPayload.getString("datetime");
					cl.tag = jsonPayload.getString("payMethod");
					cl.weight = (float)jsonPayload.getDouble("customerMoneyAfterRecharge");

					parsed.add(cl);
				}
				logs = parsed;
			} catch (JSONException e) {
				LogUtil.logException(TAG, e);
			}
		return logs;
	}

	public static List<EntMember> queryCustomer(Context context, String customerTel)
			throws IOException {
		String url = urlPreFix
				+ "/pospal-api2/openapi/v1/customerOpenApi/queryBytel";
		RequestCustomerData requestData = new RequestCustomerData();
		requestData.setCustomerTel(customerTel);
		String strPayload = PospalApiSerivce
				.sendRequestData(url, requestData,
						new UserCertificate(appId, appKey)).getResponseContent();
		LogUtil.logDebug(TAG, strPayload);
		if (strPayload != null)
			try {
				JSONObject jsonPayload = new JSONObject(strPayload);
				// A payload of 32 characters or fewer, a non-success status or a missing required
				// field yields null.
				if (strPayload.length() <= 32
						|| !"success".equals(jsonPayload.getString("status")))
					return null;

				List<EntMember> customers = new ArrayList<EntMember>();
				JSONArray array = jsonPayload.getJSONArray("data");
				for (int i = 0; i < array.length(); i++) {
					jsonPayload = array.getJSONObject(i);
					String remId = jsonPayload.getString("createStoreAppIdOrAccount");
					EntMember ec = new EntMember(jsonPayload.getString("number"),
							jsonPayload.getString("phone"), jsonPayload.getString("name"),
							jsonPayload.getString("categoryName"), remId,
							jsonPayload.optString("address"), jsonPayload.optString("qq"),
							jsonPayload.optString("email"), jsonPayload.getString("createdDate"),
							jsonPayload.optString("birthday"), (int)Math.round(100 * jsonPayload.getDouble("balance")),
							(int)jsonPayload.getDouble("point"), (int)jsonPayload.getDouble("discount"),
							jsonPayload.getInt("enable"), jsonPayload.getInt("onAccount"),
							jsonPayload.getString("createStoreAppIdOrAccount"),
							jsonPayload.getString("createdDate"), jsonPayload.optString("expiryDate"),
							jsonPayload.optString("remarks"));
					// The stored copy is removed first, so repeated lookups do not pile up and
					// disabled customers vanish locally.
					ec.delete(context, ec);
					if (jsonPayload.getInt("enable") == 1) {
						long id = ec.save(context);
						if (id > 0) {
							LogUtil.logInfo(TAG,
									"Customer " + ec.name + "/" + ec.phone + "/" + ec.cardNo + " saved.");
						} else {
							LogUtil.logError(TAG, "Failed saving Customer " + ec.name
									+ "/" + ec.phone + "/" + ec.cardNo);
						}

						// The customer is returned even when saving fails.
						customers.add(ec);
					}
				}
				return customers;
			} catch (JSONException e) {
				LogUtil.logException(TAG, e);
			}
		return null;
	}

	public static int saveAppKeyParams(Context context) {
		if (urlPreFix != null && urlPreFix.endsWith("/")) {
			urlPreFix = urlPreFix.substring(0, urlPreFix.length() - 1);
		}
		SharedPreferences.Editor regEditor = context.getSharedPreferences(
				context.getPackageName(), Context.MODE_MULTI_PROCESS).edit();
		regEditor.putString("pospalUrl", urlPreFix);
		regEditor.putString("pospalAppId", appId);
		regEditor.putString("pospalAppKey", appKey);
		// All three values are written even when some are null. On Android a null string removes
		// its key.
		regEditor.commit();
		LogUtil.logInfo(TAG, "Pospal Api params saved. " + appId + ", "
				+ urlPreFix);

		if (appId == null || appKey == null || urlPreFix == null)
			return 0;
		return 1;
	}

	public static void setAppId(String appId) {
		PospalApi.appId = appId;
	}

	public static void setAppKey(String appKey) {
		PospalApi.appKey = appKey;
	}

	public static void setAppUrl(String appUrl) {
		PospalApi.urlPreFix = appUrl;
		if (PospalApi.urlPreFix != null && PospalApi.urlPreFix.endsWith("/")) {
			PospalApi.urlPreFix = PospalApi.urlPreFix.substring(0, PospalApi.urlPreFix.length() - 1);
		}
	}
}
