/*
 * Builds and caches device-derived tokens and stores per-app access tokens in shared preferences.
 * Soft and device tokens are MD5 hashes of the MAC address, telephony device id and CPU serial;
 * the soft token also includes the app key. Only the main widget (type 0) caches its soft token,
 * and it reuses the cached value only when that value was saved as legal.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class EMMTokenUtils {
	
	/**
	 * 获取softToken：主widget在isEMMSaveLegalSoftToken为true时取保存的softToken；
	 * 如果softToken为空，重新生成softToken，主widget下同时保存softToken，
	 * 并将ret是否为1保存到isEMMSaveLegalSoftToken
	 */
	public static String getSoftToken(Context context,EMMWWidgetData wData) {
		String softToken = "";
		if(wData.m_wgtType == 0){
			boolean isEMMSaveLegalSoftToken = SharedPrefUtils.getBoolean(context, "app", "isEMMSaveLegalSoftToken",false);
			if(isEMMSaveLegalSoftToken){
				softToken = SharedPrefUtils.getString(context, "app", "softToken", "");
			}
		}
		
		// A non-main widget always regenerates here. The main widget overwrites its cache even
		// when ret is 0, so the next call regenerates again.
		if(TextUtils.isEmpty(softToken)){
			GetWidgetSoftTokenResult result = getWidgetSoftToken(context,wData.m_appkey);
			softToken = result.softToken;
			if(wData.m_wgtType == 0){
				saveSoftToken(context,softToken, result.ret == 1);
			}
		}
		return softToken;
	}
	
	/**
	 * 保存softToken
	 */
	private static void saveSoftToken(Context context,String softToken,boolean isLegalSoftToken){
		SharedPrefUtils.putString(context, "app", "softToken", softToken);
		SharedPrefUtils.putBoolean(context, "app", "isEMMSaveLegalSoftToken", isLegalSoftToken);
	}
	
	public static class GetWidgetSoftTokenResult{
		public String softToken;
		public int ret;
	}
	
	/**
	 * 获取softToken
	 */
	private static GetWidgetSoftTokenResult getWidgetSoftToken(Context context, String appKey) {
		GetWidgetSoftTokenResult result = new GetWidgetSoftTokenResult();
		String[] val = new String[4];
		// If a lookup throws, the remaining slots stay null and are still hashed. For example, a
		// failing device id read leaves the CPU serial and appKey slots null.
		try {
			val[0] = DeviceInfo.getMacAddress(context);
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			val[1] = telephonyManager.getDeviceId();
			val[2] = DeviceInfo.getCPUSerial();
			val[3] = appKey;
		} catch (Exception e) {
			LogUtils.oe("GetWidgetSoftTokenResult", e);
		}
		LogUtils.logDebugO(true,"MAC add:"+val[0]+"; telephoney deviceId:"+val[1]+"; CPU serial:"+val[2]+"; appkey:"+val[3]);
		int ret;
		// When both the MAC and the device id are empty, a token is still returned, but it is
		// marked ret 0 and an error callback is sent.
		if(TextUtils.isEmpty(val[0]) && TextUtils.isEmpty(val[1])){
			ret = 0;
			EMMAgent.getInstance().getEUExEMMInstance().cbHandler.send2Callback(
					EMMUtils.getErrorCallbackMsg(0, 
							EUExUtil.getString("plugin_uexemm_get_soft_token_error_info"
					)), 30);
		}
		else{
			ret = 1;
		}
		result.ret = ret;
		result.softToken = MD5Encryption.getMD5Code(val);
		return result;
	}
	
	/**
	 * 获取deviceToken，没有保存时根据设备信息生成并保存
	 */
	public static String getDeviceToken(Context context,String name){
		// Only a null stored value triggers generation; an empty string counts as saved. Lookup
		// failures are ignored, and the first token generated is kept for each preference name.
		String deviceToken =  SharedPrefUtils.getString(context, name, "deviceToken", null);

		if (deviceToken == null ) {
			String[] val = new String[3];
			try {
				val[0] = DeviceInfo.getMacAddress(context);
				TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				val[1] = telephonyManager.getDeviceId();
				val[2] = DeviceInfo.getCPUSerial();
			} catch (Exception e) {
			}
			deviceToken = MD5Encryption.getMD5Code(val);
			SharedPrefUtils.putString(context, name, "deviceToken", deviceToken);
		}
		return deviceToken;
	}
	
	public static void saveAccessToken(Context context, String appId, String accessToken){
		// An empty token is only logged, not rejected, so it still overwrites the stored value.
		if(TextUtils.isEmpty(accessToken)){
			LogUtils.logDebug(true, "saveAccessToken accessToken为空");
		}
		SharedPrefUtils.putString(context,
				"accessToken", "accessToken_"+appId, accessToken);
	}
	
	public static String getAccessTokenByAppId(Context context, String appId){
		String accessToken = "";
		try {
			// Any exception leaves the empty string as the result.
			accessToken = SharedPrefUtils.getString(context,
					"accessToken", "accessToken_"+appId);
			LogUtils.logDebugO(true,"getAccessTokenByAppId success");
		} catch (Exception e) {
			LogUtils.oe("getAccessTokenByAppId failed", e);
		}
		return accessToken;
	}
	
	/**
	 * 清除存在本地的token
	 */
	public static void removeAccessTokenByAppId(Context context, String appId){
		try {
			SharedPrefUtils.remove(context,
					"accessToken", "accessToken_"+appId);
			LogUtils.logDebugO(true, "removeAccessTokenByAppId success");
		} catch (Exception e) {
			LogUtils.oe("removeAccessTokenByAppId failed", e);
		}
	}
}
