package org.sytavik.wbpalmstar.plugin.uexemm.vo;

/**
 * 政务证书(CA)登录信息
 */
public class AppCanCertVO {
    public boolean isCaAuth = false;
    public String certPwd;
    public String caUrl;
    public String userName;
    public String certPath;
}
