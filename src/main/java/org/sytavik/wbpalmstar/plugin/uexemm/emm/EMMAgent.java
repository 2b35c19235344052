/*
 * Acts as a single shared entry point that turns plugin calls into EMM server requests, local
 * preference reads and file encryption work. Most request methods add the tenant account, app id
 * and soft token to a JSON payload and pass it through EMMDataMgr when PLATFORM_VERSION is not 3.
 * They then start a new EMMThread, tagged with an integer request code, and the result comes back
 * through an EMMHandler callback. State is shared through static fields: initEMM loads the config,
 * setAppStatus sets the feature switches and initApp sets the root widget, and many methods read
 * these without null checks, so that order of calls matters. For offline login, saveOffLineLogin
 * stores a salted digest of the login input and an RC4-processed copy of the result after an
 * online success, and offLineLogin later checks input against that digest and replays the stored
 * result. File encryption and decryption run on AsyncTask workers.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.EMMConfigManager;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM.EMMHandler;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.FileEncryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.RC4Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.http.Http;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.HexConverter;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.IPLocation;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SafetyVerify;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.StringUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppCanCertVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppStatusVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMAppVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMConfigVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.LoginPropertyOptionVO;

/**
 * Has one instance, reached only through getInstance, because the constructor is private; most of
 * its state is static and so is shared by every caller anyway.
 */
public class EMMAgent {

    /**
     * Every non-3 check in this class reads this value, and setEMMPluginConfig forces it to 4, so
     * after initEMM the tenant-aware branches are the ones that run.
     */
    public static int PLATFORM_VERSION = 4;

    /**
     * Set to 2 by initEMM; it is public and static, so other code reads it directly.
     */
    public static int UPGRADE_PROGRESS_STYLE = 0;

    /**
     * Holds only the most recently started request thread, because each request method overwrites
     * it; clear can therefore stop only that last one.
     */
    private static EMMThread sEmmThread = null;

    /**
     * Null until the first initEMM call, which is the only place it is assigned; getEMMConfig
     * returns null before that.
     */
    private static EMMConfigVO mEmmConfig;
    /**
     * Must be set through setAppStatus before initApp, the offline login paths or
     * saveLoginProperty run, because they dereference it directly.
     */
    private static AppStatusVO mAppStatus;
    /**
     * Gates the one-time IP location lookup in widgetStartup; while it stays false, every
     * widgetStartup call repeats the lookup.
     */
    private static boolean isGetIpLocation = false;

    /**
     * Set by initApp and later passed to the gray-release check in widgetStartup, so initApp must
     * run before widgetStartup for that check to see the widget.
     */
    public static EMMWWidgetData s_rootWgt;

    private EUExEMM mEMM;

    /**
     * Caches in memory the last login-property result for each tenant account, filled by
     * saveLoginProperty and read when a caller asks for offline data while the network is up.
     */
    private static Map<String, String> loginPropertyMap = new HashMap<String, String>(1);

    /**
     * Defaults to true; once disableCheckAppStatus clears it, initApp skips the signature check
     * even when the app status asks for it.
     */
    public static boolean checkAppStatus = true;

    private EMMAgent() {
    }

    /**
     * The instance is built when the nested holder class is first loaded, which happens on the
     * first call here rather than when EMMAgent is loaded.
     */
    public static EMMAgent getInstance() {
        return EMMAgentHandler.sInstance;
    }

    /**
     * 初始化第三方代码中的Emm对象并保存emm配置信息
     *
     * @param context
     */
    public void initEMM(Context context) {
        // Only the first call does any work, so a later call with another context changes neither
        // the config nor the log package name.
        if (mEmmConfig == null) {
            setEMMPluginConfig();
            LogUtils.setPackageName(context.getPackageName());
            mEmmConfig = EMMConfigManager.getEMMConfigByXML(context);
        }
    }

    /**
     * Sets the version to 4, which sends every version check in this class down the non-3 path.
     */
    private void setEMMPluginConfig() {
        PLATFORM_VERSION = 4;
        UPGRADE_PROGRESS_STYLE = 2;
    }

    public static EMMConfigVO getEMMConfig() {
        return mEmmConfig;
    }

    public void setAppStatus(AppStatusVO appStatusVO) {
        mAppStatus = appStatusVO;
        // Passes the certificate switch to Http immediately, so trust checking follows whichever
        // status object was set most recently.
        Http.setCheckTrustCert(mAppStatus.isCertificate);
    }

    public static AppStatusVO getAppStatus() {
        return mAppStatus;
    }

    /**
     * Client certificate path and password for two-way authentication; initApp uses them only when
     * the app status has isCertificate set.
     */
    private String certPath;
    private String certPwd;

