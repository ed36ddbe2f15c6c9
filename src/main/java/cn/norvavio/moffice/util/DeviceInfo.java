/*
 * Collects app, OS, hardware, network, locale, time zone, screen and ad-size details into public
 * fields. The @Expose and @SerializedName annotations give each field its Gson JSON key. Fields
 * start with defaults, and initAll fills them in this order: app info, ids, screen metrics, then
 * network, time zone and user agent. The static USER_AGENT keeps the WebView default user agent
 * across instances, so a caller that passes bUseCache can skip the lookup. Ad size is set only
 * through setAdSize. The getter methods read Build values directly and do not touch any field.
 */
package cn.norvavio.moffice.util;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import cn.norvavio.moffice.plugin.app.Define;
import cn.norvavio.moffice.plugin.app.PluginApp;
import cn.norvavio.moffice.plugin.app.parser.SHA1Util;
import cn.norvavio.moffice.plugin.app.util.MD5Util;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfo {

	private static final long serialVersionUID = -4660261676023904968L;

	/**
	 * These are the codes getNetworkType returns. 0 means there is no active network or the type
	 * was not classified.
	 */
	public static final int NETTYPE_WIFI = 1;
	public static final int NETTYPE_CMWAP = 2;
	public static final int NETTYPE_CMNET = 3;
	
	/**
	 * The field is volatile, so a user agent cached on one thread is seen by instances built on
	 * other threads.
	 */
	public static volatile String USER_AGENT;
	
	
	//app相关
	@Expose @SerializedName("app_version")
	public String app_version;
	@Expose @SerializedName("package_name")	
	public String package_name;

	//系统相关
	@Expose @SerializedName("platform")	
	public final String platform = "android";
	@Expose @SerializedName("osversion")	
	public final String osversion = Build.VERSION.RELEASE;//os版本
	@Expose @SerializedName("osversion_int")	
	public final int osversion_int = Build.VERSION.SDK_INT;
	
	//终端相关
	@Expose @SerializedName("model")	
	public String model = Build.MODEL;
	@Expose @SerializedName("brand")
	public String brand = Build.BRAND;
	@Expose @SerializedName("manufacturer")	
	public String manufacturer = Build.MANUFACTURER;
	@Expose @SerializedName("device_id")	
	public String device_id;
	@Expose @SerializedName("android_id")	
	public String android_id = "";
	@Expose @SerializedName("android_id_md5")	
	public String android_id_md5 = "";
	@Expose @SerializedName("android_id_sha1")	
	public String android_id_sha1 = "";
	/**
	 * "2g" is a default. initOther replaces it with "wifi" or the mobile generation.
	 */
	@Expose @SerializedName("network_type")
	public String network_type = "2g";
	/**
	 * The defaults are "+0800" and 28800000 ms (8 hours). initOther overwrites both from the
	 * device time zone.
	 */
	@Expose @SerializedName("tzone")
	public String tzone = "+0800";
	@Expose @SerializedName("tzone_offset")
	public int tzone_offset = 28800000;
	@Expose @SerializedName("mnc")	
	public String mnc = "";
	@Expose @SerializedName("mcc")	
	public String mcc = "";	
	@Expose @SerializedName("ip")	
	public String ip = "";
	@Expose @SerializedName("uid")	
	public String uid = "";	
	@Expose @SerializedName("carrier_country_code")	
	public String carrier_country_code = "";
	@Expose @SerializedName("user_agent")
	public String user_agent = "";
	
	//渠道相关
	@Expose @SerializedName("channel")	
	public String channel;
	@Expose @SerializedName("per_channel")	
	public String per_channel;
	
	//语言和国家
	@Expose @SerializedName("lang")	
	public String lang;
	@Expose @SerializedName("language")	
	public String language;
	@Expose @SerializedName("country")	
	public String country;
	
	//屏幕相关
	@Expose @SerializedName("dpi")	
	public int dpi;
	@Expose @SerializedName("dip")
	public float dip;
	@Expose @SerializedName("screen_width")
	public int screen_width;
	@Expose @SerializedName("screen_height")
	public int screen_height;
	@Expose @SerializedName("device_type")
	public String device_type;
	@Expose @SerializedName("device_screen_size")
	public int device_screen_size;
	
	//位置
	@Expose @SerializedName("ll")
	public String ll;
	
	//广告尺寸
	@Expose @SerializedName("ad_height")
	public int ad_height;
	@Expose @SerializedName("ad_width")
	public int ad_width;
	

	public DeviceInfo() {

	}

	/**
	 * 获取本机指纹
	 * @return 指纹
	 */
	public String getFingerprint() {
		return android.os.Build.FINGERPRINT;
	}

	/**
	 * 获取host
	 */
	public String getHost() {
		return android.os.Build.HOST;
	}

	/**
	 * 获取本机系统版本
	 * @return 系统版本
	 */
	public String getSDKVersion() {
		return android.os.Build.VERSION.RELEASE;
	}
	

	/**
	 * 获取机型
	 * @return 机型
	 */
	public String getPhoneType() {
		return android.os.Build.MODEL;
	}
	
	public String getVersionInfo(final Context context){
		// The result is the version string, then ".svn-", then the channel.
		return PluginApp.getInstance().getVersionInfo()+".svn-"+ PluginApp.getInstance().getChannel();
	}
	
	/**
	 * 获取网络类型
	 */
	public int getNetworkType(final Context context){
		// Wi-Fi gives 1. Mobile gives 3 when the extra info is "cmnet" in any case, 2 for any
		// other non-empty extra info, and 0 when the extra info is empty. Any other network type,
		// or no active network, gives 0.
		NetworkInfo ni= ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		int nNetType=0;
		if(ni==null){
			return 0;
		}
		int netType=ni.getType();
		if(netType==ConnectivityManager.TYPE_WIFI){
			nNetType= NETTYPE_WIFI;
		}else if (netType==ConnectivityManager.TYPE_MOBILE){
			String szNetType=ni.getExtraInfo();
			if(!TextUtils.isEmpty(szNetType)){
				if(szNetType.toLowerCase().equals("cmnet")){
					nNetType=NETTYPE_CMNET;
				}else{
					nNetType=NETTYPE_CMWAP;
				}
			}
		}
		return nNetType;
	}
	
	/**
	 * 初始化所有信息
	 */
	public void initAll(final Context context){
		initAll(context, false);
	}
	
	/**
	 * bUseCache only affects how initOther gets the user agent.
	 */
	public void initAll(final Context context, final boolean bUseCache){
		initAppInfo(context);
		initId(context);
		initScreenInfo(context);
		initOther(context, bUseCache);
	}
	
	/**
	 * 初始化app相关信息
	 */
	public void initAppInfo(final Context context){
		 //包名和version
		app_version =PluginApp.getInstance().getVersionInfo();
		package_name = context.getPackageName();
		
		//语言和coutry
		Configuration config=context.getResources().getConfiguration();
		Locale current =config.locale;
		// lang comes from Define.languageCode, while language and country come from the
		// configuration locale, so they can differ.
		lang = Define.languageCode;
		language = current.getLanguage();
		country = current.getCountry();
		
		//channel 
		channel = PluginApp.getInstance().getChannel();

	}
	
	/**
	 * 初始化id相关
	 */
	public void initId(final Context context){
		device_id=DeviceIdUtil.getAndroidId(context);
		
		android_id= Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Both hashes are computed from the android_id value read just above.
		android_id_md5=MD5Util.getMD5(android_id);
		android_id_sha1=SHA1Util.sha1(android_id);
	}
	
	/**
	 * 初始化其它杂七杂八的信息
	 */
	public void initOther(final Context context){
		initOther(context, false);
	}
	
	public void initOther(final Context context, boolean bUseCache){
		Configuration config=context.getResources().getConfiguration();
		TelephonyManager telManager=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		//网络
		network_type =NetUtil.isWifiConnected(context)?"wifi":network_type(telManager.getNetworkType());
		
		//tzone
		tzone_offset=TimeZone.getDefault().getRawOffset();
		// Minutes are rounded down to 00 or 30. For example, +5:45 is 20700000 ms, so nOff is 345,
		// the hour is 5 and 45 rounds to 30, giving "+0530". For -3:30 (-12600000 ms), nOff is
		// -210, which gives 3 and 30, so the result is "-0330".
		int nOff=tzone_offset/(1000*60);
		int nOffHour=Math.abs(nOff/60);
		int nOffMins=Math.abs(nOff%60);
		int nMinsPart=0;
		if(nOffMins<30){
			nMinsPart=0;
		}else {
			nMinsPart=30;
		}
		tzone=String.format("%s%02d%02d", nOff>=0?"+":"-",nOffHour,nMinsPart);
		
		//user_agent
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){
			try{
				// A fresh value is fetched when caching is off or the cache is empty. Only a
				// non-empty result is stored in the shared cache.
				if(!bUseCache || TextUtils.isEmpty(USER_AGENT)){
					user_agent=WebSettings.getDefaultUserAgent(context);
					
					if(!TextUtils.isEmpty(user_agent)){
						USER_AGENT=user_agent;
					}
				}else{
					user_agent = USER_AGENT;
				}
			}catch (Exception e) {
			}

		}
	}

	/**
	 * UMTS, EVDO, HSPA and eHRPD types map to "3g", and LTE maps to "4g". Every other value,
	 * including unknown, maps to "2g".
	 */
	private static String network_type(int network_type){
		String strType="2g";
		switch(network_type){
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			strType="3g";
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			strType = "4g";
			break;
		default:
			strType="2g";
			break;
		}
		
		return strType;
	}
	
	/**
	 * The parameter order is height first, then width.
	 */
	public void setAdSize(final int nHeight, final int nWidth){
		this.ad_height=nHeight;
		this.ad_width=nWidth;
	}
	
	/**
	 * 描述：初始化屏幕相关信息
	 */
	public void initScreenInfo(final Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// These come from the resources' current display metrics: densityDpi for dpi, the scale
		// factor for dip, and the pixel size.
		dpi = dm.densityDpi;
		dip = dm.density;
		screen_width = dm.widthPixels;
		screen_height = dm.heightPixels;
		device_type = DisplayUtil.isPad(context)?"tablet":"phone";
		device_screen_size = DisplayUtil.getScreenSize(context);
	}
	
	private void initPhoneInfo(final Context context){
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		String operator = tm.getNetworkOperator();
		// The first three characters of the operator code become mcc and the rest become mnc. For
		// example, "12345" gives "123" and "45". A code shorter than three characters leaves the
		// defaults.
		if(operator != null && operator.length() >= 3){
			mcc = operator.substring(0, 3);
			mnc = operator.substring(3);
		}
		
		carrier_country_code = tm.getNetworkOperatorName();
	}
	
	
	
}
