/*
 * Keeps the server endpoint URLs as static strings that stay empty until initUrl builds them from
 * a host prefix; each getter returns the current value. The path layout follows
 * EMMAgent.PLATFORM_VERSION: version 3 uses shorter paths without the /user segment, every other
 * value uses the /user/ forms.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.http;

import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;

public class EMMURLMgr {
    // IP和端口 需在初始化时设置

    private static String URL_START_REPORT = "";
    private static String URL_ERROR_REPORT = "";
    private static String URL_EVENT_REPORT = "";
    private static String URL_GET_LOGIN_PROPERTY = "";
    private static String URL_REGIST = "";
    private static String URL_LOGIN = "";
    private static String URL_LOGIN_INTERFACE = "";
    private static String URL_QUERY_CERT = "";
    private static String URL_SSO_LOGIN = "";
    private static String URL_BIND_USER_RELATION = "";
    private static String URL_RELEASE_USER_RELATION = "";
    private static String URL_VALIDATE_CODE = "";
    private static String URL_BOUND_OTHER_INFO = "";
    private static String URL_VALIDATE_BIND_CODE = "";
    private static String URL_LOGOUT = "";
    //获取验证码图片
    private static String URL_GET_VERIFICATION_IMAGE = "";
    //修改密码
    private static String URL_CHANGE_PASSWORD = "";
    //版本更新控制
    private static String URL_UPDATE_STRATEGY="";

    public static void initUrl(String urlHost) {
        LogUtils.logDebug(true, "initUrl widget_startup_report_host:"
                + urlHost);
        URL_START_REPORT = urlHost + "/widgetStartup/postData/";
        if(EMMAgent.PLATFORM_VERSION != 3){
            URL_GET_LOGIN_PROPERTY=urlHost+"/user/form";
            URL_LOGIN=urlHost+"/user/login/";
            // Unlike the other fields this holds only the path, with no host prefix.
            URL_LOGIN_INTERFACE="/user/login/";
            URL_CHANGE_PASSWORD=urlHost+"/user/changePassword/";
            URL_REGIST=urlHost+"/user/register";
            URL_SSO_LOGIN=urlHost+"/user/ssoLogin/";
            URL_BIND_USER_RELATION=urlHost+"/user/bindUserRelation/";
            URL_RELEASE_USER_RELATION = urlHost + "/user/releaseUserRelation";
            URL_LOGOUT=urlHost+"/user/logout/";
            URL_GET_VERIFICATION_IMAGE=urlHost+"/validateCode/getValidateCode";
        }else{
            // The {appId} placeholder is kept as literal text; initUrl does not substitute it.
            URL_GET_LOGIN_PROPERTY=urlHost+"/{appId}/form";
            URL_LOGIN=urlHost+"/login/";
            URL_LOGIN_INTERFACE="/login/";
            URL_CHANGE_PASSWORD=urlHost+"/changePassword/";
            URL_REGIST=urlHost+"/registe";
            URL_SSO_LOGIN=urlHost+"/ssoLogin/";
            URL_BIND_USER_RELATION=urlHost+"/bindUserRelation/";
            URL_RELEASE_USER_RELATION=urlHost+"/releaseUserRelation/";
            URL_LOGOUT=urlHost+"/logout/";
            // On version 3 the URL ends with softToken=, so a token value is meant to be appended
            // directly.
            URL_GET_VERIFICATION_IMAGE=urlHost+"/validateCode/getValidateCode?softToken=";
        }

        // Ends with checkCode=, so the code value is appended directly to this string.
        URL_QUERY_CERT=urlHost+"/certManage/downLoadCert?checkCode=";
        URL_VALIDATE_CODE=urlHost+"/validateCode/";
        URL_BOUND_OTHER_INFO=urlHost+"/bound/";
        URL_VALIDATE_BIND_CODE=urlHost+"/validateBindCode/";
        // {strategyId} stays as literal placeholder text, like {appId} above.
        URL_UPDATE_STRATEGY=urlHost+"/updateStrategy/{strategyId}";
        URL_ERROR_REPORT = urlHost+"/anError/byFile/";
        URL_EVENT_REPORT = urlHost+"/anEvent/byFile/";
    }

    public static String getUrlStartReport() {
        return URL_START_REPORT;
    }

    public static String getUrlErrorReport() {
        return URL_ERROR_REPORT;
    }

    public static String getUrlEventReport() {
        return URL_EVENT_REPORT;
    }
    public static String getUrlGetLoginProperty() {
        return URL_GET_LOGIN_PROPERTY;
    }
    public static String getUrlRegist() {
        return URL_REGIST;
    }
    public static String getUrlLogin() {
        return URL_LOGIN;
    }
    /**
     * Returns the bare login path, not a full URL.
     */
    public static String getUrlLoginInterface(){return URL_LOGIN_INTERFACE;}
    public static String getUrlQueryCert(){
        return URL_QUERY_CERT;
    }
    public static String getUrlSsoLogin() {
        return URL_SSO_LOGIN;
    }
    public static String getUrlBindUserRelation() {
        return URL_BIND_USER_RELATION;
    }
    public static String getUrlReleaseUserRelation() {
        return URL_RELEASE_USER_RELATION;
    }
    public static String getUrlValidateCode() {
        return URL_VALIDATE_CODE;
    }
    public static String getUrlBoundOtherInfo() {
        return URL_BOUND_OTHER_INFO;
    }
    public static String getUrlValidateBindCode() {
        return URL_VALIDATE_BIND_CODE;
    }
    public static String getUrlLogout() {
        return URL_LOGOUT;
    }
    public static String getUrlGetVerificationImage() {
        return URL_GET_VERIFICATION_IMAGE;
    }
    public static String getUrlChangePassword() {
        return URL_CHANGE_PASSWORD;
    }

    public static String getUrlUpdateStrategy(){
        return URL_UPDATE_STRATEGY;
    }

}