    public void setEUExEMMInstance(EUExEMM emm) {
        // Keeps the first EUExEMM passed in and ignores the rest; the tenant first-start callbacks
        // below go through this instance's cbHandler.
        if (mEMM == null) {
            mEMM = emm;
        }
    }

    public EUExEMM getEUExEMMInstance() {
        return mEMM;
    }

    /**
     * 设置不检查APP合法性
     */
    public void disableCheckAppStatus() {
        checkAppStatus = false;
    }

    // 设置是否需要双向认证
    public void setClientCertVO(String certPath, String certPwd) {
        this.certPath = certPath;
        this.certPwd = certPwd;
    }

    /*
     * 查询登录属性
     */
    public void getLoginProperty(final Context context,
                                 final EMMWWidgetData wData, final EMMHandler handler) {
        // With no network, the answer comes from the copy that saveLoginProperty stored in
        // preferences, and only if offline login is enabled.
        if (NetworkUtils.isNetworkAvailable(context)) {
            getLoginPropertyOnLine(context, wData, handler);
        } else {
            getLoginPropertyOffLine(context, handler);
        }
    }

    public void getLoginProperty(final Context context,
                                 final EMMWWidgetData wData, final EMMHandler handler,
                                 LoginPropertyOptionVO loginPropertyInfo) {
        if (NetworkUtils.isNetworkAvailable(context)) {
            // Returns the in-memory cache for the current tenant without a request; if
            // saveLoginProperty has not stored anything for that tenant, the callback gets null.
            if (loginPropertyInfo.isGetOfflineData) {
                handler.send2Callback(loginPropertyMap.get(EMMUtils
                        .getTenantAccount(context)), 1);
            } else {
                getLoginPropertyOnLine(context, wData, handler);
            }
        } else {
            getLoginPropertyOffLine(context, handler);
        }
    }

    private void getLoginPropertyOffLine(final Context context,
                                         final EMMHandler cbHandler) {
        // Adds an isOfflineLogin flag of "true" to the stored property so the page can tell a
        // replayed result from a live one; with offline login off, the callback receives null.
        if (mAppStatus.isOfflineLogin) {
            cbHandler.send2Callback(StringUtils.putString(SharedPrefUtils
                            .getString(context, "loginPropertyResult",
                                    EMMUtils.getTenantAccount(context)),
                    "isOfflineLogin", "true"), 1);
        } else {
            cbHandler.send2Callback(null, 1);
        }

    }

