package org.sytavik.wbpalmstar.plugin.uexemm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExBase;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.EmmDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.StartReportResultListener;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/**
 * uexEMM插件入口：引擎创建本类，页面通过JS调用其方法，结果通过回调返回页面
 */
public class EUExEMM extends EUExBase {

    private static final String JS_OBJECT = "uexEMM.";

    public EMMHandler cbHandler;

    private EMMWWidgetData mCurWData;

    // 在线登录时页面传入的登录信息，登录成功后保存为离线登录数据
    private String mLoginInfo;

    public EUExEMM(Context context, String appId, String appKey, String channelCode, String version,
                   String widgetName, String widgetPath, int widgetType) {
        super(context, appId, appKey, channelCode, version, widgetName, widgetPath, widgetType);
        cbHandler = new EMMHandler();
        EMMAgent agent = EMMAgent.getInstance();
        agent.initEMM(context);
        agent.setEUExEMMInstance(this);
        agent.setAppStatus(EMMDataMgr.getAppStatus(context, appId));
        agent.initApp(context, getCurWData(), new EMMStartReportResultListener());
        if (EMMAgent.getAppStatus().startReport) {
            agent.widgetStartup(context, getCurWData(), cbHandler, true);
        }
    }

    private EMMWWidgetData getCurWData() {
        if (mCurWData == null || !mAppId.equals(mCurWData.m_appId) || mCurWData.m_wgtType != mWidgetType) {
            EMMWWidgetData wData = new EMMWWidgetData();
            wData.m_appId = mAppId;
            wData.m_appkey = mAppKey;
            wData.m_channelCode = mChannelCode;
            wData.m_ver = mVersion;
            wData.m_widgetName = mWidgetName;
            wData.m_widgetPath = mWidgetPath;
            wData.m_wgtType = mWidgetType;
            mCurWData = wData;
        }
        return mCurWData;
    }

    private static String getParam(String[] params) {
        return (params == null || params.length == 0 || params[0] == null) ? "" : params[0];
    }

    private static JSONObject getJsonParam(String[] params) {
        try {
            return new JSONObject(getParam(params));
        } catch (JSONException e) {
            LogUtils.oe("getJsonParam", e);
            return new JSONObject();
        }
    }

    public void getLoginProperty(String[] params) {
        if (TextUtils.isEmpty(getParam(params))) {
            EMMAgent.getInstance().getLoginProperty(mContext, getCurWData(), cbHandler);
        } else {
            EMMAgent.getInstance().getLoginProperty(mContext, getCurWData(), cbHandler,
                    EMMDataMgr.parseLoginPropertyInfo(getParam(params)));
        }
    }

    public void saveLoginProperty(String[] params) {
        EMMAgent.getInstance().saveLoginProperty(mContext, getParam(params));
    }

    public void regist(String[] params) {
        EMMAgent.getInstance().regist(mContext, getCurWData(), cbHandler, getJsonParam(params));
    }

    public void login(String[] params) {
        mLoginInfo = getParam(params);
        if (params != null && params.length > 1) {
            EMMAgent.getInstance().login(mContext, getCurWData(), cbHandler, getJsonParam(params),
                    EMMDataMgr.parseCertInfoJson(params[1]));
        } else {
            EMMAgent.getInstance().login(mContext, getCurWData(), cbHandler, getJsonParam(params));
        }
    }

    public void ssoLogin(String[] params) {
        EMMAgent.getInstance().ssoLogin(mContext, getCurWData(), cbHandler, getJsonParam(params));
    }

    public void bindUserRelation(String[] params) {
        EMMAgent.getInstance().bindUserRelation(mContext, getCurWData(), cbHandler, getJsonParam(params));
    }

    public void releaseUserRelation(String[] params) {
        EMMAgent.getInstance().releaseUserRelation(mContext, getCurWData(), cbHandler, getJsonParam(params));
    }

    public void validateCode(String[] params) {
        EMMAgent.getInstance().validateCode(mContext, getCurWData(), cbHandler, getJsonParam(params));
    }

    public void validateBindCode(String[] params) {
        EMMAgent.getInstance().validateBindCode(mContext, getCurWData(), cbHandler, getJsonParam(params));
    }

    public void boundOtherInfo(String[] params) {
        EMMAgent.getInstance().boundOtherInfo(mContext, getCurWData(), cbHandler, getJsonParam(params));
    }

    public void logout(String[] params) {
        EMMAgent.getInstance().logout(mContext, getCurWData(), cbHandler,
                TextUtils.isEmpty(getParam(params)) ? null : getJsonParam(params));
    }

    public void changePassword(String[] params) {
        EMMAgent.getInstance().changePassword(mContext, getCurWData(), cbHandler, getJsonParam(params));
    }

    public void getDisablePlugins(String[] params) {
        EMMAgent.getInstance().getDisablePlugins(mContext, cbHandler, EMMUtils.getWidgetSpName(getCurWData()));
    }

    public void getDisableWindows(String[] params) {
        EMMAgent.getInstance().getDisableWindows(mContext, cbHandler, EMMUtils.getWidgetSpName(getCurWData()));
    }

    public void getVerificationImage(String[] params) {
        EMMAgent.getInstance().getVerificationImage(mContext, getCurWData(), cbHandler);
    }

    public void fileEncrypt(String[] params) {
        EMMAgent.getInstance().fileEncrypt(mContext, getCurWData(), cbHandler,
                getJsonParam(params).optString("path"));
    }

    public void fileDecrypt(String[] params) {
        JSONObject json = getJsonParam(params);
        EMMAgent.getInstance().fileDecrypt(mContext, getCurWData(), cbHandler,
                json.optString("srcPath"), json.optString("dstPath"));
    }

