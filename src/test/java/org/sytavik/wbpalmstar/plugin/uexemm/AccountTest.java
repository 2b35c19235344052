package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.example.EmmExample;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.HexConverter;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;

import emmstandin.EmmServer;

public class AccountTest extends EmmTestCase {

    private static int sSeq;

    private String tenant;

    @Test
    public void loginPropertyComesFromServerOnlineAndFromSavedPropertyOffline() throws Exception {
        mainApp.getJSONObject("loginProperty").put("loginType", "sms");
        start();
        emm.getLoginProperty(args(""));
        JSONObject online = ok("cbGetLoginProperty");
        assertEquals("sms", online.getJSONObject("info").getString("loginType"));

        emm.getLoginProperty(js("isGetOfflineData", true));
        assertNull(awaitCallback("cbGetLoginProperty"));
        emm.saveLoginProperty(args("{\"loginType\":\"saved\"}"));
        emm.getLoginProperty(js("isGetOfflineData", true));
        assertEquals("saved", json("cbGetLoginProperty").getString("loginType"));
        emm.getLoginProperty(js("isGetOfflineData", false));
        assertEquals("sms", ok("cbGetLoginProperty").getJSONObject("info").getString("loginType"));

        EmmExample.setNetwork(false);
        emm.getLoginProperty(args(""));
        JSONObject offline = json("cbGetLoginProperty");
        assertEquals("saved", offline.getString("loginType"));
        assertEquals("true", offline.getString("isOfflineLogin"));
    }

    @Test
    public void registeredUserLogsInAndNameIsTakenOnce() throws Exception {
        start();
        String user = newUser("pw1");
        emm.regist(js("loginName", user, "password", "pw2"));
        assertFail("user exists", "cbRegist");
        assertEquals(user, login("loginName", user, "password", "pw1").getJSONObject("info").getString("loginName"));
    }

    @Test
    public void offlineLoginAnswersStoredResultOfLastSuccessfulOnlineLogin() throws Exception {
        start();
        String user = newUser("pw1");
        JSONObject online = login("loginName", user, "password", "pw1", "domainName", "corp", "isFirstLogin", true);
        String hash = SharedPrefUtils.getString(activity, "loginInfo", "corp");
        assertNotEquals(MD5Encryption.getMD5Code(js("loginName", user, "password", "pw1", "domainName", "corp")[0]), hash);
        online = login("loginName", user, "password", "pw1", "domainName", "corp");
        assertNotEquals(hash, SharedPrefUtils.getString(activity, "loginInfo", "corp"));
        String token = online.getJSONObject("info").getString("accessToken");
        emm.login(js("loginName", user, "password", "wrong", "domainName", "corp"));
        assertFail("wrong password", "cbLogin");
        String noDomain = login("loginName", user, "password", "pw1").getJSONObject("info").getString("accessToken");
        String stored = SharedPrefUtils.getString(activity, "loginResult", "corp");
        assertFalse(stored.contains(token));
        assertFalse(new String(HexConverter.hexStringToBinary(stored), StandardCharsets.UTF_8).contains(token));

        EmmExample.setNetwork(false);
        emm.login(js("loginName", user, "password", "pw1", "domainName", "corp"));
        JSONObject offline = ok("cbLogin");
        assertEquals(token, offline.getJSONObject("info").getString("accessToken"));
        assertEquals("true", offline.getString("isOfflineLogin"));
        emm.login(js("loginName", user, "password", "wrong", "domainName", "corp"));
        assertFail(EUExUtil.getString("plugin_uexemm_offline_login_error"), "cbLogin");
        emm.login(js("loginName", user, "password", "pw1", "domainName", "other"));
        assertFail(EUExUtil.getString("plugin_uexemm_offline_login_error"), "cbLogin");
        assertEquals(noDomain, login("loginName", user, "password", "pw1").getJSONObject("info").getString("accessToken"));
    }

    @Test
    public void changedPasswordReplacesOldOne() throws Exception {
        start();
        String user = newUser("pw1");
        login("loginName", user, "password", "pw1");
        emm.changePassword(js("oldPassword", "bad", "newPassword", "pw2"));
        assertFail("wrong password", "cbChangePassword");
        emm.changePassword(js("oldPassword", "pw1", "newPassword", "pw2"));
        ok("cbChangePassword");
        emm.login(js("loginName", user, "password", "pw1"));
        assertFail("wrong password", "cbLogin");
        login("loginName", user, "password", "pw2");
    }

    @Test
    public void ssoLoginTradesLiveTokenForNewSavedOne() throws Exception {
        start();
        String user = newUser("pw1");
        String first = login("loginName", user, "password", "pw1").getJSONObject("info").getString("accessToken");
        emm.ssoLogin(js("accessToken", first));
        String second = ok("cbSsoLogin").getJSONObject("info").getString("accessToken");
        assertNotEquals(first, second);
        assertEquals(second, emm.getAccessToken(null));
        emm.ssoLogin(js("accessToken", "not-a-session"));
        assertFail("invalid accessToken", "cbSsoLogin");
    }

