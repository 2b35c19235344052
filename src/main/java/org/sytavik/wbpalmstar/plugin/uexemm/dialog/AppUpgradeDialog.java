package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.progressbar.ProgressBarHandler;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.AppUpgradeDialogViewVO;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.upgrade.EMMUpgradeUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.upgrade.widgetpatch.WidgetPatchDownloadTask;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class AppUpgradeDialog extends AlertDialog {

	private AlertDialog alertDialog;
	private AppUpgradeDialogViewVO mAppUpgradeDialogViewVO;
	private File mTmpFile = null;
	private int mTotalSize;
	private int downLoaderSize = 0;
	private EMMWWidgetData mWidgetData;
	private EMMStartReportResVO emmStatus;
	private Context mContext;
	private HttpURLConnection mHttpConnection;
	private InputStream mInStream;
	private static final String FROYO_USERAGENT = "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; en-us; "
			+ Build.MODEL + " Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
	private EMMThread mEMMThread;
	private int mMaxProgress;
	private ProgressBarHandler mProgressBarHandler;

	private static WidgetPatchDownloadTask netAsyncTask = null;
	private static AppUpgradeDialog mAppUpgradeDialog = null;

	public static class UpdateDialogUIConfig {
		public String msg;
		public boolean forceUpdate;
		public String mimetype;
		public String pkgType;
	}

	public AppUpgradeDialog(Context context,ProgressBarHandler progressBarHandler) {
		super(context);
		this.mProgressBarHandler=progressBarHandler;
		
		Builder builder = new Builder(context);
		builder.setCancelable(false);
		alertDialog = builder.create();

		LayoutInflater mLayoutInflater = LayoutInflater.from(context);
		View dialogView = mLayoutInflater.inflate(
				EUExUtil.getResLayoutID("plugin_emm_new_app_dialog_layout"), null);

		RelativeLayout mRelativeLayout = dialogView
				.findViewById(EUExUtil.getResIdID("plugin_uexemm_new_app_rly"));
		ImageView ivIcon = dialogView
				.findViewById(EUExUtil.getResIdID("plugin_uexemm_new_app_dailog_tile_icon"));
		TextView tvTitle = dialogView.findViewById(EUExUtil.getResIdID("plugin_uexemm_new_app_dailog_tile_tv"));
		TextView tvMsg = dialogView.findViewById(EUExUtil.getResIdID("plugin_uexemm_new_app_dialog_msg"));
		Button rightBtn = dialogView.findViewById(EUExUtil.getResIdID("plugin_uexemm_new_app_dailog_right_btn"));
		Button leftBtn = dialogView.findViewById(EUExUtil.getResIdID("plugin_uexemm_new_app_dailog_left_btn"));
		View bottomView=progressBarHandler.getProgressBar(context,dialogView);
		
		Button centerBtn = dialogView.findViewById(EUExUtil.getResIdID("plugin_uexemm_new_app_dailog_center_btn"));
		mAppUpgradeDialogViewVO = new AppUpgradeDialogViewVO(dialogView, mRelativeLayout, ivIcon, tvTitle,bottomView, tvMsg, rightBtn, leftBtn, centerBtn);
		
		mMaxProgress=progressBarHandler.getMaxProgress(bottomView);
	}

	@Override
	@SuppressLint("NewApi")
	public void setIcon(Drawable drawable) {
		mAppUpgradeDialogViewVO.getIvIcon().setBackground(drawable);
	}

	public void setTitle(String title) {
		mAppUpgradeDialogViewVO.getTvTitle().setText(title);
	}

	public void setMsg(String msg) {
		String html = EMMUtils.replaceReturn(msg);
		mAppUpgradeDialogViewVO.getTvMsg().setText(Html.fromHtml(html));
	}

	public void setRightButtonText(String text) {
		mAppUpgradeDialogViewVO.getRightBtn().setVisibility(View.VISIBLE);
		mAppUpgradeDialogViewVO.getRightBtn().setText(text);
	}

	public void setRightButtonOnClickListener(View.OnClickListener mOnClickListener) {
		mAppUpgradeDialogViewVO.getRightBtn().setOnClickListener(mOnClickListener);
	}

	public void setLeftButtonText(String text) {
		mAppUpgradeDialogViewVO.getLeftBtn().setVisibility(View.VISIBLE);
		mAppUpgradeDialogViewVO.getLeftBtn().setText(text);
	}

	public void setLeftButtonOnClickListener(View.OnClickListener mOnClickListener) {
		mAppUpgradeDialogViewVO.getLeftBtn().setOnClickListener(mOnClickListener);
	}

	public void setCenterButtonText(String text) {
		mAppUpgradeDialogViewVO.getCenterBtn().setVisibility(View.VISIBLE);
		mAppUpgradeDialogViewVO.getCenterBtn().setText(text);
	}

	public void setCenterButtonOnClickListener(View.OnClickListener mOnClickListener) {
		mAppUpgradeDialogViewVO.getCenterBtn().setOnClickListener(mOnClickListener);
	}

	public void setProgress(int progress) {
		if (progress >= 0) {
			if (progress > mMaxProgress) {
				progress = mMaxProgress;
			}
			mProgressBarHandler.setProgress(mAppUpgradeDialogViewVO.getProgressBar(), progress);
		}
	}

	@Override
	public void show() {
		alertDialog.show();
		Window window = alertDialog.getWindow();
		window.setContentView(mAppUpgradeDialogViewVO.getDialogView());
	}

	public void dismiss() {
		alertDialog.dismiss();
	}

	private String getMimeType(String ext) {
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

	}

	public void initDownloadUpgradePkg(Context context, EMMStartReportResVO emmStatus, EMMWWidgetData widgetData,
			EMMThread emmThread) {
		this.mContext = context;
		this.emmStatus = emmStatus;
		this.mWidgetData = widgetData;
		this.mEMMThread = emmThread;
		downloadUpgradePkg(context);
	}

	private void downloadUpgradePkg(final Context context) {
		updateDialogUI(context, 0, null);
		final String url = this.emmStatus.newAppUrl;
		final EMMUpgradeUtils.UpdateVO updateVO = EMMUpgradeUtils.getUpdateVO(mContext, emmStatus.pkgType, emmStatus.newAppUrl);
		mTotalSize = updateVO.totalSize;
		downLoaderSize = updateVO.downloaded;
		new Thread() {
			public void run() {
				try {
					String state = Environment.getExternalStorageState();
					if (!state.equals(Environment.MEDIA_MOUNTED)) {
						mProgressHandler.sendMessage(mProgressHandler.obtainMessage(-2,
								EUExUtil.getString("plugin_uexemm_no_sd_card")));
						return;
					}
					mHttpConnection = EMMHttpURLConnection.getHttpURLConnection(context, url,
							40000, false);
					mHttpConnection.setRequestMethod("GET");
					mHttpConnection.addRequestProperty("Connection", "Keep-Alive");
					mHttpConnection.addRequestProperty("Charset", "utf-8");
					mHttpConnection.addRequestProperty("User-Agent", FROYO_USERAGENT);
					HttpURLConnection.setFollowRedirects(true);
					// resume a partial download from the stored offset
					if (downLoaderSize != 0) {
						String range = "bytes=" + downLoaderSize + "-";
						mHttpConnection.addRequestProperty("RANGE", range);
					}
					String cookie = getCookie(url);
					if (cookie != null) {
						mHttpConnection.setRequestProperty("Cookie", cookie);
					}
					LogUtils.logDebug(true, "requestUrl: " + url);
					mHttpConnection.connect();
					int responseCode = mHttpConnection.getResponseCode();
					LogUtils.logDebug(true, "responseCode: " + responseCode);
					if (responseCode >= 200 && responseCode < 300) {
						String contentRange = "";
						if (206 == responseCode) {
							contentRange = mHttpConnection.getHeaderField("Content-Range");
						}
						if (TextUtils.isEmpty(contentRange)) {
							downLoaderSize = 0;
							LogUtils.logDebugO(true, "Server doesn't support Resuming Broken Transfer!");
						} else {
							LogUtils.logDebugO(true, "Content-Range = " + contentRange);
						}
						saveToFile(context, mHttpConnection, url, updateVO);
					} else {
						mProgressHandler.sendMessage(mProgressHandler.obtainMessage(-4,
								EUExUtil.getString("plugin_uexemm_connect_error")));
					}
				} catch (Exception e) {
					e.printStackTrace();
					mProgressHandler.sendMessage(mProgressHandler.obtainMessage(-4,
							EUExUtil.getString("plugin_uexemm_download_error")));
				} finally {
					String filePath = "";
					if (mTmpFile != null) {
						filePath = mTmpFile.getAbsolutePath();
					}
					EMMUpgradeUtils.updateUpdateVO(mContext, filePath, emmStatus.pkgType, url, mTotalSize,
							downLoaderSize);
				}
			}
		}.start();
	}

	private String getCookie(String inUrl) {
		return CookieManager.getInstance().getCookie(inUrl);
	}

	private void saveToFile(Context context, HttpURLConnection conn, String urlStr, EMMUpgradeUtils.UpdateVO updateVO) throws Exception {
		LogUtils.logDebug(true, "saveToFile");
		mInStream = conn.getInputStream();
		if (mInStream != null) {
			long totalLength = conn.getContentLength();
			mTotalSize = downLoaderSize + (int) totalLength;
			String ext = FileUtils.getFileExtension(urlStr, "apk");
			String tempFileName = EMMUpgradeUtils.getUpgradeTempFileName(context);
			byte[] buffer = new byte[3072];
			RandomAccessFile raf = null;
			try {
				int num;
				if (TextUtils.isEmpty(updateVO.filePath)) {
					mTmpFile = new File(tempFileName + "." + ext);
				} else {
					mTmpFile = new File(updateVO.filePath);
				}
				raf = new RandomAccessFile(mTmpFile, "rw");
				raf.seek(downLoaderSize);
				while ((num = mInStream.read(buffer)) != -1) {
					raf.write(buffer, 0, num);
					if (totalLength > 0) {
						downLoaderSize += num;
						int r = (int) (((float) downLoaderSize / mTotalSize) * 100);
						if (r != 100) {
							mProgressHandler.sendEmptyMessage(r);
						} else {
							sendFullProgress(ext);
						}
					}
				}
				if (downLoaderSize < mTotalSize) {
					LogUtils.logError("downLoader apk error, numread == -1!");
					mProgressHandler.sendMessage(mProgressHandler.obtainMessage(-4,
							EUExUtil.getString("plugin_uexemm_download_error")));
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				if (raf != null)
					raf.close();
			}
			if (mTotalSize <= 0) {
				LogUtils.logDebug(true, "download finish --- downLoaderSise: " + downLoaderSize);
				sendFullProgress(ext);
			}
			downLoaderSize = 0;
		}
	}

	private void sendFullProgress(String ext) {
		mProgressHandler.sendMessage(mProgressHandler.obtainMessage(100, ext));
	}

	private void downloadDone(Context context, String ext) {
		LogUtils.logDebug(true, "downloadDone");
		UpdateDialogUIConfig mUpdateDialogUIConfig = new UpdateDialogUIConfig();
		mUpdateDialogUIConfig.forceUpdate = Boolean.valueOf(emmStatus.forceUpdate);
		if ("upgrade".equalsIgnoreCase(emmStatus.pkgType)) {
			String mimetype = getMimeType(ext);
			if (!TextUtils.isEmpty(mimetype)) {
				mUpdateDialogUIConfig.mimetype = mimetype;
			}
			updateDialogUI(context, 1, mUpdateDialogUIConfig);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String filename = mTmpFile.getAbsolutePath();
			Uri uri = Uri.parse(filename);
			if (uri.getScheme() == null) {
				uri = Uri.fromFile(new File(filename));
			}
			intent.setDataAndType(uri, mUpdateDialogUIConfig.mimetype);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				getContext().startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				mProgressHandler.sendMessage(mProgressHandler.obtainMessage(-4,
						EUExUtil.getString("plugin_uexemm_not_found_app")));
			}
		}

	}

	private void stopDownload() {
		LogUtils.logDebug(true, "stopDownload");
		try {
			if (mHttpConnection != null) {
				mHttpConnection.disconnect();
				mHttpConnection = null;
			}
			if (mInStream != null) {
				mInStream.close();
				mInStream = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Handler mProgressHandler = new Handler() {
		public void handleMessage(final Message msg) {
			setProgress(msg.what);
			switch (msg.what) {
			case 100:
				sendMessageDelayed(mProgressHandler.obtainMessage(-1, msg.obj), 1000);
				break;
			case -1:
				downloadDone(mContext, (String) msg.obj);
				break;
			case -2:
				AppUpgradeDialog.this.dismiss();
				String msgStr = (String) msg.obj;
				Toast.makeText(getContext(), msgStr, Toast.LENGTH_LONG).show();
				break;

			case -3:
				stopDownload();
				break;
			case -4:
				UpdateDialogUIConfig mUpdateDialogUIConfig = new UpdateDialogUIConfig();
				mUpdateDialogUIConfig.msg = (String) msg.obj;
				mUpdateDialogUIConfig.forceUpdate = Boolean.valueOf(emmStatus.forceUpdate);
				mUpdateDialogUIConfig.pkgType = "upgrade";
				updateDialogUI(mContext, 2, mUpdateDialogUIConfig);
				GrayRelease.freeGrayReleaseVersion(mContext, EMMAgent.s_rootWgt, emmStatus);
				stopDownload();
				break;
			}
		};
	};

	public void updateDialogUI(final Context context, int updateStatus, UpdateDialogUIConfig config) {
		switch (updateStatus) {
		case 0:// 0:开始显示进度
			mProgressBarHandler.downloadNewAppBegin(mAppUpgradeDialogViewVO);
			break;
		case 1:// 1:下载完成
			String centerTitle = EUExUtil.getString("plugin_uexemm_download_completed");
			String leftBtnTitle = "";
			if (config.forceUpdate) {
				leftBtnTitle = EUExUtil.getString("plugin_uexemm_exit_app");
			} else {
				leftBtnTitle = EUExUtil.getString("plugin_uexemm_upgrade_later");
			}
			String rightBtnTitle = EUExUtil.getString("plugin_uexemm_install_upgrade");
			mProgressBarHandler.downloadNewAppFinish(mAppUpgradeDialogViewVO,centerTitle, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (config != null) {
						dismiss();
						synchronized (mEMMThread) {
							mEMMThread.notify();
						}
						if (config.forceUpdate) {
							mEMMThread.killMyPid();
						}
					}
				}
			}, leftBtnTitle, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (config != null) {
						downloadDone(context, FileUtils.getFileExtension(mTmpFile.getAbsolutePath(),
								"apk"));
					}
				}
			}, rightBtnTitle);
			break;
		case 2:// 2:下载失败
			String msg = "";
			if (config != null) {
				msg = config.msg;
			} else {
				msg = EUExUtil.getString("plugin_uexemm_download_fail");
			}
			String leftBtnTitle2 = "";
			if (config.forceUpdate) {
				leftBtnTitle2 = EUExUtil.getString("plugin_uexemm_exit_app");
			} else {
				leftBtnTitle2 = EUExUtil.getString("plugin_uexemm_upgrade_later");
			}
			String rightBtnTitle2 = EUExUtil.getString("plugin_uexemm_download_again");
			mProgressBarHandler.downloadNewAppFinish(mAppUpgradeDialogViewVO,msg, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (config != null) {
						dismiss();
						synchronized (mEMMThread) {
							mEMMThread.notify();
						}
						if (config.forceUpdate) {
							mEMMThread.killMyPid();
						}
					}
				}
			}, leftBtnTitle2, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (config != null) {
						if ("upgrade".equals(config.pkgType)) {
							downloadUpgradePkg(context);
						} else if ("patch".equals(config.pkgType)) {
							downloadPatchPkg();
						}
					}
				}
			}, rightBtnTitle2);
			break;

		default:
			break;
		}

	}

	public void downloadPatchPkg(Context context, EMMStartReportResVO emmStatus, EMMWWidgetData widgetData,
			EMMThread emmThread, AppUpgradeDialog appUpgradeDialog) {
		this.mContext = context;
		this.emmStatus = emmStatus;
		this.mWidgetData = widgetData;
		this.mEMMThread = emmThread;
		mAppUpgradeDialog = appUpgradeDialog;
		downloadPatchPkg();
	}

	private void downloadPatchPkg() {
		if (netAsyncTask != null) {
			netAsyncTask.cancel(true);
			netAsyncTask = null;
		}
		EMMUpgradeUtils.UpdateVO updateVO = EMMUpgradeUtils.getUpdateVO(mContext, emmStatus.pkgType, emmStatus.newAppUrl);
		updateDialogUI(mContext, 0, null);
		netAsyncTask = new WidgetPatchDownloadTask(mContext, emmStatus, mEMMThread, mAppUpgradeDialog, mWidgetData);
		if (!updateVO.isContinue) {
			netAsyncTask.execute(emmStatus.newAppUrl);
		} else {
			netAsyncTask.execute(emmStatus.newAppUrl, updateVO.downloaded, updateVO.totalSize);
		}
	}
}
