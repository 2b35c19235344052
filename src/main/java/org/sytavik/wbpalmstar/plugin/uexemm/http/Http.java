package org.sytavik.wbpalmstar.plugin.uexemm.http;

import android.content.Context;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HTTPS连接：按应用状态决定是否校验服务器证书和主机名，可带PKCS12客户端证书
 */
public class Http {

    private static final String ASSET_PREFIX = "file:///android_asset/";

    private static final String FILE_PREFIX = "file://";

    private static boolean sCheckTrustCert = false;

    // 不校验服务器证书
    private static final TrustManager[] TRUST_ALL = new TrustManager[]{new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }};

    // 不校验主机名
    private static final HostnameVerifier ALLOW_ALL_HOSTNAME = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    public static void setCheckTrustCert(boolean checkTrustCert) {
        sCheckTrustCert = checkTrustCert;
    }

    public static HttpsURLConnection getHttpsURLConnection(URL url) throws Exception {
        return openConnection(url, null);
    }

    /**
     * 带客户端证书的连接，path可以是file:///android_asset/下的资源、文件路径或file://加文件路径
     */
    public static HttpsURLConnection getHttpsURLConnectionWithCert(URL url, String password,
            String path, Context ctx) throws Exception {
        char[] pwd = password == null ? new char[0] : password.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in;
        if (path.startsWith(ASSET_PREFIX)) {
            in = ctx.getAssets().open(path.substring(ASSET_PREFIX.length()));
        } else if (path.startsWith(FILE_PREFIX)) {
            in = new FileInputStream(path.substring(FILE_PREFIX.length()));
        } else {
            in = new FileInputStream(path);
        }
        try {
            keyStore.load(in, pwd);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pwd);
        return openConnection(url, kmf.getKeyManagers());
    }

    private static HttpsURLConnection openConnection(URL url, KeyManager[] keyManagers) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        if (sCheckTrustCert) {
            // 使用平台默认的证书和主机名校验
            if (keyManagers != null) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyManagers, null, new SecureRandom());
                connection.setSSLSocketFactory(sslContext.getSocketFactory());
            }
        } else {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, TRUST_ALL, new SecureRandom());
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            connection.setHostnameVerifier(ALLOW_ALL_HOSTNAME);
        }
        return connection;
    }
}