    @Test
    public void boundRelationIsReleasedOnce() throws Exception {
        start();
        String user = newUser("pw1");
        emm.bindUserRelation(js("loginName", user, "password", "bad", "relationName", "hr"));
        assertFail("wrong password", "cbBindUserRelation");
        emm.bindUserRelation(js("loginName", user, "password", "pw1", "relationName", "hr"));
        JSONObject bound = ok("cbBindUserRelation").getJSONObject("info");
        assertEquals("hr", bound.getString("relationName"));
        assertEquals(bound.getString("accessToken"), emm.getAccessToken(null));
        emm.releaseUserRelation(js("loginName", user, "relationName", "hr"));
        assertEquals("hr", ok("cbReleaseUserRelation").getJSONObject("info").getString("relationName"));
        emm.releaseUserRelation(js("loginName", user, "relationName", "hr"));
        assertFail("no such relation", "cbReleaseUserRelation");
    }

    @Test
    public void validateCodesAcceptOnlyCodeOfLastImage() throws Exception {
        start();
        String softToken = emm.getSoftToken(null);
        emm.getVerificationImage(args());
        ok("cbGetVerificationImage");
        String code = EmmServer.lastValidateCode(softToken);
        assertNotNull(code);
        emm.validateCode(js("validateCode", code + "0"));
        assertEquals(1, json("cbValidateCode").getInt("ret"));
        emm.validateCode(js("validateCode", code));
        assertEquals(softToken, ret0("cbValidateCode").getString("softToken"));

        String user = newUser("pw1");
        emm.validateBindCode(js("validateCode", code, "loginName", user));
        ret0("cbValidateBindCode");
        assertTrue(server().isBindValidated(user));
        emm.bindUserRelation(js("loginName", user, "password", "pw1", "relationName", "sales"));
        ok("cbBindUserRelation");
        emm.boundOtherInfo(js("loginName", user));
        assertEquals("[\"sales\"]", ret0("cbBoundOtherInfo").getJSONArray("relations").toString());
    }

    @Test
    public void loggedOutTokenIsRefused() throws Exception {
        start();
        String user = newUser("pw1");
        String token = login("loginName", user, "password", "pw1").getJSONObject("info").getString("accessToken");
        emm.logout(args());
        assertEquals(user, ret0("cbLogout").getString("loginName"));
        emm.logout(js("accessToken", token));
        assertEquals("invalid accessToken", json("cbLogout").getString("msg"));
        emm.ssoLogin(js("accessToken", token));
        assertFail("invalid accessToken", "cbSsoLogin");
    }

    @Test
    public void verificationImageIsSavedAsPngFile() throws Exception {
        start();
        emm.getVerificationImage(args());
        File image = new File(ok("cbGetVerificationImage").getJSONObject("info").getString("imagePath"));
        assertTrue(image.isFile());
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        assertArrayEquals(png, Arrays.copyOf(Files.readAllBytes(image.toPath()), 4));
        assertNotNull(EmmServer.lastValidateCode(emm.getSoftToken(null)));
    }

    @Test
    public void accessTokenSoftTokenAndTenantAccountAreKept() throws Exception {
        start();
        assertEquals(tenant, emm.getTenantAccount(null));
        String softToken = emm.getSoftToken(null);
        assertTrue(softToken.matches("[0-9a-f]{32}"));
        assertEquals(softToken, lastReport(APP_ID).getString("softToken"));

        assertEquals("", emm.getAccessToken(null));
        String user = newUser("pw1");
        String token = login("loginName", user, "password", "pw1").getJSONObject("info").getString("accessToken");
        assertEquals(token, emm.getAccessToken(null));
        emm.removeAccessToken(null);
        assertEquals("", emm.getAccessToken(null));
    }

    @Test
    public void callsBeforeTenantAccountAskForIt() throws Exception {
        createPlugin();
        assertNull(awaitCallback("onNeedTenantAccount"));
        assertEquals("", emm.getTenantAccount(null));
        emm.getLoginProperty(args(""));
        assertNull(awaitCallback("onNeedTenantAccount"));
        emm.regist(js("loginName", unique("user"), "password", "pw1"));
        assertNull(awaitCallback("onNeedTenantAccount"));
        emm.login(js("loginName", "nobody", "password", "pw1"));
        assertNull(awaitCallback("onNeedTenantAccount"));
        emm.widgetStartup(js("tenantAccount", ""));
        assertNull(awaitCallback("onNeedTenantAccount"));

        tenant = unique("tenant");
        emm.widgetStartup(js("tenantAccount", tenant));
        ok("cbWidgetStartup");
        assertEquals(tenant, emm.getTenantAccount(null));
        emm.getLoginProperty(args(""));
        ok("cbGetLoginProperty");
    }

