/*
 * Runs one request to the EMM server on a background thread, choosing the work by the thread type
 * given to one of the static factories, and reports the outcome through mHandler or a JS callback.
 * Type 0 runs the startup report: it posts the widget's authorization data with up to three
 * attempts, then applies what the server answers (data erase, push switch, upgrade, widget status,
 * app params, disabled plugins and windows, analytics threads). The other types each send a single
 * request (login, register, SSO, binding, codes, verification image, password change, certificate
 * download) and pass the raw or converted answer on with a fixed callback code. The context and
 * the sub-widget broadcast receiver are static, so all instances share them, and server URLs are
 * initialized once per process by the first constructor. When an upgrade is offered, the worker
 * blocks in wait() on itself until it is notified or interrupted.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsThread;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.SubWidgetAnalyticsThread;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.EmmDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.QueryUserCertDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMURLMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.WidgetStartUpVO;
import org.sytavik.wbpalmstar.plugin.uexemm.upgrade.widgetpatch.WidgetPatchUpdate;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.DeviceInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.HttpMatchUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SafetyVerify;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SystemTime;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppCanCertVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class EMMThread extends Thread {

	/**
	 * Set by the constructor and read by the switch in run(); a value with no case only logs.
	 */
	private int mThreadType = -1;

	/**
	 * Guarded by this thread's monitor in mainWidgetCheckUpdate; while true the worker stays in
	 * wait(), and setIsWaitingForUpdate lets the update code change it.
	 */
	private boolean isWaitingForUpdate = false;

	/**
	 * Static, so each new EMMThread overwrites it and every instance, including stopSelf, uses the
	 * context of the most recently built thread.
	 */
	private static Context mContext;
	private EUExEMM.EMMHandler mHandler;
	private JSONObject mJsonData;
	private EMMWWidgetData mCurWData;
	private boolean isAutoReport;
	/**
	 * Makes EMMURLMgr.initUrl run once per process, with the host read from the first context
	 * seen; later constructions keep those URLs.
	 */
	private static boolean urlHasInit = false; // widget url has init or not
	/**
	 * Only the six-argument getPostThread and getGetCertDataThread set this; run() cases 3 and 12
	 * and queryUserCert read it.
	 */
	private AppCanCertVO mCertInfo;
	/**
	 * Used as the key for saved access tokens and substituted for {appId} in the type 1 URL on
	 * platform 3.
	 */
	private String mAppId;
	
	/**
	 * Reads wData.m_appId at once, so wData must not be null for any factory.
	 */
	private EMMThread(Context inActivity, EUExEMM.EMMHandler handler,
				EMMWWidgetData wData, int threadType) {
		if (!urlHasInit) {
			String emmHost = EMMUtils.getEMMHost(inActivity);
			EMMURLMgr.initUrl(emmHost);
			urlHasInit = true;
		}
		
		mThreadType = threadType;
		mContext = inActivity;
		mHandler = handler;
		mAppId = wData.m_appId;
		mCurWData = wData;
	}

	/**
	 * Leaves mJsonData and mCertInfo null, so it suits types whose request has no body.
	 */
	public static EMMThread getGetDataThread(Context inActivity, EUExEMM.EMMHandler handler,
			EMMWWidgetData wData, int threadType) {
		LogUtils.logDebug(true, "getGetDataThread");
		return new EMMThread(inActivity, handler, wData,
				threadType);
	}

	/**
	 * @param jsonData (Json data sent to EMM)
	 */
	public static EMMThread getPostThread(Context inActivity, EUExEMM.EMMHandler handler,
			EMMWWidgetData wData, int threadType, JSONObject jsonData) {
		// Passes a null certificate, so type 3 falls back to the plain login URL and type 12 does
		// nothing.
		return getPostThread(inActivity, handler, wData, threadType, jsonData, null);
 	}
	
	/**
	 * @param jsonData (Json data sent to EMM)
	 */
	public static EMMThread getPostThread(Context inActivity, EUExEMM.EMMHandler handler,
			EMMWWidgetData wData, int threadType, JSONObject jsonData, AppCanCertVO mCertInfo) {
		LogUtils.logDebug(true, "getPostThread");
		EMMThread thread = new EMMThread(inActivity, handler, wData,
				threadType);
		// Becomes the request body for the POST cases in run().
		thread.mJsonData = jsonData;
		thread.mCertInfo = mCertInfo;
		return thread;
	}

	public static EMMThread getGetCertDataThread(Context inActivity, EUExEMM.EMMHandler handler,
			EMMWWidgetData wData, int threadType, AppCanCertVO mCertInfo) {
		LogUtils.logDebug(true, "getGetCertDataThread");
		EMMThread thread = new EMMThread(inActivity, handler, wData, threadType);
		thread.mCertInfo = mCertInfo;
		return thread;
	}

	/**
	 * 该处的线程主要是用来处理widgetStartupThread widget startup
	 */
	public static EMMThread widgetStartupThread(final Context inActivity,
			EUExEMM.EMMHandler handler, final EMMWWidgetData wData, int threadType, boolean isAutoReport) {
		LogUtils.logDebug(true, "widgetStartupThread");
		EMMThread thread = new EMMThread(inActivity, handler, wData,
				threadType);
		// Chooses between the automatic and manual upgrade-prompt settings and between completion
		// callback codes 22 and 23.
		thread.isAutoReport = isAutoReport;
		thread.mCurWData = wData;

		// sub widget use: listen for the update ack broadcast
		if(wData.m_wgtType != 0) {
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Drops intents not aimed at this app's package; Intent.getPackage() is null
					// for broadcasts without a package, so those are dropped too.
					if (intent == null || !context.getPackageName().equals(intent.getPackage())) {
						return;
					}
					try {
						String appId = intent.getStringExtra("appId");
						String type = intent.getStringExtra("type");
						LogUtils.logDebug(true,
								"SubWidgetAnalyticsThread OnReceive: " + appId
										+ " type" + type);
						// Acts only on acknowledgements for the widget this thread was built for.
						if (intent != null && wData.m_appId.equals(appId)) {
							if ("updateCancelled".equals(type)) {
							}
							// stopSelf unregisters and nulls mReceiver, so the check below then
							// skips a second unregister.
							if ("doUpdateWithConfirm".equals(type)) {
								EMMThread.stopSelf();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Once an intent for this package arrives the receiver removes itself, so it
					// handles at most one such broadcast.
					if (mReceiver != null) {
						inActivity.unregisterReceiver(mReceiver);
						mReceiver = null;
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction("org.sytavik.emm.widgetupdate.event.ack.action");
			inActivity.registerReceiver(mReceiver, filter);
		}

		return thread;
	}
	
	private static BroadcastReceiver mReceiver;
	
	/**
	 * Nulls the field after unregistering, so a second call does nothing.
	 */
	public static void stopSelf() {
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	/**
	 * @param value
	 *            主要用来决定，当检测到最新版本后，是否在点击跟新后，弹出dialog使主线程等待
	 */
	public void setIsWaitingForUpdate(boolean value) {
		// Read under the monitor in mainWidgetCheckUpdate before it decides to wait.
		isWaitingForUpdate = value;
	}
	
	/**
	 * 检查接口返回值
	 * @param emmStatus
	 * @return
	 */
	private CheckWidgetVO checkEmmStatus(EMMStartReportResVO emmStatus, int errorCode){
		String errorMsg;
		// Starts as status true; only an "error" status while isForceConnected turns it false, and
		// without force-connect an error is only logged.
		CheckWidgetVO result = new CheckWidgetVO();
		if (EMMAgent.getAppStatus().isForceConnected) {
			if ("error".equals(emmStatus.status)) {
				
				// An empty info or the literal "error" is replaced by the localized
				// exit_message_appid text.
				if (TextUtils.isEmpty(emmStatus.info) || emmStatus.info.equalsIgnoreCase("error")) {
					errorMsg = EUExUtil.getString("exit_message_appid");
				}else {
					errorMsg = emmStatus.info;
				}
				
				handleReportStatusError(mContext, mCurWData, errorMsg, errorCode);
				
				result.status = false;
				result.info = errorMsg;
			}
		} else {
			Log.w("EMM MainWidgetReport", "Verify Cancelled ===Error Network");
		}
		
		return result;
	}
	
	/**
	 * 检查app更新wgt
	 * @param mContext
	 * @param emmStatus
	 */
	private void mainWidgetCheckUpdate(Context mContext, EMMStartReportResVO emmStatus){
		// check is showUpgrade
		boolean isShowUpgrade = false;
		if(isAutoReport){
			isShowUpgrade = EMMAgent.getEMMConfig().isShowUpgradeAuto;
		} else {
			isShowUpgrade = EMMAgent.getEMMConfig().isShowUpgradeManual;
		}
		
		// Proceeds when a new app URL exists, forceUpdate or needConfirm is not exactly "false",
		// and prompting is enabled; e.g. forceUpdate "false" and needConfirm "true" proceeds, both
		// "false" skips, and a null value counts as not "false".
		if ((!TextUtils.isEmpty(emmStatus.newAppUrl))
				&& (!"false".equals(emmStatus.forceUpdate) || !"false"
						.equals(emmStatus.needConfirm)) && isShowUpgrade) {
			
			// Set before the patch update or dialog begins, so the wait below is entered unless
			// that code clears the flag first.
			isWaitingForUpdate = true;
			
			GrayRelease.saveGrayReleaseStrategyId(mContext, emmStatus, mCurWData.m_appId);

			// patch update
			if ("patch".equals(emmStatus.pkgType)) {
				if (EMMAgent.getAppStatus().isPatchUpdate) {
					WidgetPatchUpdate.updateWidget(mContext, emmStatus, this, mHandler, mCurWData);
				} else {
					// block to update patch
					LogUtils.logDebugO(true,"emm patch updata, but isPatchUpdate is false!");
					// Cleared so the synchronized block below does not block when patch updates
					// are disabled.
					isWaitingForUpdate = false;
				}
			} else {
				//new app dialog
				EmmDialog.showNewAppDialog(mContext, emmStatus, this, mCurWData);
			}
			
			// The flag is checked under the monitor and wait() releases it; an interrupt, such as
			// from finish(), is printed and the method returns.
			synchronized (this) {
				if (isWaitingForUpdate) {
					LogUtils.logDebugO(true, "waitingForWidgetUpdateFiles");
					try {
						this.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * With the app store plugin present, the raw report JSON is forwarded by a broadcast limited
	 * to this package; otherwise the widget status is checked here when enabled.
	 */
	private void subWidgetCheckUpdate(Context context, String reportResult,
			EMMStartReportResVO emmStatus, int errorCode) {
		if (EMMUtils.isAppStorePluginExist(context)) {
			Intent intent = new Intent(EMMUtils.ACTION_WIDGET_UPDATE);
			intent.putExtra("updateInfo", reportResult);
			intent.putExtra("updateAppId",mCurWData.m_appId);
			intent.putExtra("isCheckAppStatus", EMMAgent.getAppStatus().widgetStatus);
			intent.setPackage(mContext.getPackageName());
			mContext.sendBroadcast(intent);

			LogUtils.logDebug(true, "emm startUp result:" + reportResult);
		} else {
			if (EMMAgent.getAppStatus().widgetStatus) {//true
				//ckeck status
				checkWidgetStatus(emmStatus, errorCode);
			}
		}
	}
	
	/**
	 * 检查widget状态
	 * @param emmStatus
	 * @param errorCode
	 * @return
	 */
	private CheckWidgetVO checkWidgetStatus(EMMStartReportResVO emmStatus, int errorCode){
		// Only the exact status "000" is treated as an error; any other value leaves status true.
		CheckWidgetVO result = new CheckWidgetVO();
		// check status
		if("000".equals(emmStatus.widgetStatus)){
			// widget status error
			
			String errorMsg;
			String replaceUrl = "";
			if (TextUtils.isEmpty(emmStatus.closeHints) || emmStatus.closeHints.equalsIgnoreCase("error")) {
				errorMsg = EUExUtil.getString("exit_message_server");
			}else {
				// When closeHints holds URLs, the last one is removed from the message and passed
				// separately; e.g. "Closed U" with U as the last URL found gives errorMsg "Closed
				// " and replaceUrl U, and every occurrence of U is removed.
				LinkedList<String> urlList = HttpMatchUtils.getUrlFromString(emmStatus.closeHints);
				if (urlList.size() == 0) {
					errorMsg = emmStatus.closeHints;
				} else {
					replaceUrl = urlList.getLast();
					errorMsg = emmStatus.closeHints.replace(replaceUrl, "");
				}
			}
			
			handleReportStatusError(mContext, mCurWData, errorMsg,replaceUrl, errorCode);
			
			result.status = false;
			result.info = errorMsg;
		}
		return result;
	}
	
	/**
	 * Ignores its context argument, uses mContext and passes an empty replacement URL.
	 */
	private void handleReportStatusError(Context context,
			EMMWWidgetData mEmmwWidgetData, String errorMsg, int errorCode) {
		handleReportStatusError(mContext, mEmmwWidgetData, errorMsg, "", errorCode);
	}
	
	private void handleReportStatusError(Context context,
			EMMWWidgetData mEmmwWidgetData, String errorMsg, String replaceVerUrl, int errorCode) {
		// Code -3 shows the exit dialog only when isExitApp is set; any other code always shows
		// it.
		if(errorCode!=-3 || EMMAgent.getEMMConfig().isExitApp){
			EmmDialog.showExitAppDialog(mContext, mEmmwWidgetData,errorMsg, replaceVerUrl);
		}
	}

	/**
	 * Returns 0 when the answer was empty and attempts remain so the caller retries, 2 after a
	 * data erase so the caller skips the completion callback, and 1 otherwise.
	 */
	private int parseStartReportResult(Context context,WidgetStartUpVO widgetStartUpInfo, String baseMsg,
			String url, int retryTime){
		int ret = 1;
		String result = widgetStartUpInfo.getResult();
		int errorCode = widgetStartUpInfo.getErrorCode();
		
		if (!TextUtils.isEmpty(result)) {
			EMMStartReportResVO emmStatus = null;
			try {
				// emmStatus is parsed only for a success error code; otherwise it stays null and
				// the failure branch runs.
				if(EMMUtils.isWidgetStartReportSuccess(errorCode)) {
					emmStatus = EMMDataMgr.parseStartReportJsonResult(result);
				}
				boolean isReportSuccess = (emmStatus!=null);
				
				// save report result
				EMMUtils.saveWidgetReportResult(context, mCurWData, result);
				
				if (isReportSuccess) {
					if("true".equals(emmStatus.eraseData)){
						EmmDialog.showEraseDataDialog(context, EUExUtil.getString("plugin_uexemm_erase_data_msg"));
						int what;
						if(mCurWData.m_wgtType == 0){
							// copyAssetsFinish is read before the erase and written back after it,
							// so wiping the main app data keeps this flag.
							boolean isCopyAssetsFinish = SharedPrefUtils
									.getBoolean(mContext, "widgetOneConfig",
											"copyAssetsFinish", false);
							FileUtils.eraseMainAppData(context, mCurWData.m_widgetPath);
							SharedPrefUtils
									.putBoolean(mContext, "widgetOneConfig",
											"copyAssetsFinish", isCopyAssetsFinish);

							what = 28;
						} else {
							FileUtils.eraseSubAppData(context, mCurWData.m_appId);
							what = 29;
						}
						SharedPrefUtils.putString(mContext,
								"app", "erased_data_flg", "true");
						// The erase message goes to the handler after 3000 ms, code 28 for the
						// main widget and 29 for a sub widget.
						mHandler.sendMessageDelayed(mCurWData.m_appId, what, 3000);
						
						ret = 2;
						
					} else {

						//** set clear data mark
						SharedPrefUtils.putString(mContext,
								"app", "erased_data_flg", "false");
						SharedPrefUtils.putBoolean(mContext, "app", "enableScreenshot", emmStatus.enableScreenShot);
						// begin to check emm status
						
						//**save widgetStatus && save appParam
						EMMUtils.saveWidgetStatus(context, emmStatus, baseMsg, url, mCurWData);
						// emm status | widgetstatus
						
						CheckWidgetVO cWidgetVO = checkEmmStatus(emmStatus, errorCode);
						
			        	// On failure the error text replaces the result, which becomes errorInfo
			        	// in the completion callback, and all remaining settings are skipped.
			        	if(!cWidgetVO.status){
			        		widgetStartUpInfo.setResult(cWidgetVO.info);
			        	} else {
				        	//start push logical
				        	String spName = EMMUtils.getWidgetSpName(mCurWData);
							if (mCurWData.m_wgtType == 0) {
								// disable push when widgetPush is off
								if (!EMMAgent.getAppStatus().widgetPush) {
									emmStatus.pushMes = "0";
								}
								SharedPrefUtils.putString(mContext, spName,
										"pushMes", emmStatus.pushMes);
								// Defaults to the server value when no local choice has been
								// stored yet.
								String localPushMes = SharedPrefUtils.getString(mContext,
										spName,
										"localPushMes",
										emmStatus.pushMes);
								
								// Push is switched on only when both the server and local values
								// are "1"; server "1" with local "0" gives type 0.
								boolean openFlag = false;
								if("1".equals(emmStatus.pushMes)) {
									if("1".equals(localPushMes)) {
										openFlag = true;
									}
								}
								
								int pushType = openFlag ? 1 : 0;
		
								// The push service is addressed by an explicit component name and
								// receives the type as an int extra.
								Intent myIntent = new Intent();
								ComponentName cnName = new ComponentName(
										"org.sytavik.wbpalmstar.platform.push",
										"org.sytavik.wbpalmstar.platform.push.PushService");
								myIntent.setComponent(cnName);
								myIntent.putExtra("type", pushType);
								context.startService(myIntent);
							}
							if (mCurWData.m_wgtType == 0) {
								if (EMMAgent.getAppStatus().appUpdate) {//true
									//check app update
									mainWidgetCheckUpdate(context, emmStatus);
								}
								// Needs both the static checkAppStatus switch and the widgetStatus
								// flag.
								if(EMMAgent.checkAppStatus){
									if (EMMAgent.getAppStatus().widgetStatus) {//true
										//ckeck status
										CheckWidgetVO checkWidgetVO = checkWidgetStatus(emmStatus, errorCode); 
										if(!checkWidgetVO.status){
							        		widgetStartUpInfo.setResult(checkWidgetVO.info);
							        	}
									}
								}
							} else {
								subWidgetCheckUpdate(context, result, emmStatus, errorCode);
							}
			
							LogUtils.logDebug(true, "widgetstartreport finish");

			            	// With widgetParam off an empty appParam is stored in place of the
			            	// server value.
			            	if(!EMMAgent.getAppStatus().widgetParam){//false
			            		LogUtils.logDebugO(true, "widgetParam is close, so appParam will set null!");
			            		emmStatus.appParam = "";
			            	}
			            	
			            	//appParam 
							SharedPrefUtils.putString(mContext, 
									spName, "appParam",
									emmStatus.appParam);
							
							// disable plugins and windows
							if (EMMAgent.mStartResultListener != null) {
								EMMAgent.mStartResultListener.disablePlugins(
										mContext,
										mCurWData.m_wgtType, 
										emmStatus.widgetPlugins, 
										spName);
								EMMAgent.mStartResultListener.disableWindows(
										mContext,
										mCurWData.m_wgtType, 
										emmStatus.widgetWnds, 
										spName);
							}
		
							// Analytics start only on platform 3 with the flag on and a
							// reportMethod; a non-numeric reportMethod throws in Integer.valueOf
							// and is handled by the catch below as a failed verification.
							if (EMMAgent.PLATFORM_VERSION == 3
									&& EMMAgent.getAppStatus().widgetAnalytics 
									&& !TextUtils.isEmpty(emmStatus.reportMethod)) {
									if (mCurWData.m_wgtType == 0) {
										// The main widget's analytics thread is static and started
										// once; later reports keep the running one.
										if (AnalyticsAgent.analyticsThread == null) {
										AnalyticsAgent.analyticsThread = new AnalyticsThread(
												mContext, mCurWData, 
												Integer.valueOf(emmStatus.reportMethod));
										AnalyticsAgent.analyticsThread.start();
									}
								} else {
									// Each sub-widget report stops the previous sub-widget
									// analytics thread and starts a new one.
									if (AnalyticsAgent.subWidgetReportThread != null) {
										AnalyticsAgent.subWidgetReportThread.stopSelf();
										AnalyticsAgent.subWidgetReportThread = null;
									}
									AnalyticsAgent.subWidgetReportThread = new SubWidgetAnalyticsThread(
											mCurWData, mContext, 
											Integer.valueOf(emmStatus.reportMethod));
									AnalyticsAgent.subWidgetReportThread.start();
								}
							}
			        	}
					}
				} else {
					// startReport is fail and errorcode give callback -1
					if (3 == EMMAgent.PLATFORM_VERSION) {
						// On platform 3 a failed report always reaches the callback with error
						// code -1.
						widgetStartUpInfo.setErrorCode(-1);
					}
					// Error code -2 skips the failure dialog.
					if (-2 != errorCode) {
						checkIsForceConnected(context, errorCode, result);
					}
				}
			} catch (Exception e) {
				// Any exception while parsing or applying the answer is reported as a network
				// failure with the mamfail message.
				e.printStackTrace();
				LogUtils.oe("Emm Verify Cancelled : Error Network", e);
				checkIsForceConnected(context, errorCode,EUExUtil.getString("plugin_uexemm_mamfail_msg"));
			}
		} else {
			// 最多尝试3次start report
			widgetStartUpInfo.setErrorCode(-1);
			// Empty answers set -1; on the third attempt failure is reported and 1 returned,
			// earlier attempts return 0 to retry.
			if(retryTime >= 3){
				checkIsForceConnected(context, errorCode, EUExUtil.getString("plugin_uexemm_mamfail_msg"));
			}else {
				ret = 0;
			}
		}
		return ret;
	}
	
	
	private void widgetStartup(String softToken){
		LogUtils.logDebug(true, "widgetStartup widget type = " + mCurWData.m_wgtType);
		//NoNetwork and ForceConnected = true
		if(EMMAgent.getAppStatus().isForceConnected && !NetworkUtils.isNetworkAvailable(mContext)){
			EmmDialog.showMAMFail(mContext,mCurWData);
		} else {
			int reportRet = 0;
			// firstStart
	        if(EMMAgent.PLATFORM_VERSION != 3 && EMMUtils.isAppFirstStart(EMMUtils.getTenantAccount(mContext))){
	        	EMMAgent.getInstance().getEUExEMMInstance().onJsCallback(
	        			24, null);
	        } else {
	        	
	        	//report start report
				WidgetStartUpVO widgetStartUpInfo = new WidgetStartUpVO();
				EMMWWidgetData startAuthData;
				// The main widget authorizes with the root widget data, a sub widget with its own
				// data.
				if(mCurWData.m_wgtType == 0){
					startAuthData = EMMAgent.s_rootWgt;
				} else {
					startAuthData = mCurWData;
				}
				
				int retryTimes = 0;
				// Repeats only while parsing returns 0, at most three times; e.g. empty answers
				// twice then JSON on the third attempt is parsed, while three empty answers make
				// the third parse report failure and return 1.
				do {
					String url = EMMURLMgr.getUrlStartReport();
					String baseMsg  = "";
					retryTimes++;
					// Other platforms post the JSON message as a form and convert the answer to
					// result and error code; platform 3 appends the soft token, posts a stream and
					// forces error code 0.
					if (EMMAgent.PLATFORM_VERSION != 3) {
						JSONObject jsonMsg = SafetyVerify.getStartAuthorizeMsgExV4(mContext, startAuthData);
						String result = EMMHttpURLConnection.sendPostRequestByForm(mContext, mCurWData, url,
								EMMDataMgr.putDataToJsonObj(jsonMsg), false).getResult();
						baseMsg = jsonMsg.toString();
						widgetStartUpInfo = EMMDataMgr.changeToWidgetStartUpInfo(result);
					} else {
						url += softToken;
						baseMsg = SafetyVerify.getStartAuthorizeMsgEx(
								mContext, startAuthData);
						String result = 
								EMMHttpURLConnection.sendPostRequestByStream(mContext, mCurWData,url, baseMsg).getResult();
						widgetStartUpInfo.setResult(result);
						widgetStartUpInfo.setErrorCode(0);
					}
					// The root check runs on every attempt for the main widget and may end the
					// process.
					if(mCurWData.m_wgtType == 0){
						// check Root
						checkRoot();
					}
					// 解析StartReport数据
					reportRet = parseStartReportResult(mContext, widgetStartUpInfo, baseMsg, url, retryTimes);
				
				} while (reportRet == 0 && retryTimes < 3);
						
				// On platform 3 a stored error report is uploaded after the loop, whatever the
				// outcome.
				if (EMMAgent.PLATFORM_VERSION == 3) {
					//error report
					String stringError = AnalyticsAgent.getError(mContext);
					if (!TextUtils.isEmpty(stringError)) {
						String urlReport = EMMURLMgr.getUrlErrorReport();
						urlReport += EMMTokenUtils.getSoftToken(mContext, mCurWData);
						String res = 
								EMMHttpURLConnection.sendPostRequestByStream(mContext, 
										mCurWData, urlReport, stringError).getResult();
						
						LogUtils.logDebug(true, "error res == " + res);
					}
				}
				// Only the main widget gets the completion callback, and not after a data erase.
				if(2 != reportRet){
					if (mCurWData.m_wgtType == 0) {
						mainWidgetStartReportComplete(isAutoReport, widgetStartUpInfo);
					}
				}
	        }
		}
	}

	private void checkIsForceConnected(Context mContext,int errorCode, String errMsg) {
		// Without force-connect a failed verification is only logged and the app continues.
		if (EMMAgent.getAppStatus().isForceConnected) {
			if(errorCode!=-3 || EMMAgent.getEMMConfig().isExitApp){
				EmmDialog.showMAMFail(mContext,errMsg,mHandler,mCurWData,isAutoReport);
			}
		} else {
			LogUtils.logError("Emm Verify fail, but ForceConnected: false.So you can enter the app.");
			LogUtils.logDebugO(true,"Emm Verify fail, but ForceConnected: false.So you can enter the app.");
		}
	}

	/**
	 * callback数据类型 
	 * { 
	 * 	"status":"ok" （ok,fail） 
	 * 	"info":{ 
	 *  "errorCode":"0" （int），成功为0，失败为N不等 
	 *  "errorInfo":"文档格式无效" （string），错误提示，成功为空字符串 
	 * 	} 
	 * }
	 */
	private void mainWidgetStartReportComplete(boolean isAutoReport,
			WidgetStartUpVO widgetStartUpInfo) {
    	JSONObject json = new JSONObject();
    	int what;
    	// Auto reports answer with code 22, manual ones with 23.
    	if(isAutoReport){
    		what = 22;
    	} else {
    		what = 23;
    	}
    	try {
    		int errorCode = widgetStartUpInfo.getErrorCode();
    		// Error code 0 sends only status ok; any other sends status fail with the code and the
    		// result text, e.g. three empty answers give errorCode -1.
    		if(errorCode == 0){
    			json.put("status", "ok");
    		} else {
    			json.put("status", "fail");
    			JSONObject errorJson = new JSONObject();
    			errorJson.put("errorCode", errorCode);
    			errorJson.put("errorInfo", widgetStartUpInfo.getResult());
    			json.put("info", errorJson);
    		}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
		LogUtils.logDebug(true,"mainWidgetStartReportComplete");
		EMMAgent.getInstance().getEUExEMMInstance().onJsCallback(what, json.toString());
	}

	//如果当前设备已经被root，则提示退出apk运行
	private void checkRoot() {
		// Shows the exit prompt, gives it 5000 ms on screen, then ends the whole process; an
		// interrupt only shortens the pause.
		if (EMMAgent.getAppStatus().checkRoot && DeviceInfo.deviceBeRoot()) {
			EmmDialog.showExitAppDialog(mContext, mCurWData, EUExUtil.getString("plugin_uexemm_not_root_prompt"));
			try {
				Thread.sleep(5 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			killMyPid();
		}
	}
	
	@Override
	public void run() {
		LogUtils.logDebug(true, "Thread " + mThreadType);
		// Background priority keeps network work from competing with the UI thread.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		String result;
		// The soft token is computed once for every type, though only some URLs append it.
		String softToken = EMMTokenUtils.getSoftToken(mContext, mCurWData);
		switch (mThreadType) {
		case 0: // widget startup

			widgetStartup(softToken);
			
			break;
		case 1:

			// Other platforms POST and convert the answer to the platform 3 shape; platform 3
			// sends a GET with {appId} replaced by mAppId.
			if(EMMAgent.PLATFORM_VERSION != 3) {
				result = EMMHttpURLConnection.sendPostRequestByForm(
						mContext, mCurWData, 
						EMMURLMgr.getUrlGetLoginProperty(), mJsonData, 
						false).getResult();
				if (!TextUtils.isEmpty(result)) {
					result = EMMDataMgr.changeToV3Result(result);
				}
			} else {
				String url = EMMURLMgr.getUrlGetLoginProperty();
				url = url.replace("{appId}", mAppId);
				result = EMMHttpURLConnection.sendGetRequest(
						mContext, mCurWData, url).getResult();
			}
			
			mHandler.send2Callback(result, 1);
			break;
		case 2:
			
			result = EMMHttpURLConnection.sendPostRequestByForm(
					mContext, mCurWData, 
					EMMURLMgr.getUrlRegist(), mJsonData, 
					false).getResult();
			if (EMMAgent.PLATFORM_VERSION != 3 && !TextUtils.isEmpty(result)) {
				result = EMMDataMgr.changeToV3Result(result);
			}
			
			mHandler.send2Callback(result, 2);
			break;
		case 3:

			// With CA auth the login URL is built from the certificate's caUrl, and isCaAuth is
			// passed on to the POST.
			boolean isCaAuth = false;
			if(mCertInfo != null){
				isCaAuth = mCertInfo.isCaAuth;
			}
			String urlLogin = "";
			if(isCaAuth){
				urlLogin = mCertInfo.caUrl + EMMURLMgr.getUrlLoginInterface();
			} else {
				urlLogin = EMMURLMgr.getUrlLogin();
			}
			
			if (EMMAgent.PLATFORM_VERSION == 3) {
				urlLogin += softToken;
			}
			
			result = EMMHttpURLConnection.sendPostRequestByForm(
					mContext, mCurWData, 
					urlLogin, mJsonData, isCaAuth).getResult();
			if (EMMAgent.PLATFORM_VERSION != 3 && !TextUtils.isEmpty(result)) {
				result = EMMDataMgr.changeToV3Result(result);
			}

			// The token from the login answer is saved under mAppId; cases 4 and 5 do the same
			// with parseAccessToken.
			String accessToken = EMMDataMgr.parseValueFromV3Result(result, "accessToken");
			EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
			mHandler.send2Callback(result, 3);
			break;
		case 4:
			
			String urlSsoLogin = EMMURLMgr.getUrlSsoLogin();
			if(EMMAgent.PLATFORM_VERSION == 3) {
				urlSsoLogin += softToken;
			}
			
			result = EMMHttpURLConnection.sendPostRequestByForm(
					mContext, mCurWData, urlSsoLogin, mJsonData, false).getResult();
			if (EMMAgent.PLATFORM_VERSION != 3 && !TextUtils.isEmpty(result)) {
				result = EMMDataMgr.changeToV3Result(result);
			}

			accessToken = EMMDataMgr.parseAccessToken(result);			
			EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
			
			mHandler.send2Callback(result, 4);
			break;
		case 5:

			String urlUserRelation = EMMURLMgr.getUrlBindUserRelation();
			if (EMMAgent.PLATFORM_VERSION == 3) {
				urlUserRelation += softToken;
			}
			
			result = EMMHttpURLConnection.sendPostRequestByForm(
					mContext,mCurWData,urlUserRelation, mJsonData, false).getResult();
			if (EMMAgent.PLATFORM_VERSION != 3 && !TextUtils.isEmpty(result)) {
				result = EMMDataMgr.changeToV3Result(result);
			}

			accessToken = EMMDataMgr.parseAccessToken(result);
			EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
			
			mHandler.send2Callback(result, 5);
			break;
		case 6:
			
			// Cases 6, 7 and 8 append the soft token on every platform and pass the answer on
			// unconverted.
			String urlValCode = EMMURLMgr.getUrlValidateCode();
			urlValCode += softToken;
			result = EMMHttpURLConnection.sendPostRequestByForm(
					mContext,mCurWData,urlValCode, mJsonData, false).getResult();

			mHandler.send2Callback(result, 6);
			break;
		case 7:
			
			String urlBindOther = EMMURLMgr.getUrlBoundOtherInfo();
			urlBindOther += softToken;
			result = EMMHttpURLConnection.sendPostRequestByForm(
					mContext, mCurWData, urlBindOther, mJsonData, false).getResult();

			mHandler.send2Callback(result, 7);
			break;
		case 8:
			
			String urlBindCode = EMMURLMgr.getUrlValidateBindCode();
			urlBindCode += softToken;
			result = EMMHttpURLConnection.sendPostRequestByForm(
					mContext, mCurWData, urlBindCode, mJsonData, false).getResult();

			mHandler.send2Callback(result, 8);
			break;
		case 9:
			
			String urlLogout = EMMURLMgr.getUrlLogout();
			if(EMMAgent.PLATFORM_VERSION == 3) {
				urlLogout += softToken;
			}
			
			
			result = EMMHttpURLConnection.sendPostRequestByForm(
					mContext, mCurWData, urlLogout, mJsonData, false).getResult();
			
			mHandler.send2Callback(result, 9);
			break;
			
		case 10:
			
			String urlVerifImage = EMMURLMgr.getUrlGetVerificationImage();
			if(EMMAgent.PLATFORM_VERSION == 3) {
				urlVerifImage += softToken;
			}
			
			File path = mContext.getExternalCacheDir();
			LogUtils.logDebugO(true, urlVerifImage);
			// A millisecond timestamp gives each verification image its own file name in the
			// external cache directory.
			String fileName = "verify" + System.currentTimeMillis() + ".jpg";
			File imageFile = new File(path, fileName);
			
			boolean isSuccess = EMMHttpURLConnection.getNetworkFile(
					mContext, mCurWData, urlVerifImage, 
					mJsonData, "application/x-www-form-urlencoded", "POST", imageFile);
			
			JSONObject json = new JSONObject();
			
			try {
				
				json.put("status", isSuccess ? "ok" : "fail");
				JSONObject imageInfo = new JSONObject();
				imageInfo.put("imagePath", imageFile.getAbsolutePath());
				// info is an empty string on failure, else an object holding the image's absolute
				// path.
				json.put("info", (!isSuccess) ? "" : imageInfo);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			result = json.toString();
			
			System.out.println(result);
			// org.json escapes "/" as "\/", so removing every backslash turns the path back into
			// plain slashes.
			result = result.replaceAll("\\\\", "");
			System.out.println(result);
			// Callback code 14 is sent for type 10, so codes do not always match the thread type.
			mHandler.send2Callback(result, 14);
			
			break;
			
		case 11:
			
			String urlChangePwd = EMMURLMgr.getUrlChangePassword();
			if(EMMAgent.PLATFORM_VERSION == 3) {
				urlChangePwd += softToken;
			}
			result = EMMHttpURLConnection.sendPostRequestByForm(
					mContext, mCurWData, urlChangePwd, mJsonData, false).getResult();
			if (EMMAgent.PLATFORM_VERSION != 3 && !TextUtils.isEmpty(result)) {
				result = EMMDataMgr.changeToV3Result(result);
			}
			mHandler.send2Callback(result, 19);
			
			break;
			
		case 12: // 用户录入校验码 下载证书
			// Only shows the input dialog; the certificate download runs later, from the dialog
			// button.
			if(mCertInfo != null){
				showQueryUserCertDialog(mContext);
			}
			
			break;
			
		case 13: // 解除用户绑定关系
			String urlRelease = EMMURLMgr.getUrlReleaseUserRelation();
			if (EMMAgent.PLATFORM_VERSION == 3) {
				urlRelease += softToken;
			}
			result = EMMHttpURLConnection.sendPostRequestByForm(
					mContext, mCurWData, urlRelease, mJsonData, false).getResult();
			// Unlike the other cases, this answer is converted on every platform before callback
			// 25.
			if (!TextUtils.isEmpty(result)) {
				result = EMMDataMgr.changeToV3Result(result);
			}
			mHandler.send2Callback(result, 25);
			
			break;

		default:
			LogUtils.logDebug(true, "unknown threadType");
			break;
		}
	}

	private void showQueryUserCertDialog(final Context context) {
		// The dialog must be created on the main looper, since run() is on this worker thread.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				final QueryUserCertDialog dialog = new QueryUserCertDialog(context, EUExUtil.getResStyleID("plugin_emm_query_user_cert_style"));
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;  
		        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		        // Replaces the MATCH_PARENT values with pixel sizes taken from the screen.
		        setParams(context, lp);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setOnDialogButtonClickListener(new QueryUserCertDialog.OnDialogButtonClickListener() {
					
					@Override
					public void onDialogButtonClick(View v, final String checkCode) {
						// Only the query button starts the download, on a fresh thread because it
						// is a network request; the dialog closes at once.
						if (EUExUtil.getResIdID("plugin_uexemm_query_ueser_cert_btn") == v
								.getId()) {
							// 证书下载是网络请求，不能在UI线程中执行
							new Thread() {
								public void run() {
									queryUserCert(checkCode);
								}
							}.start();
							dialog.dismiss();
						}
					}
				});
				dialog.show();
				
			}
		});
		
	}
	
	/**
	 * Casts the context to Activity, so a non-Activity context throws ClassCastException; height
	 * is screen height minus the decor view's top, width the full screen width.
	 */
	private static void setParams(Context context, ViewGroup.LayoutParams lay) {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		Rect rect = new Rect();
		View view = ((Activity) context).getWindow().getDecorView();
		view.getWindowVisibleDisplayFrame(rect);
		lay.height = dm.heightPixels - view.getTop();
		lay.width = dm.widthPixels;
	}

	private void queryUserCert(String checkCode) {
		// 下载证书
		String url = EMMURLMgr.getUrlQueryCert() + checkCode;
		JSONObject jsonRes = new JSONObject();
		boolean flg = true;
		try {
			// The file lives in internal storage under the MD5 of the user name plus a timestamp,
			// so each download gets a new name.
			String certPath = mContext.getFilesDir()
					+ "/"
					+ MD5Encryption.getMD5Code(mCertInfo.userName
							+ SystemTime.getSpecialFormatTime("yyyyMMddhhmmss"));
			File file = new File(certPath);
			// 将原来证书删除
			if(file.exists()){
				file.delete();
			}
			// On success the path is kept in mCertInfo and saved per user; otherwise the callback
			// reports failure.
			if (EMMHttpURLConnection.getNetworkFile(mContext, mCurWData,
					url, "POST", file)) {
				mCertInfo.certPath = certPath;
				//将证书保存到本地
				saveCaCert(mCertInfo.userName, certPath);
			} else {
				flg = false;
			}

			if (flg) {
				JSONObject json = new JSONObject();
				json.put("certPath", certPath);
				jsonRes.put("status", "ok");
				jsonRes.put("info", json);
			} else {
				jsonRes.put("status", "fail");
				jsonRes.put("info", "CA证书下载失败");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Callback 21 is always sent, even if building the JSON threw.
		mHandler.send2Callback(jsonRes.toString(), 21);

	}

	/**
	 * Interrupting breaks the wait in mainWidgetCheckUpdate or the sleep in checkRoot before the
	 * connection is closed.
	 */
	public void finish() {
		interrupt();
		EMMHttpURLConnection.close();
	}

	public void killMyPid() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * Defaults to a passing status with empty info; checks set status false and the message on
	 * failure.
	 */
	class CheckWidgetVO{
		boolean status = true;
		String info = "";
	}
	
	/**
	 * 保存证书地址到本地
	 * 
	 * @param loginName
	 * @param certPath
	 */
	private void saveCaCert(String loginName, String certPath) {
		// Stores the path in the "cert_infor" preferences under the MD5 of the login name; an
		// empty path is only logged.
		if(TextUtils.isEmpty(certPath)){
			LogUtils.logDebug(true, "CA证书路径为空");
		} else {
			SharedPrefUtils.putString(mContext, "cert_infor", MD5Encryption.getMD5Code(loginName), certPath);
		}
	}
}
