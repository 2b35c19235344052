/*
 * Static helpers turn server JSON replies and a packed app-status string into value objects for
 * the EMM plugin. Each parser catches parse errors, logs them, and returns either a default-filled
 * object or null, so callers must handle both. changeToV3Result rewrites a ret/data/msg reply into
 * the status/info shape that parseAccessToken and parseValueFromV3Result then read.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.RC4Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.WidgetStartUpVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppCanCertVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppStatusVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMAppVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.LoginPropertyOptionVO;

public class EMMDataMgr {
	
	/**
	 * Invalid JSON is logged and leaves the new object at its defaults. Missing keys give false
	 * for isCaAuth and empty strings for the others.
	 */
	public static AppCanCertVO parseCertInfoJson(String jsonStr){
		AppCanCertVO mCertInfo = new AppCanCertVO();
		try {
			JSONObject json = new JSONObject(jsonStr);
			mCertInfo.isCaAuth = json.optBoolean("isCertificate", false);
			mCertInfo.certPwd = json.optString("certPwd");
			mCertInfo.caUrl = json.optString("caurl");
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.oe("parseCertInfoJson", e);
		}
		return mCertInfo;
	}

	/**
	 * Returns null when jsonStr is not valid JSON, so callers must null-check. Missing keys read
	 * as empty strings.
	 */
	public static EMMStartReportResVO parseStartReportJsonResult(String jsonStr){
		EMMStartReportResVO emmStatus = null;
		try {
			JSONObject json = new JSONObject(jsonStr);
	        String status = json.optString("status");
	        String info = json.optString("info");
			String reportMethod = json.optString("reportMethod");
			String pushMes = json.optString("pushMes");
			String mySpaceStatus = json.optString("mySpaceStatus");
			String mySpaceMoreApp = json.optString("mySpaceMoreApp");
			String widgetStatus = json.optString("widgetStatus");
			String widgetAdStatus = json.optString("widgetAdStatus");
			String appParam = json.optString("appParam");
			String eraseData = json.optString("eraseData");
			String newAppUrl = json.optString("newAppUrl");
            String pkgType = json.optString("pkgType");
			String authType = json.optString("authType");
			String widgetPlugins = json.optString("widgetPlugins");
			String widgetWnds = json.optString("widgetWnds");
			String forceUpdate = json.optString("forceUpdate");
			String needConfirm = json.optString("needConfirm");
			// Without needConfirm, the value comes from forceUpdate: "false" in any case gives
			// "true", while "true", an empty value or any other value gives "false".
			if (TextUtils.isEmpty(needConfirm)){
				needConfirm = String.valueOf("false".equalsIgnoreCase(forceUpdate));
			}
			String auditType = json.optString("auditType");

			String updateHints = json.optString("updateHints");
			String closeHints = json.optString("closeHints");

			String strategyId = "";
			if (json.has("strategyId")) {
				strategyId = json.optString("strategyId");
			}
			String newVersion = "";
			if (json.has("version")){
				newVersion = json.optString("version");
			}
			// Screenshots stay enabled unless the key is present. A present value that is not a
			// boolean reads as false.
			boolean enableScreenShot = true;
			if (json.has("enableScreenshot")){
				enableScreenShot = json.optBoolean("enableScreenshot");
			}
			// The arguments are positional strings, so their order must match the constructor.
			// needConfirm is passed before forceUpdate.
			emmStatus = new EMMStartReportResVO(status, info, pushMes,
					widgetStatus, reportMethod,
					mySpaceStatus, mySpaceMoreApp, widgetAdStatus, appParam, eraseData, newAppUrl,
					pkgType, authType, widgetPlugins, widgetWnds, needConfirm, forceUpdate, auditType
					,updateHints,closeHints,strategyId,newVersion,enableScreenShot);
		} catch (JSONException e) {
			LogUtils.oe("parseStartReportJsonResult", e);
			LogUtils.logDebugO(true, "error jsonStr: "+ jsonStr);
			e.printStackTrace();
		}
		return emmStatus;
	}
	
	/**
	 * ret 0 yields {"status":"ok","info":<data parsed as an object>}. Any other ret, or a missing
	 * one (default -1), yields "fail" with msg as info, and a missing msg leaves info out. Parse
	 * errors are swallowed, so invalid jsonStr returns "{}", and invalid data returns
	 * {"status":"ok"}.
	 */
	public static String changeToV3Result(String jsonStr){
		JSONObject jsonV3 = new JSONObject();
		int reportRet;
		try {
			JSONObject json = new JSONObject(jsonStr);
			reportRet = json.optInt("ret", -1);
			if(reportRet == 0){
				jsonV3.put("status", "ok");
				jsonV3.put("info", new JSONObject(json.optString("data", "")));
			}else{
				jsonV3.put("status", "fail");
				jsonV3.put("info", json.opt("msg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonV3.toString();
	}
	
	/**
	 * Empty input returns the object untouched. The finally block records code and text even after
	 * a parse error, so a non-JSON jsonStr gives errorCode -1 and an empty result. A missing ret
	 * counts as 0.
	 */
	public static WidgetStartUpVO changeToWidgetStartUpInfo(String jsonStr) {
		WidgetStartUpVO widgetStartUpInfo = new WidgetStartUpVO();
		int reportRet = -1;
		String result = "";
		if(!TextUtils.isEmpty(jsonStr)){
			try {
				JSONObject json = new JSONObject(jsonStr);
				reportRet = json.optInt("ret", 0);
				if(EMMUtils.isWidgetStartReportSuccess(reportRet)){
					result = json.optString("data", "");
					// optString renders a JSON null as the text "null", which is why that literal
					// is compared.
					if ("null".equals(result)) {  //data为null时，消息通过msg返回
						result = json.optString("msg", "");
					}
				}else {
					result = json.optString("msg", "");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} finally{
				widgetStartUpInfo.setErrorCode(reportRet);
				widgetStartUpInfo.setResult(result);
			}
		}
		return widgetStartUpInfo;
	}
	
	/**
	 * Expects the v3 shape from changeToV3Result. Strict getters mean that invalid JSON, a missing
	 * info or a missing accessToken all log and return null.
	 */
	public static String parseAccessToken(String result){
		String accessToken = null;
		try {
			accessToken = (new JSONObject(result)).getJSONObject("info").getString("accessToken");
		} catch (Exception e) {
			LogUtils.logDebug(true, "parseAccessToken Exception: " + e.getMessage());
		}
		return accessToken;
	}

	/**
	 * Does the same lookup as parseAccessToken for any key. Failures return null and are logged
	 * under the parseAccessToken label.
	 */
	public static String parseValueFromV3Result(String result, String key){
		String value = null;
		try {
			JSONObject info = (new JSONObject(result)).getJSONObject("info");
            value = info.getString(key);
		} catch (Exception e) {
			LogUtils.logDebug(true, "parseAccessToken Exception: " + e.getMessage());
		}
		return value;
	}
	
	/**
	 * Stores the object's serialized text as a string, e.g. {"a":1} becomes
	 * {"jsonObj":"{\"a\":1}"}. A null json throws here, outside the try.
	 */
	public static JSONObject putDataToJsonObj(JSONObject json){
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("jsonObj", json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}
	
	public static String parsePath(Context mContext, EMMWWidgetData mCurWData, String srcPath) {
		String path = null;
		if (srcPath.startsWith("wgt://")) {
			path = BUtility.makeRealPath(srcPath,
					mCurWData.m_widgetPath, mCurWData.m_wgtType);
		} else if (srcPath.startsWith("/")) {
			path = srcPath;
		}
		return path;
	}
	
	public static EMMAppVO parseEMMAppInfo(String result){
		EMMAppVO appInfo = new EMMAppVO();
		try {
			appInfo.tenantAccount = new JSONObject(result).optString("tenantAccount");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return appInfo;
	}
	
	public static LoginPropertyOptionVO parseLoginPropertyInfo(String result){
		LoginPropertyOptionVO loginPropertyInfo = new LoginPropertyOptionVO();
		try {
			loginPropertyInfo.isGetOfflineData = new JSONObject(result).optBoolean("isGetOfflineData", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return loginPropertyInfo;
	}

	/**
	 * Reads the "appstatus" string resource as hex, decrypts it with RC4 keyed by appId, and
	 * splits the result on commas into positional flags. A first field of "0" returns null. Fields
	 * 1–5 and 12 only clear flags on "0", and fields 6–11 and 13–16 only set them on "1";
	 * otherwise each VO field keeps its default. With fewer than 17 fields the index access
	 * throws, is caught, and the flags set so far are returned.
	 */
	public static AppStatusVO getAppStatus(Context context, String appId) {
    	AppStatusVO appStatusVO = new AppStatusVO();
		try {
			String appstatus = EUExUtil.getString("appstatus");
			LogUtils.logDebug(true, "appstatusStr: "+appstatus);
			byte[] appstatusToByte = HexConverter.hexStringToBinary(appstatus);
			String appstatusDecrypt = new String(RC4Encryption.os_decrypt(
					appstatusToByte, appstatusToByte.length, appId));
			LogUtils.logDebugO(true,"appstatusDecrypt: " + appstatusDecrypt);
			String[] appstatusArray = appstatusDecrypt.split(",");
			if (appstatusArray != null && appstatusArray.length != 0) {
				if ("0".equals(appstatusArray[0])) {
					appStatusVO.startReport = false;
					appStatusVO = null;
	                return appStatusVO;
	            }
				if ("0".equals(appstatusArray[1])) {
					appStatusVO.widgetStatus = false;
				}
				if ("0".equals(appstatusArray[2])) {
					appStatusVO.appUpdate = false;
				}
				if ("0".equals(appstatusArray[3])) {
					appStatusVO.widgetParam = false;
				}
				
				if ("0".equals(appstatusArray[4])) {
					appStatusVO.widgetPush = false;
				}
				if ("0".equals(appstatusArray[5])) {
					appStatusVO.widgetAnalytics = false;
				}
				if ("1".equals(appstatusArray[6])) {
					appStatusVO.isAuthMam = true;
				}
				if ("1".equals(appstatusArray[7])) {
					appStatusVO.checkRoot = true;
				}
				if ("1".equals(appstatusArray[8])) {
					appStatusVO.isCertificate = true;
				}
				if ("1".equals(appstatusArray[9])){
					appStatusVO.isPatchUpdate = true;
				}
			    if ("1".equals(appstatusArray[10])){
					appStatusVO.mdmStatus = true;
				}
				if("1".equals(appstatusArray[11])){
					appStatusVO.mcmStatus = true;
				}
				if("0".equals(appstatusArray[12])){
					LogUtils.logDebug(true, "isForceConnected: false");
					appStatusVO.isForceConnected = false;
				}
				if("1".equals(appstatusArray[13])){
					appStatusVO.isCheckAppSign = true;
				}
				if("1".equals(appstatusArray[14])){
					appStatusVO.isCheckService = true;
				}
				if("1".equals(appstatusArray[15])){
					appStatusVO.isOfflineLogin = true;
				}
				if("1".equals(appstatusArray[16])){
					appStatusVO.isSaveDataToBox = true;
				}
			} else {
				appStatusVO = null;
				return appStatusVO;
			}
		} catch (Exception e) {
			// Decoding and decryption failures land here too, returning the default-filled object
			// rather than null.
			LogUtils.oe("checkAppStatus", e);
		}
		return appStatusVO;
	}
}
