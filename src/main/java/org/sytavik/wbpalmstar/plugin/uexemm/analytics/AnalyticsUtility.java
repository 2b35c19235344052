/*
 * Builds, caches and reads back the analytics text a widget reports. collectReportData drains the
 * shared view and event collections into one string of \r-terminated records. saveReportData
 * appends text to a per-app preference entry; given a server reply, it appends only when the
 * upload did not succeed. getReportData reads that entry and empties it, so the reader owns the
 * text until it is saved again. The last report time is kept in the same preference file.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SystemTime;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class AnalyticsUtility {

    /**
     * @param inAttriDict 传进来的Map
     * @return 返回以逗号分隔的且：为key：value格式的字符串
     */
    public static String getMapToString(Map inAttriDict) {
        // Returns "" for a null or empty map, and entries appear in the map's own iteration order;
        // e.g. a LinkedHashMap holding a=1 then b=2 yields "a:1,b:2".
        String attriDict = "";
        if (inAttriDict != null) {
            Iterator iterator = inAttriDict.keySet().iterator();
            while (iterator.hasNext()) {
                Object object = iterator.next();
                // The empty result marks the first entry, which gets no leading comma; every entry
                // contains ':', so the result is never empty again after it.
                if ("".equals(attriDict)) {
                    attriDict = object + ":" + inAttriDict.get(object);
                } else {
                    attriDict += "," + object + ":" + inAttriDict.get(object);
                }
            }
        }
        return attriDict;
    }

    /**
     * @param context
     * @param appId
     * @return 获取sharedPreferences中缓存的统计数据，并清空缓存
     */
    public static String getReportData(Context context, String appId) {
        String spName;
        // A null or empty appId shares the preference file "app", and any other id gets its own
        // "saveData"+appId file. Every method here uses the same naming, so they must change
        // together.
        if (TextUtils.isEmpty(appId)) {
            spName = "app";
        } else {
            spName = "saveData" + appId;
        }
        String data = SharedPrefUtils.getString(context, spName, "reportData", "");
        // Clearing right after reading hands the text to the caller; if the upload then fails, it
        // has to be put back through saveReportData or it is gone.
        SharedPrefUtils.putString(context, spName, "reportData", "");
        return data;
    }

    public static void setReportTime(Context context, String appId) {
        String spName;
        if (TextUtils.isEmpty(appId)) {
            spName = "app";
        } else {
            spName = "saveData" + appId;
        }
        // The daily strategy later parses this stored string with new Date(String), so its format
        // has to be one that constructor accepts.
        SharedPrefUtils.putString(context, spName, "reportTime", SystemTime.getNowTime());
    }

    public static String getReportTime(Context context, String appId) {
        String spName;
        if (TextUtils.isEmpty(appId)) {
            spName = "app";
        } else {
            spName = "saveData" + appId;
        }
        // Null is passed as the default; the daily strategy treats a null result as no recorded
        // upload and sends at once.
        return SharedPrefUtils.getString(context, spName, "reportTime", null);
    }

    /**
     * Scratch buffer shared by all calls; it is emptied before and after each use so no text from
     * an earlier call carries over.
     */
    private static StringBuilder reportDataBuilder = new StringBuilder();

    /**
     * @param context
     * @param appId
     * @param data       保存data的值到sharedPreferences
     */

    public static void saveReportData(Context context, String appId, String data) {
        // Null or empty data writes nothing and leaves the cache as it was.
        if (!TextUtils.isEmpty(data)) {
            String spName;
            if (TextUtils.isEmpty(appId)) {
                spName = "app";
            } else {
                spName = "saveData" + appId;
            }
            String oldData = SharedPrefUtils.getString(context, spName, "reportData", "");
            reportDataBuilder.delete(0, reportDataBuilder.length());
            // New text goes after the cached text with no separator added, relying on each record
            // already ending in \r; e.g. cached "a\r" plus "b\r" gives "a\rb\r".
            reportDataBuilder.append(oldData);
            reportDataBuilder.append(data);
            LogUtils.logDebug(true, "oldData + data == " + reportDataBuilder.toString());
            SharedPrefUtils.putString(context, spName, "reportData", reportDataBuilder.toString());
            reportDataBuilder.delete(0, reportDataBuilder.length());
        }
    }

    /**
     * 解析上传，上传失败则缓存数据
     *
     * @param context
     * @param appId
     * @param data
     * @param res
     */
    public static String saveReportData(Context context, String appId, String data, String res) {
        // Returns the reply's status, or null when the reply is empty or not parseable. E.g.
        // {"status":"fail"} returns "fail" and re-caches data, while {"status":"success"} returns
        // "success" and caches nothing.
        String status = null;
        if (res != null && res.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(res);
                // getString throws JSONException when the key is absent; that lands in the catch
                // below, which caches the data and leaves status null.
                status = jsonObject.getString("status");
                if (!"success".equals(status)) {
                    saveReportData(context, appId, data);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                saveReportData(context, appId, data);
            }

        } else {
            // A null or empty reply counts as failure, so callers pass null to cache without
            // uploading.
            saveReportData(context, appId, data);
        }
        return status;
    }

    /**
     * @return 根据定制的规则，得到封装好的String类型统计数据
     */
    public static String collectReportData(EMMWWidgetData mCurWData) {
        // The result is a run of \r-terminated records in three groups: shown-view strings as
        // stored, then matched page visits (widget type 0 only), then one line per event.
        StringBuilder stringBuilder = new StringBuilder();
        int wgtType = mCurWData.m_wgtType;
        ArrayList<String> m_showViewList = AnalyticsAgent.sShowViewListMap.get(mCurWData.m_appId);
        HashMap<String, Event> m_eventMap = AnalyticsThread.sEventMap.get(mCurWData.m_appId);
        if (m_showViewList != null) {
            // The list is read and cleared under its own lock so each entry is reported once.
            synchronized (m_showViewList) {
                if (m_showViewList.size() != 0) {
                    for (String val : m_showViewList) {
                        stringBuilder.append(val);
                        stringBuilder.append("\r");
                    }
                    m_showViewList.clear();
                }
            }
        }
        if (wgtType == 0) {
            try {
                // Pairs each end record with the first start record whose page name (index 1)
                // equals the end record's name (index 0). Both are removed so a visit is emitted
                // once, and an end record with no match stays for a later call. Page records begin
                // with the type 0.
                for (int i = 0; i < AnalyticsAgent.endViewList.size(); i++) {
                    String[] endString = AnalyticsAgent.endViewList.get(i);
                    try {
                        for (int j = 0; j < AnalyticsAgent.startViewList.size(); j++) {
                            String[] startString = AnalyticsAgent.startViewList.get(j);
                            if (endString[0].equals(startString[1])) {
                                AnalyticsAgent.startViewList.remove(j);
                                AnalyticsAgent.endViewList.remove(i);
                                i--; // the next end record has moved to index i
                                stringBuilder.append(0);
                                stringBuilder.append(";");
                                stringBuilder.append(startString[0]);// 时间戳
                                stringBuilder.append(";");
                                stringBuilder.append(startString[1]);// 页面名称
                                stringBuilder.append(";");
                                stringBuilder.append(startString[2]);
                                // 起始时间
                                stringBuilder.append(";");
                                stringBuilder.append(endString[2]);
                                // 结束时间
                                stringBuilder.append(";");
                                stringBuilder.append(startString[3]);
                                // 访问时长
                                stringBuilder.append(";");
                                stringBuilder.append(endString[1]);
                                // 出口名称
                                stringBuilder.append(";");
                                stringBuilder.append(startString[4]);
                                // 用户信息
                                stringBuilder.append("\r");
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // A failure while scanning start records is logged, and the outer loop
                        // goes on to the next end record.
                        LogUtils.oe("cyclic startViewList ：", e);
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                LogUtils.oe("cyclic endViewList ：", e);
                e.printStackTrace();
            }
        }
        if (m_eventMap != null) {
            synchronized (m_eventMap) {
                Iterator<String> iterator = m_eventMap.keySet().iterator();
                try {
                    while (iterator.hasNext()) {
                        String name = iterator.next();
                        Event event = m_eventMap.get(name);
                        stringBuilder.append(event.m_type);
                        stringBuilder.append(";");
                        // Only the text before the first ';' of the map key is reported; e.g. a
                        // key "login;x" gives "login".
                        stringBuilder.append(name.split(";")[0]);
                        stringBuilder.append(";");
                        stringBuilder.append(event.m_clickNum);
                        stringBuilder.append(";");
                        stringBuilder.append(event.m_totalTime);
                        // Attribute text is added in brackets only when non-empty, giving
                        // type;name;clicks;time;[dict] followed by \r.
                        if (event.m_dict != null && event.m_dict.length() > 0) {
                            stringBuilder.append(";[");
                            stringBuilder.append(event.m_dict);
                            stringBuilder.append("]");
                        }
                        stringBuilder.append("\r");
                    }
                } catch (Exception e) {
                    LogUtils.oe("cyclic iterator ：", e);
                    e.printStackTrace();
                }
                // The map is cleared even when building a line threw, so events from an aborted
                // pass are dropped, not repeated.
                m_eventMap.clear();
            }
        }
        return stringBuilder.toString();
    }
}
