/*
 * Checks that the host app is licensed to use the SDK under a given app key. sign() picks a
 * sign-list URL and starts a SignTask. Its background step loads a JSON sign list from
 * preferences, a bundled asset or an HTTP GET. It then finds the entry for this package,
 * RSA-decrypts it with an embedded public key, and checks the entry's time window and app key
 * hash. The result is either Boolean.TRUE or an Exception, and onPostExecute on the main thread
 * turns it into a callback.
 */
package com.plugin;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import cn.norvavio.moffice.open.sdk.interf.Callback;
import cn.norvavio.moffice.open.sdk.interf.IPublicSignature;
import cn.norvavio.moffice.open.sdk.interf.IResponse;
import cn.norvavio.moffice.open.sdk.interf.Request;
import cn.norvavio.moffice.open.sdk.interf.RequestType;
import cn.norvavio.moffice.plugin.app.OkHttpHelper;
import cn.norvavio.moffice.plugin.app.PluginApp;
import cn.norvavio.moffice.plugin.app.R;
import cn.norvavio.moffice.plugin.app.util.MD5Util;
import cn.norvavio.moffice.plugin.app.util.PreferenceUtil;
import cn.norvavio.moffice.plugin.flavor.CustomAppConfig;
import cn.norvavio.moffice.util.NetUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PluginSignature implements IPublicSignature
{
	/**
	 * Holds only the latest task: each sign() call replaces this reference, so destroy() cancels
	 * only the most recent one.
	 */
	private SignTask task;

	@Override
	public final void destroy()
	{
		if (task != null)
		{
			// cancel(true) interrupts the background work, and a cancelled AsyncTask skips
			// onPostExecute. Clearing callback also blocks any late report.
			task.cancel(true);
			task.callback = null;
			task = null;
		}
	}

	@Override
	public final void sign(Context context, String app_key,
			Callback<Void> callback)
	{
		// Non-release builds skip the check and succeed at once, with no network access.
		if (!CustomAppConfig.isBuildReleaseSDK())
		{
			if (callback != null)
			{
				callback.onSuccess(null);
			}
			return;
		}
		if (TextUtils.isEmpty(app_key))
		{
			if (callback != null)
			{
				callback.onFailed(null, new SignatureException(
						"app_key is null, please check!"));
			}
			return;
		}

		String urlPath = "";
		if (context != null)
		{
			if (CustomAppConfig.isDebugLogWork())
			{
				urlPath = context.getString(R.string.kslite_sign_url_test);
			} else
			{
				urlPath = context.getString(R.string.kslite_sign_url);
				if (CustomAppConfig.isHuawei())
				{
					urlPath = context.getString(R.string.kslite_sign_url_v2);
				}
				// Replaces the literal "flavor" in the URL resource with the build flavor minus
				// any "_inter" suffix; flavor "xy_inter" gives "xy".
				String flavor = CustomAppConfig.getFlavor();
				urlPath = urlPath.replace("flavor",
						flavor.replace("_inter", ""));
			}
		}
		if (CustomAppConfig.isDebugLogWork())
		{
			Log.d("WPS_LITE_TAG", "sign test url = " + urlPath);
		}
		task = new SignTask(context, app_key, urlPath, callback);
		task.execute();
	}

	public static class PackageKeyEntry
	{
		public String appKey;
		public String packageName;
	}

	/**
	 * Runs the check off the main thread. Its result is either Boolean.TRUE or an Exception; it
	 * never throws.
	 */
	static final class SignTask extends AsyncTask<Void, Void, Object>
	{

		private Context context;
		Callback callback;
		private String appKey;
		private String url;

		SignTask(Context context, String appKey, String url, Callback callback)
		{
			// Keeps the application context rather than the caller's context, which may be
			// shorter-lived.
			this.context = context.getApplicationContext();
			this.callback = callback;
			this.appKey = appKey;
			this.url = url;
		}

		@Override
		protected final Object doInBackground(Void... params)
		{
			return resolveSignResult();
		}

		@Override
		protected final void onPostExecute(Object o)
		{
			super.onPostExecute(o);

			if (o != null && callback != null)
			{
				// Under the build flag checked here, a network failure counts as success.
				// Otherwise the task fails and the cached sign list is cleared, so the next call
				// fetches again.
				if (o instanceof NetworkErrorException)
				{
					if (CustomAppConfig.isHuawei())
					{
						callback.onSuccess(null);
						return;
					}
					callback.onFailed(null, (NetworkErrorException) o);
					PreferenceUtil.putString(this.context,
							"wps_config_preference_demo",
							"wps_lite_sdk_sign_key_name", null);
				} else
				{
					// Any other exception fails the check. The cache is cleared unless that same
					// build flag is set.
					if (o instanceof Exception)
					{
						callback.onFailed(null, new SignatureException(
								(Exception) o));
						if (!CustomAppConfig.isHuawei())
							PreferenceUtil.putString(this.context,
									"wps_config_preference_demo",
									"wps_lite_sdk_sign_key_name", null);
					} else
					{
						callback.onSuccess(null);
					}
				}
			}
		}

		private Object resolveSignResult()
		{
			try
			{
				String signList = PreferenceUtil.getString(context,
						"wps_config_preference_demo",
						"wps_lite_sdk_sign_key_name", null);
				// cached sign data is reused for four hours
				boolean useCache = false;
				if (!TextUtils.isEmpty(signList))
				{
					long pastTime = PreferenceUtil
							.getLong(context, "wps_config_preference_demo",
									"wps_lite_sdk_sign_data", 0);
					// 14400000 ms = 4 × 3600 × 1000. A zero timestamp never counts as cached.
					// abs() also expires the cache when the stored time is more than four hours
					// ahead of now.
					useCache = pastTime != 0L
							&& Math.abs(pastTime - System.currentTimeMillis()) < 14400000L;
				}
				if (!useCache)
				{
					boolean isSaveData = true;
					// Local mode reads the list from an asset and never touches the network. A
					// null result is not saved and then fails in parseSignList.
					if (CustomAppConfig.isSignLocal())
					{
						signList = readLocalSignData(context);
					} else if (!NetUtil.isUsingNetwork(context)||
							!NetUtil.isValidNetAccess(context))
					{
						// offline on Huawei: keep using the stale cache without storing it again
						if (CustomAppConfig.isHuawei()
								&& (!TextUtils.isEmpty(signList)))
						{
							// Because nothing is saved, the old timestamp stays, and the next call
							// tries to refresh again.
							isSaveData = false;
						}
						else
						{
							throw new NetworkErrorException("no network");
						}

					}
					else
					{
						Request request = new Request();
						request.setRequestType(RequestType.GET);
						request.setUrl(url);
						OkHttpHelper client = new OkHttpHelper();
						IResponse result = client.connect(request);

						// Under that flag, HTTP 230 is handled as no network, which onPostExecute
						// then turns into success.
						if (result.getHttpCode() == 230 && CustomAppConfig.isHuawei()) {
							throw new NetworkErrorException("no network");
						}

						if (result.isSuccess())
						{
							signList = result.getResult();

							if (TextUtils.isEmpty(signList))
								throw new Exception("sign error : service data error");
						} else
							throw new Exception("sign error : http request error");					}
					// Stores the list with the current time, which starts a new four-hour window.
					if(!TextUtils.isEmpty(signList) && isSaveData)
					{
						PreferenceUtil.putString(context,
								"wps_config_preference_demo",
								"wps_lite_sdk_sign_key_name", signList);
						PreferenceUtil.putLong(context,
								"wps_config_preference_demo",
								"wps_lite_sdk_sign_data", System.currentTimeMillis());
					}

				}

				ArrayList<PackageKeyEntry> infos = parseSignList(signList);

				// Only the first entry whose package matches this app is checked. Every path after
				// the continue returns, so later entries are never tried.
				for (int i = 0; i < infos.size(); i++)
				{
					PackageKeyEntry info = infos.get(i);
					if (info == null
							|| !matchesPackage(info.packageName,
									context.getPackageName()))
					{
						continue;
					}

					String encrypt_app_key = info.appKey;
					String encrypt_spk_value = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAIA/QtSMeDukQXZQ+OngELarlI4LdZL0pphYrrhoDCIrsJgGfYGoCC7WJ7NpNV0vG3GSliVOqfdr7Y8X72hNniECAwEAAQ==";
					// The embedded X.509 key is Base64-decoded and turned into an RSA public key
					// for decrypting the entry.
					byte[] decoded = Base64Util.decode(encrypt_spk_value);
					KeyFactory fac = KeyFactory.getInstance("RSA");
					PublicKey publicKey = fac
							.generatePublic(new X509EncodedKeySpec(decoded));

					// The entry's app_key is ciphertext. Decrypting it yields JSON with
					// package_name, app_key, effect_time and expiry_time.
					String appKey_json = RsaDecrypter.decrypt(encrypt_app_key,
							publicKey);
					if (TextUtils.isEmpty(appKey_json))
					{
						return new Exception("sign error: RSA error");
					}

					JSONObject jsonObject = new JSONObject(appKey_json);
					String package_name = jsonObject.optString("package_name");
					String app_key = jsonObject.optString("app_key");
					String effect_time = jsonObject.optString("effect_time");
					String expiry_time = jsonObject.optString("expiry_time");

					if (TextUtils.isEmpty(effect_time))
					{
						return new Exception(
								"sign error: effect_time is not valid");
					}
					long time = parseEffectTime(effect_time);
					if (time < 0)
					{
						return new Exception(
								"sign error: effect_time is not valid");
					}

					// effect_time must be strictly in the past. expiry_time is optional, but if
					// present it must be strictly in the future.
					if (time >= System.currentTimeMillis())
					{
						return new Exception(
								"sign error: effect_time is not valid, effect_time is :"
										+ effect_time);
					}

					if (!TextUtils.isEmpty(expiry_time))
					{
						time = parseEffectTime(expiry_time);
						if (time <= System.currentTimeMillis())
						{
							return new Exception(
									"sign error: expiry_time is not valid, expiry_time is : "
											+ expiry_time);
						}
					}

					// Checks the package again, this time against the decrypted JSON rather than
					// only the plain list entry.
					if (matchesPackage(package_name, context.getPackageName()))
					{
						// The caller's app key must equal MD5Util.getMD5 of the decrypted key. On
						// a match, that decrypted key becomes the SDK channel.
						if (TextUtils.equals(MD5Util.getMD5(app_key),
								this.appKey))
						{
							PluginApp.setSDKChannel(app_key);
							return Boolean.TRUE;
						} else
						{
							return new Exception(
									"sign error: appkey is not valid, please check!");
						}
					}

					return new Exception(
							"sign error: service check packageName is not valid");
				}

				return new Exception("sign error: appkey is not valid");

			} catch (Exception e1)
			{
				// Every failure, including JSON and crypto errors, is returned rather than thrown
				// so onPostExecute can report it.
				return e1;
			}
		}

		private static long parseEffectTime(String timeStr)
		{
			// Parses in the device's default time zone.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			if (!TextUtils.isEmpty(timeStr))
			{
				ParsePosition pos = new ParsePosition(0);
				// For text that does not match the pattern, parse() returns null and getTime()
				// then throws; the caller's catch returns that exception as the result. The -1
				// result covers only empty input.
				return simpleDateFormat.parse(timeStr, pos).getTime();
			}
			return -1;
		}

		private static String readLocalSignData(Context context)
		{
			String data = null;
			try
			{
				InputStream in = context.getAssets().open("wps_local/lite_local_s");

				InputStreamReader isr = new InputStreamReader(in, "UTF-8");
				BufferedReader br = new BufferedReader(isr);
				StringBuilder builder = new StringBuilder();
				String line;
				while((line = br.readLine()) != null)
				{
					// readLine() drops line breaks, so the lines are joined with no separator.
					builder.append(line);
				}
				in.close();
				isr.close();
				br.close();
				data = builder.toString();
			}catch (Exception e)
			{
				// Any read failure yields null, which the caller treats as missing data.
				data = null;
			}
			return data;
		}

		private static boolean matchesPackage(String packageName, String name)
		{
			if (TextUtils.isEmpty(packageName))
				return false;
			if (TextUtils.equals(packageName, name))
				return true;
			// ".**" matches by prefix: "com.a.**" accepts "com.a" and "com.a.b.c".
			if (packageName.endsWith(".**"))
			{
				int endIdx = packageName.length() - 3;
				return name.startsWith(packageName.substring(0, endIdx));
			}
			// ".*" matches the base name or a direct child: "com.a.*" accepts "com.a" and
			// "com.a.b", but not "com.a.b.c".
			if (packageName.endsWith(".*"))
			{
				int endIdx = packageName.length() - 2;
				packageName = packageName.substring(0, endIdx);
				if (TextUtils.equals(packageName, name))
					return true;
				int nameDotIdx = name.lastIndexOf(".");
				if (nameDotIdx > 0)
					return TextUtils
							.equals(packageName, name.substring(0, nameDotIdx));
			}
			return false;
		}

		private ArrayList<PackageKeyEntry> parseSignList(String data)
				throws Exception
		{
			if (TextUtils.isEmpty(data))
			{
				throw new Exception("sign error, sign data is null");
			}
			JSONObject jsonObject = new JSONObject(data);
			JSONArray jsonArray = jsonObject.optJSONArray("data");
			// getInt throws if status is missing, and any nonzero status rejects the whole list.
			int status = jsonObject.getInt("status");
			if (status != 0)
			{
				throw new Exception("sign error, data status is not ok");
			}
			ArrayList<PackageKeyEntry> infos = new ArrayList<PackageKeyEntry>();
			// A missing "data" array gives an empty list, which ends in the "appkey is not valid"
			// result.
			for (int i = 0; jsonArray != null && i < jsonArray.length(); i++)
			{
				JSONObject object = jsonArray.optJSONObject(i);
				if (object == null)
				{
					continue;
				}
				String pkg = object.optString("package_name");
				String key = object.optString("app_key");
				if (TextUtils.isEmpty(pkg) || TextUtils.isEmpty(key))
				{
					continue;
				}
				// The anonymous subclass sets its fields in an instance initializer, using the
				// effectively final locals pkg and key.
				PackageKeyEntry info = new PackageKeyEntry() {
					{appKey = key;packageName = pkg;}
				};
				infos.add(info);
			}

			return infos;
		}
	}
}
