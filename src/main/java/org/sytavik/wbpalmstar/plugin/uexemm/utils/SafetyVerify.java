/*
 * Builds the identity and verification values an app sends for startup authorization, and checks
 * that the installed app's signing identity matches an expected value. Verify codes hash the app
 * id, key and a millisecond timestamp. The two startup reports gather the same device and app
 * facts, either as a semicolon-joined string or as a JSON object. These facts include model, OS,
 * IMEI, resolution, carrier, the network label from NetworkUtils, stored usage time and erase flag
 * from SharedPrefUtils, tokens and root state. The signature helpers pass the current app
 * identifier through RC4Encryption.os_decrypt keyed by the package name, either to produce a hex
 * string or to compare against the configured app_sign resource.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.EmmDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.RC4Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.SignatureUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class SafetyVerify {
    //应用安全组件通信校验
    public static String getAppVerifyCode(EMMWWidgetData wData) {
        //这里APP_VERIFY_CODE的获取算法是MD5（APP_ID:AppKey:TimeStamp),TimeStamp精确到毫秒。
        String timeStamp = ""+System.currentTimeMillis();
        // For app id A, key K and timestamp T, the hashed input is "A:K:T". The result is the MD5
        // digest, then a semicolon, then T in clear, so the hash can be recomputed from the id and
        // key.
        String appVerifyCode = wData.m_appId + ":" + wData.m_appkey + ":" + timeStamp;
        return MD5Encryption.getMD5Code(appVerifyCode) + ";" + timeStamp;
    }
    //获取加密后的app签名
    public static String getEncryptAppSign(Context context) {
        // The identifier's default-charset bytes go through os_decrypt keyed by the package name
        // and are returned as hex. checkAppSign runs the same steps in reverse order on the stored
        // value: hex decode first, then os_decrypt.
        String curAppSign = SignatureUtils.getCurrentAppIdentifier(context);
        byte[] curStrBytes = curAppSign.getBytes();
        byte[] encryptedBytes = RC4Encryption.os_decrypt(curStrBytes, curStrBytes.length, context.getPackageName());
        String encryptedStr = HexConverter.binaryToHexString(encryptedBytes);

        return encryptedStr;
    }

    //启动认证包
    private static String getAppIdAppKeyMD5(String appId, String appKey) {
        LogUtils.logDebug(true, "getAppIdAppKeyMD5:" + appId);
        String[] value = { appId + ":" + appKey };
        return MD5Encryption.getMD5Code(value);
    }
    
    /**
     * 启动认证信息，以分号分隔
     */
    public static String getStartAuthorizeMsgEx(Context ctx, EMMWWidgetData data) {
        // The leading 4 and the order of the appends form a positional record. A reader splitting
        // on semicolons depends on each position, so inserting, removing or reordering an append
        // shifts every later field. A null value is appended by StringBuilder as the text "null".
        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        StringBuilder reportData = new StringBuilder();
        reportData.append(4).append(";").append(data.m_appId).append(";").append(data.m_widgetName).append(";").append(data.m_ver).append(";").append(data.m_channelCode).append(";").append(Build.MODEL).append(";")
                .append("Android ").append(Build.VERSION.RELEASE).append(";").append(telephonyManager.getDeviceId()).append(";").append(DeviceInfo.getDeviceResolution(ctx)).append(";").append(DeviceInfo.getMobileOperatorName(ctx))
                .append(";").append(NetworkUtils.getNetName(ctx)).append(";").append(SystemTime.getNowTime()).append(";").append(getAppIdAppKeyMD5(data.m_appId, data.m_appkey)).append(";")
                .append(SharedPrefUtils.getLong(ctx,"app","appTotalTime",0)).append(";").append(DeviceInfo.getMacAddress(ctx)).append(";").append(DeviceInfo.getSerialNumber()).append(";").append(EMMTokenUtils.getDeviceToken(ctx, "app"))
                .append(";").append(EMMUtils.getManufacturerName()).append(";").append(EMMUtils.getReportAddress(ctx, data.m_appId)).append(";").append(SignatureUtils.getCurrentAppIdentifier(ctx))
                .append(";").append(SharedPrefUtils.getString(ctx, "app", "erased_data_flg", "false")).append(";")
                .append(DeviceInfo.deviceBeRoot()?1:0);

        return reportData.toString();
    }
    
    /**
     * 启动认证信息，JSON格式
     */
    public static JSONObject getStartAuthorizeMsgExV4(Context context, EMMWWidgetData data) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        JSONObject jsonMsg  = new JSONObject();
        try {
            jsonMsg.put("appId", data.m_appId);
            jsonMsg.put("tenantAccount", EMMUtils.getTenantAccount(context));
            jsonMsg.put("appName", data.m_widgetName);
            jsonMsg.put("version", data.m_ver);
            jsonMsg.put("channel", data.m_channelCode);
            jsonMsg.put("model", Build.MODEL);
            jsonMsg.put("osVersion", "Android " + Build.VERSION.RELEASE);
            jsonMsg.put("imei", telephonyManager.getDeviceId());
            jsonMsg.put("screenSize", DeviceInfo.getDeviceResolution(context));
            jsonMsg.put("mobileCarrier", DeviceInfo.getMobileOperatorName(context));
            jsonMsg.put("mobileNetwork", NetworkUtils.getNetName(context));
            jsonMsg.put("widgetStartupAt", SystemTime.getNowTime());
            jsonMsg.put("md5Code", getAppIdAppKeyMD5(data.m_appId, data.m_appkey));
            // Duration is stored as a string, while the delimited form appends the raw long. It is
            // 0 when appTotalTime was never saved.
            jsonMsg.put("duration", String.valueOf(SharedPrefUtils.getLong(context,"app","appTotalTime",0)));
            jsonMsg.put("mac", DeviceInfo.getMacAddress(context));
            jsonMsg.put("sid", DeviceInfo.getSerialNumber());
            jsonMsg.put("deviceToken", EMMTokenUtils.getDeviceToken(context, "app"));
            jsonMsg.put("brandName", EMMUtils.getManufacturerName());
            jsonMsg.put("mobileLocation", EMMUtils.getReportAddress(context,data.m_appId));
            String softToken = EMMTokenUtils.getSoftToken(context,data);
            jsonMsg.put("softToken", softToken);
            // The MAC address loses its colons and is followed directly by the app id. For
            // example, a MAC of the form xx:yy with app id 7 gives "xxyy7".
            jsonMsg.put("clientId", DeviceInfo.getMacAddress(context).replaceAll(":", "")+data.m_appId);
            jsonMsg.put("eraseData", SharedPrefUtils.getString(context, "app", "erased_data_flg", "false"));
            jsonMsg.put("isCrossed", DeviceInfo.deviceBeRoot());
            jsonMsg.put("appIdentifier", SignatureUtils.getCurrentAppIdentifier(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
       return jsonMsg;
    }
    
    public static String getCertificatepath(Context context ,boolean isUpdateWidget) {
        String cPath;
        if (isUpdateWidget) {
            cPath = context.getFilesDir().getPath() + "/widget/wgtRes/" + "clientCertificate.p12";
        } else {
            cPath = "file:///android_asset/widget/wgtRes/" + "clientCertificate.p12";
        }
        return cPath;
    }
    
    public static boolean checkAppSign(Context context) {
        boolean isAppSignvalidity = false;
        // app_sign is read through EUExUtil. An empty or absent value skips the comparison and is
        // treated as invalid.
        String appSign = EUExUtil.getString("app_sign");
        LogUtils.logDebugO(true, "sign: " + appSign);
        if (!TextUtils.isEmpty(appSign)) {
            byte[] appSignBytes = HexConverter.hexStringToBinary(appSign);
            String appSignDecrypted = new String(RC4Encryption.os_decrypt(appSignBytes, appSignBytes.length, context.getPackageName()));
            LogUtils.logDebugO(true, "de sign: " + appSignDecrypted);
            String curAppSign = SignatureUtils.getCurrentAppIdentifier(context);
            LogUtils.logDebugO(true, "cur sign: " + curAppSign);

            // Valid only when both identifiers exist and are equal as strings.
            if (curAppSign != null && appSignDecrypted != null && curAppSign.equals(appSignDecrypted)) {
                isAppSignvalidity = true;
            }
        }
        // Every failing path, including a missing app_sign, shows the signature error dialog
        // before returning false.
        if (!isAppSignvalidity) {
            EmmDialog.signatureError(context);
        }
        return isAppSignvalidity;
    }
}
