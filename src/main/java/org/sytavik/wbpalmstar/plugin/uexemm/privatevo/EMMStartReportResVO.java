/*
 * Carries the response of the start report: public string fields for update, plugin, window and
 * upgrade settings, plus a screen-shot flag. Fields are assigned directly or through one of three
 * constructors. WidgetPatchDownloadTask reads pkgType, forceUpdate and needConfirm from this
 * object, and passes it on to GrayRelease when a patch download fails.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.privatevo;

public class EMMStartReportResVO {
    //更新状态：ok有更新，noNeed无需更新
    public String status;
    //信息
    public String info;
    //是否推送消息：1推送消息，0 不推送消息
    public String pushMes = "1";
    //widget升级：0 不升级，1 升级
    //0-关闭应用（判断内核更新） 1-提示 2-下载并升级（用于两段式升级）[增量升级标识]
    public String widgetStatus;
    //平台上获取参数的方式
    public String reportMethod;
    public String mySpaceStatus;
    //mySpace更多应用：0 不显示更多应用，1显示更多应用
    public String mySpaceMoreApp;
    //widget首页广告：0 关闭，1 开启
    public String widgetAdStatus;
    //向第三方传递的先关参数
    public String appParam;
    //擦除缓存数据（预留）
    public String eraseData;
    //策略ID集合
    public String strategyId;
    //新版本
    public String newVersion;
    //新版本的app地址
    public String newAppUrl;
    //升级包类型
    public String pkgType;
    //授权认证方式 0-服务器认证 1-令牌认证
    public String authType;
    //0-被停用的应用（关闭所有Plugin） 1-未被停用的应用（开启所有plugin）
    public String widgetPlugins;
    //0-被停用的应用（关闭所有窗口） 1-未被停用的应用（开启所有窗口）
    public String widgetWnds;
    //是否需要二次确认 0-不用确认直接安装 1-需要确认
    public String needConfirm;
    //是否强制更新 0-不提示下载新包,允许用户继续使用当前的版本 1-提示下载新包不可以继续使用当前版本
    public String forceUpdate;
    //审核方式 0-免审核模式 1-先审核后发布
    public String auditType;
    //更新说明
    public String updateHints;
    //应用关闭提示信息
    public String closeHints;
    //是否允许app内做截屏
    public boolean enableScreenShot=true;

    /**
     * Leaves every field null except pushMes, which defaults to "1", and enableScreenShot, which
     * defaults to true.
     */
    public EMMStartReportResVO() {
    }

    /**
     * Sets only the strategy ID and the new version; pushMes stays "1", enableScreenShot stays
     * true, and the other fields stay null.
     */
    public EMMStartReportResVO(String strategyId, String newVersion) {
        this.strategyId = strategyId;
        this.newVersion = newVersion;
    }

    /**
     * Assigns every field, including pushMes and enableScreenShot, so their defaults are
     * overwritten. strategyId and newVersion come near the end of the parameter list rather than
     * in their place among the fields, so callers must follow the parameter order, not the field
     * order.
     */
    public EMMStartReportResVO(String status, String info, String pushMes, String widgetStatus,
                               String reportMethod, String mySpaceStatus, String mySpaceMoreApp,
                               String widgetAdStatus, String appParam, String eraseData,
                               String newAppUrl, String pkgType, String authType,
                               String widgetPlugins, String widgetWnds,
                               String needConfirm, String forceUpdate, String auditType, String updateHints,
                               String closeHints, String strategyId, String newVersion,boolean enableScreenShot) {
        this.status = status;
        this.info = info;
        this.pushMes = pushMes;
        this.widgetStatus = widgetStatus;
        this.reportMethod = reportMethod;
        this.mySpaceStatus = mySpaceStatus;
        this.mySpaceMoreApp = mySpaceMoreApp;
        this.widgetAdStatus = widgetAdStatus;
        this.appParam = appParam;
        this.eraseData = eraseData;
        this.newAppUrl = newAppUrl;
        this.pkgType = pkgType;
        this.authType = authType;
        this.widgetPlugins = widgetPlugins;
        this.widgetWnds = widgetWnds;
        this.needConfirm = needConfirm;
        this.forceUpdate = forceUpdate;
        this.auditType = auditType;
        this.updateHints = updateHints;
        this.closeHints = closeHints;
        this.strategyId = strategyId;
        this.newVersion = newVersion;
        this.enableScreenShot = enableScreenShot;
    }
}