    public void widgetStartup(String[] params) {
        EMMAgent.getInstance().widgetStartup(mContext, getCurWData(), cbHandler, false,
                EMMDataMgr.parseEMMAppInfo(getParam(params)));
    }

    public String getOnlineParams(String[] params) {
        return EMMAgent.getInstance().getOnlineParams(mContext, EMMUtils.getWidgetSpName(getCurWData()));
    }

    public String getAccessToken(String[] params) {
        return EMMAgent.getInstance().getAccessToken(mContext, mAppId);
    }

    public void removeAccessToken(String[] params) {
        EMMAgent.getInstance().removeAccessToken(mContext, mAppId);
    }

    public String getWidgetInfo(String[] params) {
        return EMMAgent.getInstance().getWidgetInfo(mContext, getCurWData());
    }

    public String getWidgetReportResult(String[] params) {
        return EMMAgent.getInstance().getWidgetReportResult(mContext, getCurWData());
    }

    public String getSoftToken(String[] params) {
        return EMMAgent.getInstance().getSoftToken(mContext, getCurWData());
    }

    public String getTenantAccount(String[] params) {
        return EMMAgent.getInstance().getTenantAccount(mContext);
    }

    public void setEvent(String[] params) {
        JSONObject json = getJsonParam(params);
        EMMAgent.getInstance().setEvent(mAppId, json.optString("eventId"), json.optString("attri"));
    }

    public void beginEvent(String[] params) {
        JSONObject json = getJsonParam(params);
        EMMAgent.getInstance().beginEvent(mAppId, json.optString("eventId"), json.optString("key"),
                json.optString("attri"));
    }

    public void endEvent(String[] params) {
        JSONObject json = getJsonParam(params);
        EMMAgent.getInstance().endEvent(mAppId, json.optString("eventId"), json.optString("key"));
    }

    public void outputLogFile(String[] params) {
        EMMAgent.getInstance().outputLogFile(mContext);
    }

    public void setClientCert(String[] params) {
        JSONObject json = getJsonParam(params);
        EMMAgent.getInstance().setClientCertVO(json.optString("certPath"), json.optString("certPwd"));
    }

    @Override
    public boolean clean() {
        EMMAgent.getInstance().clear();
        return true;
    }

    private static String getCallbackName(int what) {
        switch (what) {
            case 1: return "cbGetLoginProperty";
            case 2: return "cbRegist";
            case 3: return "cbLogin";
            case 4: return "cbSsoLogin";
            case 5: return "cbBindUserRelation";
            case 6: return "cbValidateCode";
            case 7: return "cbBoundOtherInfo";
            case 8: return "cbValidateBindCode";
            case 9: return "cbLogout";
            case 12: return "cbGetDisablePlugins";
            case 13: return "cbGetDisableWindows";
            case 14: return "cbGetVerificationImage";
            case 15: return "cbFileEncrypt";
            case 16: return "cbFileDecrypt";
            case 19: return "cbChangePassword";
            case 20: return "onWidgetPatchUpdate";
            case 21: return "cbQueryUserCert";
            case 22: return "onStartReport";
            case 23: return "cbWidgetStartup";
            case 24: return "onNeedTenantAccount";
            case 25: return "cbReleaseUserRelation";
            case 28:
            case 29: return "onEraseData";
            case 30: return "onSoftTokenError";
            default: return null;
        }
    }

    /**
     * 回调页面：uexEMM.<callback>(data)
     */
    public void onJsCallback(int what, String data) {
        String name = getCallbackName(what);
        if (name == null) {
            LogUtils.logDebug(true, "unknown callback " + what);
            return;
        }
        onCallback(JS_OBJECT + name + "(" + (data == null ? "null" : JSONObject.quote(data)) + ");");
    }

    private class EMMStartReportResultListener implements StartReportResultListener {

        @Override
        public void disablePlugins(Context context, int wgtType, String widgetPlugins, String spName) {
            SharedPrefUtils.putString(context, spName, "disablePlugins", widgetPlugins);
        }

        @Override
        public void disableWindows(Context context, int wgtType, String widgetWnds, String spName) {
            SharedPrefUtils.putString(context, spName, "disableWindows", widgetWnds);
        }
    }

    public class EMMHandler extends Handler {

        public EMMHandler() {
            super(Looper.getMainLooper());
        }

        public void send2Callback(String data, int what) {
            sendMessage(obtainMessage(what, data));
        }

        public void sendMessageDelayed(String appId, int what, long delay) {
            sendMessageDelayed(obtainMessage(what, appId), delay);
        }

        @Override
        public void handleMessage(Message msg) {
            String data = (String) msg.obj;
            switch (msg.what) {
                case 3:
                    onJsCallback(3, data);
                    EMMAgent.getInstance().saveOffLineLogin(mContext, mLoginInfo, data);
                    break;
                case 21:
                    onJsCallback(21, data);
                    if (EMMAgent.getInstance().isLogining()) {
                        EMMAgent.getInstance().loginAfterLoadCert(mContext, getCurWData(), this,
                                EMMDataMgr.parseValueFromV3Result(data, "certPath"));
                    }
                    break;
                case 28:
                    EmmDialog.dismissEraseDataDialog();
                    onJsCallback(28, data);
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;
                case 29:
                    EmmDialog.dismissEraseDataDialog();
                    onJsCallback(29, data);
                    finishWidget(EUExUtil.getString("plugin_uexemm_erase_data_msg"), data, false);
                    break;
                default:
                    onJsCallback(msg.what, data);
                    break;
            }
        }
    }
}