    private void getLoginPropertyOnLine(final Context context,
                                        final EMMWWidgetData wData, EMMHandler handler) {
        // On the non-3 path the request is a POST with tenant and app id; otherwise it uses a
        // plain GET-data thread with the same request code 1.
        if (PLATFORM_VERSION != 3) {
            try {
                String tenantAccount = EMMUtils.getTenantAccount(context);
                // While EMMUtils reports a first start for this tenant, the call stops and code 24
                // goes through the plugin's own handler instead of the handler passed in.
                if (EMMUtils.isAppFirstStart(tenantAccount)) {
                    mEMM.cbHandler.send2Callback(null, 24);
                    return;
                }
                JSONObject json = new JSONObject();
                json.put("tenantAccount", tenantAccount);
                json.put("appId", wData.m_appId);
                // Adds the shared request fields to the payload through EMMDataMgr before the
                // thread is built.
                JSONObject jsonData = EMMDataMgr.putDataToJsonObj(json);
                sEmmThread = EMMThread.getPostThread(context, handler, wData,
                        1, jsonData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            sEmmThread = EMMThread.getGetDataThread(context, handler, wData,
                    1);
        }
        // The new thread replaces sEmmThread before it starts, so clear only reaches this latest
        // request.
        sEmmThread.start();
    }

    /*
     * 保存登录属性
     */
    public void saveLoginProperty(Context mContext, String loginProperty) {
        // The in-memory cache is filled only on the non-3 path, while the stored copy depends on
        // the offline-login switch, so the two can be out of step.
        if (PLATFORM_VERSION != 3) {
            loginPropertyMap.put(EMMUtils.getTenantAccount(mContext),
                    loginProperty);
        }
        // Stores the result under the current tenant account, the same key getLoginPropertyOffLine
        // reads back.
        if (mAppStatus.isOfflineLogin) {
            SharedPrefUtils.putString(mContext,
                    "loginPropertyResult",
                    EMMUtils.getTenantAccount(mContext), loginProperty);
        }

    }

    /*
     * 注册
     */
    public void regist(Context context, EMMWWidgetData wData,
                       EMMHandler handler, JSONObject registInfo) {
        // Modifies the caller's registInfo in place, adding tenant and app id, before wrapping it;
        // on version 3 the raw object is sent as is.
        if (PLATFORM_VERSION != 3) {
            try {
                String tenantAccount = EMMUtils.getTenantAccount(context);
                if (EMMUtils.isAppFirstStart(tenantAccount)) {
                    mEMM.cbHandler.send2Callback(null, 24);
                    return;
                }
                registInfo.put("tenantAccount", tenantAccount);
                registInfo.put("appId", wData.m_appId);
                registInfo = EMMDataMgr.putDataToJsonObj(registInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Sends a POST with request code 2; its result returns through the caller's handler.
        sEmmThread = EMMThread.getPostThread(context, handler, wData,
                2, registInfo);
        sEmmThread.start();
    }

    /**
     * 查询证书文件信息
     *
     * @param context
     * @param wData
     * @param handler
     * @param mCertInfo
     */
    public void queryUserCertFile(Context context, EMMWWidgetData wData,
                                  EMMHandler handler, AppCanCertVO mCertInfo){
        // Request code 12 fetches the user's certificate from the server; the CA login flow calls
        // this and later resumes through loginAfterLoadCert.
        sEmmThread = EMMThread.getGetCertDataThread(context, handler, wData, 12, mCertInfo);
        sEmmThread.start();
    }

    /**
     * Kept from the first initApp call only; later listeners passed to initApp are ignored.
     */
    public static StartReportResultListener mStartResultListener;

    /*
     * 应用启动 启动业务层
     */
    public void initApp(final Context context, final EMMWWidgetData wData,
                        StartReportResultListener resultListener) {
        // The null check means the first registered listener stays in place for the life of the
        // process.
        if (mStartResultListener == null) {
            mStartResultListener = resultListener;
        }
        // Stores the root widget statically so widgetStartup can later pass it to the gray-release
        // check.
        s_rootWgt = wData;
        s_rootWgt.m_appkey = wData.m_appkey;
        LogUtils.logDebugO(true, wData.m_appId + " " + wData.m_appkey);
        SharedPrefUtils.putString(context, "app", "appid",
                s_rootWgt.m_appId);
        if (!mAppStatus.startReport) {
            LogUtils.logDebug(true, "EMM off");
        } else {
            // A failed signature check returns early, which skips the certificate setup and the
            // main app id save below.
            if (checkAppStatus && mAppStatus.isCheckAppSign
                    && !SafetyVerify.checkAppSign(context)) {
                return;
            }
            // With certificates enabled, the path and password from setClientCertVO are passed on;
            // otherwise the connection is given nulls, which clears any earlier client certificate
            // setting.
            if (mAppStatus.isCertificate) {

                EMMHttpURLConnection.setCertificate(mAppStatus.isCertificate,
                        certPath, certPwd, context);
            } else {
                EMMHttpURLConnection.setCertificate(mAppStatus.isCertificate,
                        null, null, null);
            }
            // Saves the root widget's app id as the main app id once startup reporting is on and
            // the signature check has passed.
            EMMUtils.saveMainAppId(context, s_rootWgt.m_appId);
            if (!mAppStatus.startReport) {
                LogUtils.logDebug(true, "EMM off");
            }
        }
    }

    /*
     * 应用启动 多租户登录
     */
    public void widgetStartup(Context context, EMMWWidgetData wData,
                              EMMHandler handler, boolean report, EMMAppVO appInfo) {
        if (PLATFORM_VERSION != 3) {

            String tenantAccount = appInfo.tenantAccount;
            LogUtils.logDebug(true, "tenantAccount:" + tenantAccount);
            // A blank tenant account ends startup with code 24; a non-empty one is saved first so
            // that later requests in the chain read it through EMMUtils.getTenantAccount.
            if (TextUtils.isEmpty(tenantAccount)) {
                handler.send2Callback(null, 24);
                return;
            } else {
                EMMUtils.saveTenantAccount(context, appInfo.tenantAccount, false);
            }
        }
        // Passes control to the four-argument overload, which starts the actual startup report.
        widgetStartup(context, wData, handler, report);
    }

    /*
     * 应用启动 启动有网回调
     */
    public void widgetStartup(final Context context, final EMMWWidgetData wData,
                              EMMHandler handler, boolean report) {
        // The cast means context must be an Activity; the lookup is posted to the UI thread rather
        // than run on the caller's thread.
        if (!isGetIpLocation) {
            ((Activity) context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    IPLocation.getIPLocation(context, wData.m_appId);

                }
            });

        }
        // The startup report uses request code 0 and passes the report flag through to the thread.
        sEmmThread = EMMThread.widgetStartupThread(context, handler, wData,
                0, report);
        sEmmThread.start();
        // Reads s_rootWgt, which is null unless initApp ran earlier.
        GrayRelease.checkGrayReleaseNewVersion(context, s_rootWgt);
    }

    /**
     * 登录
     *
     * @param context
     * @param wData
     * @param handler
     * @param loginInfo 登录信息
     */
    public void login(Context context, EMMWWidgetData wData,
                      EMMHandler handler, JSONObject loginInfo) {

        // Online, a fresh empty certificate object is sent straight to the private login, skipping
        // the CA checks in the public overload that takes certificate info; offline, the saved
        // credentials are checked instead.
        if (NetworkUtils.isNetworkAvailable(context)) {
            //空的证书信息，一定是普通登录
            AppCanCertVO certInfo = new AppCanCertVO();
            // The argument order, certificate then JSON, selects the private overload that builds
            // and sends the request.
            login(context, wData, handler, certInfo, loginInfo);
        } else {
            offLineLogin(context, handler, loginInfo);
        }
    }

    /**
     * These three fields hold one pending CA login while its certificate is being fetched; a
     * second CA login started before the fetch finishes overwrites them.
     */
    private boolean isLogining = false;
    private AppCanCertVO mTempCertInfo = null;
    private JSONObject mTempLoginInfo = new JSONObject();

    /**
     * 登录接口
     *
     * @param context
     * @param wData
     * @param handler
     * @param loginInfo 登录信息
     * @param certInfo  政务证书信息
     */
    public void login(Context context, EMMWWidgetData wData,
                      EMMHandler handler, JSONObject loginInfo, AppCanCertVO certInfo) {

        // Stays true unless the CA checks throw; when false, the request is skipped and the
        // failure JSON is sent to the page instead.
        boolean flg = true;//参数的合法判断

        String loginName = loginInfo.optString("loginName");
        try {
            // A CA login needs a login name; without one, the thrown exception leads to the
            // parameter-error reply below.
            if (certInfo.isCaAuth) {
                if (TextUtils.isEmpty(loginName)) {
                    throw new Exception("Wrong Cert Params");
                }

                certInfo.userName = loginName;

                // If no certificate is stored locally for this login name, the login is paused:
                // the arguments are saved and the certificate is requested, and loginAfterLoadCert
                // finishes the login once it arrives.
                String path = EMMUtils.getCertPathByLoginName(context, loginName);
                if (TextUtils.isEmpty(path)) {
                    //从服务器获取证书保存

                    isLogining = true;
                    // Saved so loginAfterLoadCert can rebuild the same call after the certificate
                    // request completes.
                    mTempCertInfo = certInfo;
                    mTempLoginInfo = loginInfo;
                    queryUserCertFile(context, wData, handler, certInfo);
                    return;
                } else {
                    // A certificate found on the device is installed on the connection before the
                    // login request is sent.
                    certInfo.certPath = path;
                    EMMHttpURLConnection.setAppCanCertificate(certInfo);
                }
            }
        } catch (Exception e) {
            //发生异常 属于登录参数错误
            e.printStackTrace();
            LogUtils.oe("login", e);
            flg = false;

            // The error is written into the caller's loginInfo object, which is then returned as
            // the login result with code 3.
            try {
                loginInfo.put("status", "fail");
                loginInfo.put("info", EUExUtil.getString("plugin_uexemm_parm_error"));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        LogUtils.logDebug(true, "Login " + loginName);
        // Both outcomes answer through request code 3, so the page gets every login result,
        // including parameter errors, through one callback.
        if (flg) {
            login(context, wData, handler, certInfo, loginInfo);
        } else {
            handler.send2Callback(loginInfo.toString(), 3);
        }

    }

    /**
     * 领取完证书后继续登录的回调
     *
     * @param context
     * @param wData
     * @param handler
     * @param certPath
     */
    public void loginAfterLoadCert(Context context, EMMWWidgetData wData,
                                   EMMHandler handler, String certPath) {
        // Clears the in-progress flag and resumes with the saved certificate and login JSON; the
        // certPath argument is not read here, so mTempCertInfo must already carry the path.
        isLogining = false;
        EMMHttpURLConnection.setAppCanCertificate(mTempCertInfo);
        login(context, wData, handler, mTempCertInfo, mTempLoginInfo);
    }

    /**
     * 判断是否正在登录中
     */
    public boolean isLogining() {
        return isLogining;
    }

    // 离线登录
    private void offLineLogin(Context context, EMMHandler cbHandler, JSONObject loginInfo) {
        LogUtils.logDebug(true, "into offLineLogin");
        // With offline login disabled, the reply is a null result on code 3 rather than an error
        // JSON.
        if (mAppStatus.isOfflineLogin) {
            // isFirstLogin is removed here and in saveOffLineLogin, so the flag's value never
            // changes the digest; every other field must match the saved login exactly.
            loginInfo.remove("isFirstLogin");
            String domainName = loginInfo.optString("domainName");
            String loginResult;
            String offLineLoginInfo = SharedPrefUtils.getString(context, "loginInfo", domainName);
            // The stored value has the form salt:digest; anything that does not split into exactly
            // two parts counts as a failed login.
            String[] saltAndHash = offLineLoginInfo.split(":");
            // Hashes the input again with the stored salt and compares the whole salt:digest
            // string; for example, a saved "s:h" matches only when this input, under salt s, gives
            // digest h.
            if (saltAndHash.length == 2 && hashLoginInfo(loginInfo.toString(),
                    HexConverter.hexStringToBinary(saltAndHash[0])).equals(offLineLoginInfo)) {
                String loginResultRC4 = SharedPrefUtils.getString(context,
                        "loginResult", domainName);
                byte[] loginResultBytes = HexConverter.hexStringToBinary(loginResultRC4);
                // The saved result is turned from hex back into bytes, passed through the same RC4
                // call used when saving, and then marked with isOfflineLogin so it can be told
                // apart from a live result.
                loginResult = StringUtils.putString(new String(RC4Encryption.os_decrypt(loginResultBytes, loginResultBytes.length, "YOUR_OFFLINE_LOGIN_RC4_KEY")),
                        "isOfflineLogin", "true");

            } else {
                // A mismatch gives a fail status with the localized offline-login error text
                // instead of a null result.
                JSONObject json = new JSONObject();
                try {
                    json.put("status", "fail");
                    json.put("info", EUExUtil.getString("plugin_uexemm_offline_login_error"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                loginResult = json.toString();
            }
            cbHandler.send2Callback(loginResult, 3);
        } else {
            cbHandler.send2Callback(null, 3);
        }

    }

    /**
     * 在线登录成功后保存离线登录数据，与offLineLogin读取的方式一致
     *
     * @param loginInfoStr 页面传入的登录信息
     * @param loginResult  登录结果
     */
    public void saveOffLineLogin(Context context, String loginInfoStr, String loginResult) {
        // Nothing is stored when offline login is off or either string is empty, so an earlier
        // saved entry stays in place.
        if (!mAppStatus.isOfflineLogin || TextUtils.isEmpty(loginInfoStr) || TextUtils.isEmpty(loginResult)) {
            return;
        }
        try {
            JSONObject result = new JSONObject(loginResult);
            // Only successful live results are stored; a result already marked isOfflineLogin came
            // from offLineLogin itself and is never written back.
            if (!"ok".equals(result.optString("status")) || result.has("isOfflineLogin")) {
                return;
            }
            JSONObject loginInfo = new JSONObject(loginInfoStr);
            // The same field is removed in offLineLogin, so the digests on both sides are built
            // from the same JSON.
            loginInfo.remove("isFirstLogin");
            String domainName = loginInfo.optString("domainName");
            byte[] loginResultBytes = loginResult.getBytes();
            byte[] salt = new byte[16];
            // A new 16-byte random salt is made on each save, so the same credentials stored twice
            // give different digests; the salt is kept in front of the digest for offLineLogin to
            // reuse.
            new SecureRandom().nextBytes(salt);
            // 没有domainName的登录保存在空key下（SharedPrefUtils.putString会跳过空key）
            context.getSharedPreferences("loginInfo", Context.MODE_MULTI_PROCESS).edit()
                    .putString(domainName, hashLoginInfo(loginInfo.toString(), salt)).commit();
            // Stores the RC4 output as hex under the same domain key; offLineLogin reverses it
            // with hexStringToBinary and the same RC4 call, which works because RC4 applies the
            // same keystream in both directions.
            context.getSharedPreferences("loginResult", Context.MODE_MULTI_PROCESS).edit()
                    .putString(domainName, HexConverter.binaryToHexString(RC4Encryption.os_decrypt(
                            loginResultBytes, loginResultBytes.length, "YOUR_OFFLINE_LOGIN_RC4_KEY"))).commit();
        } catch (JSONException e) {
            LogUtils.oe("saveOffLineLogin", e);
        }
    }

    /**
     * 离线登录信息的加盐摘要（PBKDF2），保存形式为 盐:摘要（十六进制）
     */
    private static String hashLoginInfo(String loginInfo, byte[] salt) {
        try {
            // PBKDF2 with HMAC-SHA1, 10000 iterations and a 256-bit key length, so getEncoded
            // returns 32 bytes (256 / 8).
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(loginInfo.toCharArray(), salt, 10000, 256)).getEncoded();
            // Puts the salt first so a later check can split on the colon, decode the salt and
            // rebuild the exact same string.
            return HexConverter.binaryToHexString(salt) + ":" + HexConverter.binaryToHexString(hash);
        } catch (GeneralSecurityException e) {
            // A missing algorithm is turned into an unchecked exception, so both saving and
            // checking offline logins fail loudly rather than returning an empty digest.
            throw new IllegalStateException(e);
        }
    }

    private void login(Context context, EMMWWidgetData wData,
                       EMMHandler handler, AppCanCertVO mCertInfo, JSONObject loginJson) {
        // Same tenant gate as the other requests, then the caller's login JSON gets tenant, soft
        // token and app id before EMMDataMgr wraps it.
        if (PLATFORM_VERSION != 3) {
            String tenantAccount = EMMUtils.getTenantAccount(context);
            if (EMMUtils.isAppFirstStart(tenantAccount)) {
                mEMM.cbHandler.send2Callback(null, 24);
                return;
            }
            try {
                // loginJson is modified in place, so a pending CA login in mTempLoginInfo already
                // holds these fields if it is resumed later.
                loginJson.put("tenantAccount", tenantAccount);
                loginJson.put("softToken",
                        EMMTokenUtils.getSoftToken(context, wData));
                loginJson.put("appId", wData.m_appId);
                loginJson = EMMDataMgr.putDataToJsonObj(loginJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Login uses request code 3 and is the only request here that passes certificate info to
        // the thread.
        sEmmThread = EMMThread.getPostThread(context, handler, wData,
                3, loginJson, mCertInfo);
        sEmmThread.start();
    }

    /*
     * 修改密码
     */
    public void changePassword(Context context, EMMWWidgetData wData,
                               EMMHandler handler, JSONObject changePwdJson) {
        JSONObject jsonData = null;
        // The non-3 path adds both access and soft tokens before wrapping; if a JSON error happens
        // there, jsonData stays null and is sent as null.
        if (PLATFORM_VERSION != 3) {
            try {
                changePwdJson.put("accessToken",
                        EMMTokenUtils.getAccessTokenByAppId(context,
                                wData.m_appId));
                changePwdJson.put("softToken",
                        EMMTokenUtils.getSoftToken(context, wData));
                jsonData = EMMDataMgr.putDataToJsonObj(changePwdJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // On version 3 the caller's object is sent unchanged.
            jsonData = changePwdJson;
        }
        sEmmThread = EMMThread.getPostThread(context, handler, wData,
                11, jsonData);
        sEmmThread.start();
    }

    /*
     * SSO认证
     */
    public void ssoLogin(Context context, EMMWWidgetData wData,
                         EMMHandler handler, JSONObject ssoLoginJson) {
        // SSO, bind and unbind all follow the same pattern: add the soft token, wrap on the non-3
        // path, then POST with their own request code (4, 5 and 13).
        if (PLATFORM_VERSION != 3) {
            try {
                ssoLoginJson.put("softToken",
                        EMMTokenUtils.getSoftToken(context, wData));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ssoLoginJson = EMMDataMgr.putDataToJsonObj(ssoLoginJson);
        }
        sEmmThread = EMMThread.getPostThread(context, handler, wData,
                4, ssoLoginJson);
        sEmmThread.start();
    }

    /*
     * 站内绑定
     */
    public void bindUserRelation(Context context, EMMWWidgetData wData,
                                 EMMHandler handler, JSONObject bindUser) {
        if (PLATFORM_VERSION != 3) {
            try {
                bindUser.put("softToken",
                        EMMTokenUtils.getSoftToken(context, wData));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            bindUser = EMMDataMgr.putDataToJsonObj(bindUser);
        }
        sEmmThread = EMMThread.getPostThread(context, handler, wData,
                5, bindUser);
        sEmmThread.start();
    }

    /*
     * 站内解绑定
     */
    public void releaseUserRelation(Context context, EMMWWidgetData wData,
                                    EMMHandler handler, JSONObject releaseJson) {
        if (PLATFORM_VERSION != 3) {
            try {
                releaseJson.put("softToken",
                        EMMTokenUtils.getSoftToken(context, wData));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            releaseJson = EMMDataMgr.putDataToJsonObj(releaseJson);
        }
        sEmmThread = EMMThread.getPostThread(context, handler, wData,
                13, releaseJson);
        sEmmThread.start();
    }

    /*
     * 验证码校验
     */
    public void validateCode(Context context, EMMWWidgetData wData,
                             EMMHandler handler, JSONObject validateInfo) {
        // Validation, bind validation and other-tenant binding (codes 6, 8 and 7) send the
        // caller's JSON as is, with no tokens and no wrapping.
        sEmmThread = EMMThread.getPostThread(context, handler, wData,
                6, validateInfo);
        sEmmThread.start();
    }

    /*
     * 验证码校验后跟新绑定规则
     */
    public void validateBindCode(Context context, EMMWWidgetData wData,
                                 EMMHandler handler, JSONObject bindValidateInfo) {
        sEmmThread = EMMThread.getPostThread(context, handler, wData,
                8, bindValidateInfo);
        sEmmThread.start();
    }

    /*
     * 手机绑定_其他租户信息
     */
    public void boundOtherInfo(Context context, EMMWWidgetData wData,
                               EMMHandler handler, JSONObject otherInfo) {
        sEmmThread = EMMThread.getPostThread(context, handler, wData,
                7, otherInfo);
        sEmmThread.start();
    }

    /*
     * 注销
     */
    public void logout(Context context, EMMWWidgetData wData,
                       EMMHandler handler, JSONObject logoutInfo) {
        try {
            // When no logout info is given, a new object is built holding only the access token
            // for this app; a caller-supplied object is expected to carry its own.
            if (logoutInfo == null) {
                logoutInfo = new JSONObject();
                logoutInfo.put("accessToken",
                        EMMTokenUtils.getAccessTokenByAppId(context,
                                wData.m_appId));
            }
            // The soft token and the wrapping are added on the non-3 path, whether the info was
            // supplied or built here.
            if (PLATFORM_VERSION != 3) {
                logoutInfo.put("softToken",
                        EMMTokenUtils.getSoftToken(context, wData));
                logoutInfo = EMMDataMgr.putDataToJsonObj(logoutInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sEmmThread = EMMThread.getPostThread(context, handler, wData,
                9, logoutInfo);
        sEmmThread.start();
    }

    /*
     * 获取图形验证码
     */
    public void getVerificationImage(Context context, EMMWWidgetData wData,
                                     EMMHandler handler) {
        JSONObject jsonData = null;
        // On version 3 no body is built, so the request code 10 thread gets null data.
        if (PLATFORM_VERSION != 3) {
            JSONObject json = new JSONObject();
            try {
                json.put("softToken", EMMTokenUtils.getSoftToken(context, wData));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonData = EMMDataMgr.putDataToJsonObj(json);
        }
        sEmmThread = EMMThread.getPostThread(context, handler, wData,
                10, jsonData);
        sEmmThread.start();
    }

    /*
     * APP分析
     */
    public void setEvent(String appId, String inEventID, String inAttri) {
        AnalyticsAgent.setEvent(appId, inEventID, inAttri);
    }

    public void beginEvent(String appId, String inEventID, String inKey,
                           String inAttri) {
        AnalyticsAgent.beginEvent(appId, inEventID, inKey, inAttri);
    }

    public void endEvent(String appId, String inEventID, String inKey) {
        AnalyticsAgent.endEvent(appId, inEventID, inKey);
    }

    /*
     * 获取在线参数
     */
    public String getOnlineParams(Context context, String mSPName) {
        // Reads the saved appParam entry from the named preference file and returns "" if it is
        // missing.
        return SharedPrefUtils.getString(context, mSPName, "appParam", "");
    }

    /*
     * 获取accessToken
     */
    public String getAccessToken(Context context, String appId) {
        return EMMTokenUtils.getAccessTokenByAppId(context, appId);
    }

    /*
     * 移除accessToken
     */
    public void removeAccessToken(Context context, String appId) {
        EMMTokenUtils.removeAccessTokenByAppId(context, appId);
    }

    /**
     * 返回被禁用的插件
     *
     * @param context
     * @param handler
     */
    public void getDisablePlugins(Context context, EMMHandler handler, String mSPName) {
        // Answers immediately from preferences with code 12 and no network request;
        // getDisableWindows does the same with code 13.
        handler.send2Callback(SharedPrefUtils.getString(context, mSPName,
                "disablePlugins", ""), 12);
    }

    /**
     * 返回被禁用的窗口
     *
     * @param context
     * @param handler
     */
    public void getDisableWindows(Context context, EMMHandler handler, String mSPName) {
        handler.send2Callback(SharedPrefUtils.getString(context, mSPName,
                "disableWindows", ""), 13);
    }

    /*
     * 获取应用信息
     */
    public String getWidgetInfo(Context context, EMMWWidgetData mCurWData) {
        // Builds a JSON object with appId, channelCode, version and appKey from the widget; a JSON
        // error returns the empty string.
        String widgetInfo = "";
        try {
            widgetInfo = new JSONStringer().object().key("appId")
                    .value(mCurWData.m_appId).key("channelCode")
                    .value(mCurWData.m_channelCode).key("version")
                    .value(mCurWData.m_ver).key("appKey")
                    .value(mCurWData.m_appkey).endObject().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return widgetInfo;
    }

    /*
     * 获取应用上报结果
     */
    public String getWidgetReportResult(Context context,
                                        EMMWWidgetData mCurWData) {
        return EMMUtils.getWidgetReportResult(context, mCurWData);
    }

    /*
     * 获取软令牌
     */
    public String getSoftToken(Context context, EMMWWidgetData mCurWData) {
        return EMMTokenUtils.getSoftToken(context, mCurWData);
    }

    /**
     * 加密文件接口
     *
     * @param mCurWData
     * @param handler
     * @param path
     */
    public void fileEncrypt(final Context context, final EMMWWidgetData mCurWData,
                            final EMMHandler handler, final String path) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... parm) {
                // Path parsing runs on the background thread; an empty result counts as a bad path
                // and gives an empty callback on code 15.
                String newPath = EMMDataMgr.parsePath(context, mCurWData, path);
                if (TextUtils.isEmpty(newPath)) {
                    LogUtils.logDebugO(true, "fileEncrypt: path--> " + newPath + " <--format error");
                    handler.send2Callback("", 15);
                } else {
                    File file = new File(newPath);
                    boolean isSuccess = FileEncryption.encryptFile(file);
                    // On success, the callback gets the absolute path of the file that was
                    // encrypted; on failure it gets an empty string, so callers test for an empty
                    // value.
                    handler.send2Callback(isSuccess ? file.getAbsolutePath() : "",
                            15);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        }.execute();
    }

    /**
     * 解密文件接口
     *
     * @param mCurWData
     * @param handler
     * @param srcPath
     * @param dstPath
     */
    public void fileDecrypt(final Context context, final EMMWWidgetData mCurWData,
                            final EMMHandler handler, final String srcPath, final String dstPath) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... parm) {
                // Blank input paths are rejected before parsing, and parsed paths are checked
                // again, each failure giving an empty result on code 16.
                if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(dstPath)) {
                    LogUtils.logDebugO(true, "fileDecrypt: srcPath--> " + srcPath + " <--  dstPath--> " + dstPath + " <--path params error");
                    handler.send2Callback("", 16);
                } else {
                    String srcPathParse = EMMDataMgr.parsePath(context, mCurWData, srcPath);
                    String dstPathParse = EMMDataMgr.parsePath(context, mCurWData, dstPath);

                    if (TextUtils.isEmpty(srcPathParse) || TextUtils.isEmpty(dstPathParse)) {
                        LogUtils.logDebugO(true, "fileDecrypt: srcPath--> " + srcPathParse + " <--  dstPath--> " + dstPathParse + " <--format error");
                        handler.send2Callback("", 16);
                    } else {
                        File srcFile = new File(srcPathParse);
                        File dstFile = new File(dstPathParse);

                        boolean isSuccess;
                        // When source and destination resolve to the same path, the file is
                        // decrypted in place; otherwise the plain copy is written to the
                        // destination.
                        if (srcPathParse.equals(dstPathParse)) {
                            isSuccess = FileEncryption.decryptFile(srcFile);
                        } else {
                            isSuccess = FileEncryption.decryptFileTo(srcFile, dstFile);
                        }
                        // Reports the destination path on success, which is the same as the source
                        // in the in-place case.
                        handler.send2Callback(isSuccess ? dstFile.getAbsolutePath() : "",
                                16);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        }.execute();
    }

    /**
     * 获取租户帐号
     *
     * @param mContext
     * @return 租户帐号
     */
    public String getTenantAccount(Context mContext) {
        // Reads the account that widgetStartup saved through EMMUtils.saveTenantAccount.
        return EMMUtils.getTenantAccount(mContext);
    }

    /**
     * 日志输出
     *
     * @param context
     */
    public void outputLogFile(Context context) {
        LogUtils.outputLogcatInfo(context);
    }

    private static class EMMAgentHandler {

        /**
         * Built when the holder class is first loaded, which gives one instance without locking in
         * getInstance.
         */
        private static final EMMAgent sInstance = new EMMAgent();

    }

    /**
     * 释放资源
     */
    public void clear() {
        // Only the last started thread is held, so earlier requests keep running; the reference is
        // cleared afterwards so a second clear does nothing.
        if (sEmmThread != null) {
            try {
                // finish is called before interrupt so the thread has both signals before the
                // reference is dropped; any exception is printed and the reference is left as it
                // was.
                sEmmThread.finish();
                sEmmThread.interrupt();
                sEmmThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void finishWidget(String inResultInfo, String appId) {
        // Passes the result to the EUExEMM kept by setEUExEMMInstance with false as the last
        // argument, so that instance must already be set.
        mEMM.finishWidget(inResultInfo, appId, false);
    }
}