    @Test
    public void softTokenWithoutDeviceIdReportsErrorAndIsNotKept() throws Exception {
        WifiInfo noMac = ShadowWifiInfo.newInstance();
        shadowOf(noMac).setMacAddress(null);
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(noMac);
        start();
        JSONObject error = json("onSoftTokenError");
        assertEquals("fail", error.getString("status"));
        assertEquals(EUExUtil.getString("plugin_uexemm_get_soft_token_error_info"),
                error.getJSONObject("info").getString("errorInfo"));
        String withoutId = emm.getSoftToken(null);

        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        String withId = emm.getSoftToken(null);
        assertNotEquals(withoutId, withId);
        shadowOf(wifi).setConnectionInfo(noMac);
        assertEquals(withId, emm.getSoftToken(null));
    }

    @Test
    public void gettersReadWhatStartReportStoredForMainAndSubWidget() throws Exception {
        JSONObject sub = new JSONObject(mainApp.toString()).put("appParam", "{\"sub\":\"1\"}")
                .put("widgetPlugins", "uexMap").put("widgetWnds", "sub_window");
        apps.getJSONObject("apps").put("20003", sub);
        start();
        assertEquals(mainApp.getString("appParam"), emm.getOnlineParams(null));
        assertEquals(mainApp.getString("widgetPlugins"), new JSONObject(emm.getWidgetReportResult(null)).getString("widgetPlugins"));
        JSONObject info = new JSONObject(emm.getWidgetInfo(null));
        assertEquals(APP_ID, info.getString("appId"));
        assertEquals(EmmExample.APP_KEY, info.getString("appKey"));
        assertEquals(EmmExample.CHANNEL, info.getString("channelCode"));
        assertEquals("1.0", info.getString("version"));
        assertDisabled("uexCamera", "secret_window");

        File path = new File(activity.getFilesDir(), "widgets/20003");
        emm.setCurrentWidget("20003", EmmExample.APP_KEY, EmmExample.CHANNEL, "2.1", "sub", path.getAbsolutePath(), 1);
        emm.widgetStartup(js("tenantAccount", tenant));
        await("sub widget report saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !SharedPrefUtils.getString(activity, "saveData20003", "disableWindows").isEmpty();
            }
        });
        assertEquals("{\"sub\":\"1\"}", emm.getOnlineParams(null));
        assertEquals("uexMap", new JSONObject(emm.getWidgetReportResult(null)).getString("widgetPlugins"));
        assertEquals("2.1", new JSONObject(emm.getWidgetInfo(null)).getString("version"));
        assertDisabled("uexMap", "sub_window");

        emm.setCurrentWidget(APP_ID, EmmExample.APP_KEY, EmmExample.CHANNEL, "1.0", "main",
                new File(activity.getFilesDir(), "widget").getAbsolutePath(), 0);
        assertEquals(mainApp.getString("appParam"), emm.getOnlineParams(null));
        assertDisabled("uexCamera", "secret_window");
    }

    private void start() throws Exception {
        tenant = unique("tenant");
        saveTenant(tenant);
        createPlugin();
        ok("onStartReport");
    }

    private static String unique(String prefix) {
        return prefix + System.nanoTime() + "-" + (++sSeq);
    }

    private static String[] js(Object... keysAndValues) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return args(json.toString());
    }

    private String newUser(String password) throws Exception {
        String user = unique("user");
        emm.regist(js("loginName", user, "password", password));
        assertEquals(user, ok("cbRegist").getJSONObject("info").getString("loginName"));
        return user;
    }

    private JSONObject login(Object... keysAndValues) throws Exception {
        emm.login(js(keysAndValues));
        return ok("cbLogin");
    }

    private JSONObject json(String callback) throws Exception {
        String data = awaitCallback(callback);
        assertNotNull(callback + " gave null", data);
        return new JSONObject(data);
    }

    private JSONObject ok(String callback) throws Exception {
        JSONObject json = json(callback);
        assertEquals(callback + ": " + json, "ok", json.getString("status"));
        return json;
    }

    private void assertFail(String info, String callback) throws Exception {
        JSONObject json = json(callback);
        assertEquals("fail", json.getString("status"));
        assertEquals(info, json.getString("info"));
    }

    private JSONObject ret0(String callback) throws Exception {
        JSONObject json = json(callback);
        assertEquals(callback + ": " + json, 0, json.getInt("ret"));
        return json.getJSONObject("data");
    }

    private void assertDisabled(String plugins, String windows) throws Exception {
        emm.getDisablePlugins(null);
        assertEquals(plugins, awaitCallback("cbGetDisablePlugins"));
        emm.getDisableWindows(null);
        assertEquals(windows, awaitCallback("cbGetDisableWindows"));
    }

    private JSONObject lastReport(String appId) throws Exception {
        List<JSONObject> reports = server().getReports();
        for (int i = reports.size() - 1; i >= 0; i--) {
            if (appId.equals(reports.get(i).optString("appId"))) {
                return reports.get(i);
            }
        }
        fail("no report for " + appId);
        return null;
    }
}
