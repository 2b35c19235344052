/*
 * Sends HTTP and HTTPS requests for the plugin and returns either the response body with its
 * status code or a downloaded file. Each public entry point wraps its arguments in an
 * HttpRequrstInputVO and calls sendHttpRequest or downLoadFile. Those methods open a connection
 * through getHttpURLConnection and let setHttpRequestConfig add headers, connect and write any
 * body. They then read the response and pass cookie headers to the cookie store reached through
 * EMMAgent. Static certificate settings decide how HTTPS connections are built, so setCertificate
 * or setAppCanCertificate must run before the requests that rely on them.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.http;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.HttpRequrstInputVO;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.HttpRequrstResultVO;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.InputStreamUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LanguageUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SafetyVerify;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppCanCertVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class EMMHttpURLConnection {

    private static boolean mIsCertificate = false; // 是否使用证书验证

    /**
     * Certificate password paired with mPath; used only while mIsCertificate is true.
     */
    private static String mPassWord = null;

    private static String mPath = null;

    /**
     * getHttpURLConnection appends every result here, which may be null when opening failed; only
     * close() disconnects and empties it, skipping null entries.
     */
    private static List<HttpURLConnection> httpURLConnections =new ArrayList<>();

    /**
     * Certificate for isCaAuth requests; while it is null those requests get no connection, so the
     * result code stays -1.
     */
    private static AppCanCertVO mCertInfo = null;

    /**
     * Uri.encode percent-encodes every character outside the unreserved set unless it appears in
     * allow; with "" reserved characters such as '&', '=' and ' ' are all escaped.
     */
    private static String uriEncode(String url, String allow) {
        return Uri.encode(url, allow);
    }

    /**
     * Builds an application/x-www-form-urlencoded body from the JSON, with keys and values fully
     * escaped: {"a":"x y","b":""} becomes a=x%20y&b=default, pairs in json.keys() order.
     */
    private static void writeFormByUriEncode(PrintWriter writer,
                                             JSONObject json) {
        Iterator<String> it = json.keys();
        StringBuffer sbBuffer = new StringBuffer();
        while (it.hasNext()) {
            String key = it.next();
            String value = json.optString(key);
            // Empty values, including JSON nulls and empty strings, are sent as the literal text
            // default rather than as an empty field.
            if (TextUtils.isEmpty(value)) {
                value = "default";
            }
            sbBuffer.append(uriEncode(key, "")).append("=").append(uriEncode(value, ""))
                    .append("&");
        }
        // Removes the trailing '&'; with no keys the buffer is empty and an empty body is written.
        int strLen = sbBuffer.length();
        if (strLen >= 1) {
            sbBuffer.deleteCharAt(strLen - 1);
        }
        writer.append(sbBuffer.toString());
        writer.flush();
        // Closing the PrintWriter also closes the connection's output stream it wraps, which ends
        // the request body.
        writer.close();
    }

    /**
     * Must run before connect(), because HttpURLConnection rejects request-property changes once
     * connected. Accept-Language is the language string followed by ;q=1.0.
     */
    private static void addHttpURLConnectionHeader(Context context,
                                                   EMMWWidgetData wData, HttpURLConnection httpConnection, String url, String contentType,String userAgent) {
        httpConnection.addRequestProperty("Accept", "*/*");
        httpConnection.addRequestProperty("Accept-Language", LanguageUtils.getLanguage(context) + ";q=" + 1.0);

        if(!TextUtils.isEmpty(userAgent)){
            httpConnection.addRequestProperty("User-Agent", userAgent);
        }

        // With null wData the channel, app id and both verify headers are left out; varifyApp and
        // appverify carry the same computed code.
        if (wData != null) {
            httpConnection.setRequestProperty("channel", wData.m_channelCode);
            httpConnection.setRequestProperty("varifyApp",
                    SafetyVerify.getAppVerifyCode(wData));
            httpConnection.setRequestProperty("appverify",
                    SafetyVerify.getAppVerifyCode(wData));
            httpConnection.setRequestProperty("x-mas-app-id", wData.m_appId);
        }
        // Cookies previously stored for this URL are replayed; no Cookie header is set when the
        // store returns an empty value.
        String cookie = getCookie(url);
        if (!TextUtils.isEmpty(cookie)) {
            httpConnection.setRequestProperty("Cookie", cookie);
        }
        if (!TextUtils.isEmpty(contentType)) {
            httpConnection.setRequestProperty("Content-Type", contentType);
        }

    }

    /**
     * 设置Http请求配置
     *
     * @param context
     * @param wData
     * @param url
     * @param httpConnection
     * @param inputVO
     * @param requestMethod
     * @param userAgent
     */
    private static void setHttpRequestConfig(Context context,
            EMMWWidgetData wData, String url, HttpURLConnection httpConnection,
            HttpRequrstInputVO inputVO, String requestMethod,String userAgent) {
        // The content type picks how the body is written: only the exact value
        // application/x-www-form-urlencoded encodes the JSON object, any other value sends the raw
        // data string. Exceptions are logged and swallowed, so the caller still goes on to read
        // the response code.
        String contentType = inputVO.getContentType();
        addHttpURLConnectionHeader(context, wData, httpConnection, url,
                contentType,userAgent);
        String data="";
        LogUtils.logDebugO(true,
                "httpRequest header:"
                        + httpConnection.getRequestProperties().toString());
        OutputStream outputStream = null;
        PrintWriter writer = null;
        try {
            httpConnection.setInstanceFollowRedirects(true);
            httpConnection.setRequestMethod(requestMethod);
            // A body is sent only when there is a JSON object or a non-empty string; the GET
            // wrappers pass neither, so doOutput stays false.
            boolean hasData = inputVO.getDataJson() != null || !TextUtils.isEmpty(inputVO.getDataStr());
            httpConnection.setDoOutput(hasData);
            // Headers, method and doOutput are all fixed before this call, since none can be
            // changed after connecting.
            httpConnection.connect();
            if (hasData) {
                outputStream = httpConnection.getOutputStream();
                if ("application/x-www-form-urlencoded".equals(contentType)) {
                    writer = new PrintWriter(new OutputStreamWriter(outputStream, "utf-8"));
                    JSONObject dataJson=inputVO.getDataJson();
                    if (dataJson != null) {
                        writeFormByUriEncode(writer,inputVO.getDataJson());
                        data=dataJson.toString();
                    }
                } else  {
                    data=inputVO.getDataStr();
                    if(!TextUtils.isEmpty(data)){
                        // getBytes() uses the platform default charset, which is UTF-8 on Android.
                        byte[] buffer = data.getBytes();
                        outputStream.write(buffer, 0, buffer.length);
                        outputStream.flush();
                    }
                }
            }
            LogUtils.logDebugO(true,
                    "httpRequest data:"
                            +data);
        } catch (Exception e) {
            LogUtils.oe("sendHttpRequest:" + url + ":", e);
            e.printStackTrace();
        } finally {
            // The output stream is closed here even on failure; the writer, when present, wraps
            // the same stream.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * 发送Post请求,使用stream流提交json字符串。
     * @param mCtx
     * @param wData
     * @param url
     * @param data  Json字符串请求数据。
     * @return
     */
    public static HttpRequrstResultVO sendPostRequestByStream(Context mCtx,
                                                           EMMWWidgetData wData, String url, String data) {
        // Posts the string unchanged as the body with Content-Type application/octet-stream and
        // never uses the isCaAuth certificate.
        return sendHttpRequest(mCtx, wData, url, new HttpRequrstInputVO("application/octet-stream",data,null), "POST",null, false);
    }

    /**
     * 发送Post请求,使用form表单方式提交数据。
     * @param mCtx
     * @param wData
     * @param url
     * @param jsonData  需要进行提交的Json数据。
     * @return
     */
    public static HttpRequrstResultVO sendPostRequestByForm(Context mCtx,
            EMMWWidgetData wData, String url, JSONObject jsonData,boolean isCaAuth) {
        // Posts the JSON as an encoded form; isCaAuth true switches the connection to the
        // certificate set by setAppCanCertificate.
        return sendHttpRequest(mCtx, wData, url, new HttpRequrstInputVO("application/x-www-form-urlencoded",
                "",jsonData), "POST",null, isCaAuth);
    }

    /**
     * Get请求获取网络数据。
     * @param mCtx
     * @param wData
     * @param url
     * @return
     */
    public static HttpRequrstResultVO sendGetRequest(Context mCtx, EMMWWidgetData wData, String url) {
        // Plain GET with no body, no Content-Type and no User-Agent header.
        return sendHttpRequest(mCtx, wData, url, new HttpRequrstInputVO("","",null), "GET",null, false);
    }

    /**
     * Get请求获取网络数据。
     * @param mCtx
     * @param wData
     * @param url
     * @param userAgent
     * @return
     */
    public static HttpRequrstResultVO sendGetRequest(Context mCtx, EMMWWidgetData wData, String url, String userAgent) {
        // Same GET, adding User-Agent only when userAgent is non-empty.
        return sendHttpRequest(mCtx, wData, url, new HttpRequrstInputVO("","",null), "GET",userAgent, false);
    }

    /**
     * @param mCtx
     * @param wData
     * @param url
     * @param inputVO
     * @param requestMethod Http请求方式
     * @return
     */
    private static HttpRequrstResultVO sendHttpRequest(Context mCtx,
            EMMWWidgetData wData, String url, HttpRequrstInputVO inputVO,String requestMethod,String userAgent,boolean isCaAuth) {
        // Always returns a non-null result. The code is -1 and the body "" when no connection was
        // obtained or getResponseCode failed. For statuses of 400 and above getInputStream throws
        // IOException, so the real code is kept but the body stays "" and cookies are not stored.
        LogUtils.logDebugO(true, "sendHttpRequest url:" + url);
        // 获取连接对象
        HttpURLConnection httpConnection = getHttpURLConnection(mCtx, url, 40000,isCaAuth);
        HttpRequrstResultVO result = new HttpRequrstResultVO();
        if (httpConnection != null) {
            String responseRes="";
            int responseCode = -1;
            // 设置请求配置
            setHttpRequestConfig(mCtx, wData, url, httpConnection, inputVO,requestMethod,userAgent);
            try {
                responseCode = httpConnection.getResponseCode();
                LogUtils.logDebugO(true, "responseCode = " + responseCode
                        + " url:" + url);
                responseRes = InputStreamUtils.InputStreamTOString(httpConnection
                        .getInputStream());
                LogUtils.logDebugO(true, " res:" + responseRes
                + " url:" + url);
                handleCookie(mCtx, url, httpConnection.getHeaderFields());
            } catch (Exception e) {
                LogUtils.oe("sendHttpRequest:" + url + ":", e);
                e.printStackTrace();
            } finally {
                // Runs on success and failure alike, so the result always holds whatever was read
                // so far.
                result.setResult(responseRes);
                result.setResponseCode(responseCode);
                try {
                    // The connection is disconnected here yet stays in httpURLConnections until
                    // close().
                    httpConnection.disconnect();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }else{
            LogUtils.logError("sendHttpRequest get HttpRequrstResult error："+url);
        }
        return result;
    }


    /**
     * get下载网络文件
     * @param mCtx
     * @param wData
     * @param url
     * @param requestMethod
     * @param file  保存文件
     * @return
     */
    public static boolean getNetworkFile(Context mCtx, EMMWWidgetData wData, String url,
            String requestMethod,File file) {

        // Downloads with no body, using whatever request method the caller names.
        return downLoadFile(mCtx, wData, url, new HttpRequrstInputVO("","",null), requestMethod,file);
    }

    /**
     * @param mCtx
     * @param wData
     * @param url
     * @param jsonData
     * @param contentType "application/x-www-form-urlencoded"
     * @param requestMethod
     * @param file
     * @return
     */
    public static boolean getNetworkFile(Context mCtx, EMMWWidgetData wData, String url,JSONObject jsonData,
            String contentType,String requestMethod,File file) {
        // The JSON is written only when contentType is exactly application/x-www-form-urlencoded;
        // for any other type the empty data string means no body bytes are sent.
        return downLoadFile(mCtx, wData, url, new HttpRequrstInputVO(contentType,"",jsonData), requestMethod,file);
    }

    /**
     * 下载文件
     * @param mCtx
     * @param wData
     * @param url
     * @param inputVO
     * @param requestMethod
     * @param file
     * @return
     */
    private static boolean downLoadFile(Context mCtx, EMMWWidgetData wData, String url,
            HttpRequrstInputVO inputVO, String requestMethod, File file) {
        // Never uses the isCaAuth certificate. Returns true only for a 2xx status whose body wrote
        // at least one byte to the file; cookies are stored for any status reached without an
        // exception.
        LogUtils.logDebugO(true, "getGetFileData url:" + url);
        boolean isSuccess = false;
        // 获取连接对象
        HttpURLConnection httpConnection = getHttpURLConnection(mCtx, url, 40000,false);
        if (httpConnection == null) {
            LogUtils.logError("getGetFileData get HttpURLConnection error：" + url);
            return isSuccess;
        }
        // 设置请求配置
        setHttpRequestConfig(mCtx, wData, url, httpConnection, inputVO,requestMethod,null);
        InputStream in = null;
        try {
            int responseCode = httpConnection.getResponseCode();
            LogUtils.logDebugO(true, "responseCode = " + responseCode);
            // Non-2xx responses leave the file untouched and return false.
            if (responseCode >= 200 && responseCode < 300) {
                in = httpConnection.getInputStream();
                isSuccess = saveInputStreamToFile(in, file);
            }
            handleCookie(mCtx, url, httpConnection.getHeaderFields());
        } catch (Exception e) {
            LogUtils.logDebugO(true, "sendPostJsonData Exception：" + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                httpConnection.disconnect();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isSuccess;
    }

    /**
     * FileOutputStream creates or truncates the file before copying. A zero-byte body leaves an
     * empty file and returns false; the input stream is left open for the caller to close.
     */
    private static boolean saveInputStreamToFile(InputStream in, File file ) {
        boolean isSuccess = false;
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            long fileSize = 0;
            byte[] buffer = new byte[4096];
            int len;
            // Copies in 4096-byte chunks until read returns -1, totalling bytes so an empty body
            // can be detected.
            while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                fileSize += len;
                os.write(buffer, 0, len);
            }
            os.flush();
            if (fileSize > 0) {
                isSuccess = true;
            } else {
                LogUtils.logDebugO(true, "getGetFileData fileSize=" + fileSize);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isSuccess;
    }

    /**
     * Stores every value of four header names against the request URL, in order: Set-Cookie,
     * Set-Cookie2, Cookie, Cookie2; null headers or absent names are skipped.
     */
    private static void handleCookie(Context context, String url,
            Map<String, List<String>> headers) {
        if (headers != null) {
            List<String> setCookies = headers.get("Set-Cookie");
            if (setCookies != null) {
                for (String v : setCookies) {
                    setCookie(url, v);
                }
            }
            setCookies = headers.get("Set-Cookie2");
            if (setCookies != null) {
                for (String v : setCookies) {
                    setCookie(url, v);
                }
            }
            setCookies = headers.get("Cookie");
            if (setCookies != null) {
                for (String v : setCookies) {
                    setCookie(url, v);
                }
            }
            setCookies = headers.get("Cookie2");
            if (setCookies != null) {
                for (String v : setCookies) {
                    setCookie(url, v);
                }
            }
        }
    }

    /**
     * 设置Cookie
     * @param inUrl
     * @param cookie
     */
    private static final void setCookie(String inUrl, String cookie) {
        // Delegates to the plugin instance held by EMMAgent, which owns the cookie store shared
        // with getCookie.
        EMMAgent.getInstance().getEUExEMMInstance().setCookie(inUrl, cookie);
    }

    /**
     * 获取Cookie
     * @param inUrl
     * @return
     */
    private static final String getCookie(String inUrl) {
        return EMMAgent.getInstance().getEUExEMMInstance().getCookie(inUrl);
    }

    @SuppressWarnings("static-access")
    public static void setCertificate(boolean isCertificate, String cPath, String cPassWord, Context ctx) {
        mIsCertificate = isCertificate;
        mPassWord = cPassWord;
        mPath = cPath;
    }

    public static void setAppCanCertificate(AppCanCertVO info) {
        // Replaces the certificate used by later isCaAuth requests; null makes those requests fail
        // to connect.
        mCertInfo = info;
    }

    /**
     * Disconnects every recorded connection, including ones the request methods already
     * disconnected, then empties the list; exceptions are only printed.
     */
    public static void close() {
        try {
            for (HttpURLConnection connection : httpURLConnections) {
                if (connection != null)
                    connection.disconnect();
            }
            httpURLConnections.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static HttpURLConnection getHttpURLConnection(Context mCtx, String urlStr, int timeout,boolean isCaAuth) {
        HttpURLConnection httpConnection = null;
        try {
            if (!TextUtils.isEmpty(urlStr)) {
                URL url = new URL(uriEncode(urlStr, "/?:=&#@+$"));
                if (urlStr.startsWith("http://")) {
                    httpConnection = (HttpURLConnection) url.openConnection();
                } else {
                    if (!isCaAuth) {
                        if (mIsCertificate) {
                            httpConnection = Http.getHttpsURLConnectionWithCert(url, mPassWord, mPath, mCtx);
                        } else {
                            httpConnection = Http.getHttpsURLConnection(url);
                        }
                    } else {
                        if (mCertInfo != null) {
                            httpConnection = Http.getHttpsURLConnectionWithCert(url, mCertInfo.certPwd, mCertInfo.certPath, mCtx);
                        } else {
                            LogUtils.logError("mCertInfo is null");
                        }
                    }
                }
            } else {
                LogUtils.logError("getHttpConnection url is null!");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (httpConnection != null) {
            // Timeouts are applied only to a non-null connection, after it was built by whichever
            // branch ran.
            httpConnection.setReadTimeout(timeout);
            httpConnection.setConnectTimeout(timeout);
        }
        // Added to the list even when null.
        httpURLConnections.add(httpConnection);
        return httpConnection;
    }


}
