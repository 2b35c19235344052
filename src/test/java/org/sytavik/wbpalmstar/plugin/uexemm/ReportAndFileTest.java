package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsThread;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsUtility;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.SubWidgetAnalyticsThread;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.example.EmmExample;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMURLMgr;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;

import emmstandin.EmmServer;

public class ReportAndFileTest extends EmmTestCase {

    private static final String SP = "saveData" + APP_ID;

    private EmmServer srv;
    private AnalyticsThread reporter;
    private int interval;

    @Before
    public void setUpReport() throws Exception {
        srv = server();
        interval = SubWidgetAnalyticsThread.INTERVAL_TIME;
        createPlugin();
        AnalyticsUtility.collectReportData(EMMAgent.s_rootWgt);
    }

    @After
    public void stopReporter() throws Exception {
        if (reporter != null) {
            reporter.stopSelf();
            synchronized (reporter) {
                reporter.notifyAll();
            }
            reporter.join(5000);
            assertFalse(reporter.isAlive());
        }
        SubWidgetAnalyticsThread.INTERVAL_TIME = interval;
    }

    @Test
    public void fileEncryptAndDecryptGiveBackTheBytes() throws Exception {
        byte[] plain = new byte[3000];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) (i * 7);
        }
        File file = new File(activity.getFilesDir(), "widget/docs/a.bin");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), plain);
        File out = new File(activity.getCacheDir(), "out/a.bin");

        emm.fileEncrypt(args("{\"path\":\"wgt://docs/a.bin\"}"));
        assertEquals(file.getAbsolutePath(), awaitCallback("cbFileEncrypt"));
        byte[] encrypted = Files.readAllBytes(file.toPath());
        assertFalse(Arrays.equals(plain, Arrays.copyOfRange(encrypted, encrypted.length - plain.length, encrypted.length)));
        emm.fileEncrypt(args("{\"path\":\"" + file.getAbsolutePath() + "\"}"));
        assertEquals("", awaitCallback("cbFileEncrypt"));
        assertArrayEquals(encrypted, Files.readAllBytes(file.toPath()));

        emm.fileDecrypt(args(new JSONObject().put("srcPath", "wgt://docs/a.bin").put("dstPath", out.getAbsolutePath()).toString()));
        assertEquals(out.getAbsolutePath(), awaitCallback("cbFileDecrypt"));
        assertArrayEquals(plain, Files.readAllBytes(out.toPath()));
        assertArrayEquals(encrypted, Files.readAllBytes(file.toPath()));

        emm.fileDecrypt(args(new JSONObject().put("srcPath", file.getAbsolutePath()).put("dstPath", "wgt://docs/a.bin").toString()));
        assertEquals(file.getAbsolutePath(), awaitCallback("cbFileDecrypt"));
        assertArrayEquals(plain, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void fileEncryptAndDecryptAnswerEmptyOnBadPaths() throws Exception {
        File plain = new File(activity.getFilesDir(), "widget/plain.txt");
        Files.write(plain.toPath(), "text".getBytes(StandardCharsets.UTF_8));
        String[] encrypts = {"{}", "{\"path\":\"plain.txt\"}", "{\"path\":\"wgt://missing.txt\"}", "not json"};
        for (String json : encrypts) {
            emm.fileEncrypt(args(json));
            assertEquals(json, "", awaitCallback("cbFileEncrypt"));
        }
        String[] decrypts = {"{\"srcPath\":\"wgt://plain.txt\"}", "{\"dstPath\":\"wgt://o.txt\"}",
                "{\"srcPath\":\"plain.txt\",\"dstPath\":\"wgt://o.txt\"}", "{\"srcPath\":\"wgt://plain.txt\",\"dstPath\":\"o.txt\"}",
                "{\"srcPath\":\"wgt://missing.txt\",\"dstPath\":\"wgt://o.txt\"}",
                "{\"srcPath\":\"wgt://plain.txt\",\"dstPath\":\"wgt://o.txt\"}"};
        for (String json : decrypts) {
            emm.fileDecrypt(args(json));
            assertEquals(json, "", awaitCallback("cbFileDecrypt"));
        }
        assertFalse(new File(activity.getFilesDir(), "widget/o.txt").exists());
        assertEquals("text", new String(Files.readAllBytes(plain.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void analyticsEventsAreCollectedInRecordFormatOnce() throws Exception {
        emm.setEvent(args("{\"eventId\":\"open\",\"attri\":{\"from\":\"home\"}}"));
        emm.setEvent(args("{\"eventId\":\"open\"}"));
        emm.setEvent(args("{\"eventId\":\"share\"}"));
        emm.beginEvent(args("{\"eventId\":\"read\",\"key\":\"k1\",\"attri\":{\"doc\":\"7\"}}"));
        emm.beginEvent(args("{\"eventId\":\"play\",\"key\":\"k2\"}"));
        emm.endEvent(args("{\"eventId\":\"stray\",\"key\":\"k9\"}"));
        Thread.sleep(30);
        emm.endEvent(args("{\"eventId\":\"read\",\"key\":\"k1\"}"));

        List<String> records = records(AnalyticsUtility.collectReportData(EMMAgent.s_rootWgt));
        assertEquals(3, records.size());
        assertTrue(records.containsAll(Arrays.asList("1;open;2;0;[from:home]", "1;share;1;0")));
        String[] read = records.get(indexStarting(records, "2;read;1;")).split(";", 5);
        assertTrue(read[3], Long.parseLong(read[3]) >= 30);
        assertEquals("[doc:7]", read[4]);
        assertEquals("", AnalyticsUtility.collectReportData(EMMAgent.s_rootWgt));

        emm.endEvent(args("{\"eventId\":\"play\",\"key\":\"k2\"}"));
        String play = AnalyticsUtility.collectReportData(EMMAgent.s_rootWgt);
        assertTrue(play, play.startsWith("2;play;1;") && play.endsWith("\r") && records(play).size() == 1);
    }

    @Test
    public void realtimeReportUploadsAndRecachesWhenTheUploadFails() throws Exception {
        startReporter(1);
        emm.setEvent(args("{\"eventId\":\"rtFirst\"}"));
        JSONObject upload = awaitUpload("1;rtFirst;1;0\r");
        assertEquals("anEvent", upload.getString("kind"));

        EMMURLMgr.initUrl("http://127.0.0.1:" + closedPort());
        emm.setEvent(args("{\"eventId\":\"rtSecond\"}"));
        await("rtSecond cached", () -> cached().contains("1;rtSecond;1;0\r"));
        assertTrue(uploadsWith("rtSecond").isEmpty());

        EMMURLMgr.initUrl(host());
        awaitUpload("1;rtSecond;1;0\r");
        stopReporter();
        assertEquals("", AnalyticsUtility.getReportData(activity, APP_ID));
        assertEquals(1, uploadsWith("rtFirst").size());
    }

    @Test
    public void reportLoopStopsOnItsOwnUpdateEventAfterAnotherWidgetsEvent() throws Exception {
        startReporter(-2);
        for (String appId : new String[] {"20001", APP_ID}) {
            activity.sendBroadcast(new Intent("org.sytavik.emm.widgetupdate.event.ack.action")
                    .setPackage(activity.getPackageName()).putExtra("appId", appId).putExtra("type", "doUpdateWithConfirm"));
            idle(100);
        }
        await("report loop stopped", () -> !reporter.isAlive());
    }

    @Test
    public void wifiReportUploadsOnlyOnWifi() throws Exception {
        EmmExample.setNetwork(false);
        startReporter(3);
        emm.setEvent(args("{\"eventId\":\"wfOff\"}"));
        await("wfOff cached", () -> cached().contains("1;wfOff;1;0\r"));
        idle(200);
        assertTrue(uploadsWith("wfOff").isEmpty());

        EmmExample.setNetwork(true);
        awaitUpload("1;wfOff;1;0\r");
        stopReporter();
        assertEquals("", AnalyticsUtility.getReportData(activity, APP_ID));
    }

    @Test
    public void dailyReportUploadsOncePerDayFromTheStoredTime() throws Exception {
        SharedPrefUtils.remove(activity, SP, "reportTime");
        startReporter(2);
        emm.setEvent(args("{\"eventId\":\"dyFirst\"}"));
        awaitUpload("1;dyFirst;1;0\r");
        await("report time stored", () -> AnalyticsUtility.getReportTime(activity, APP_ID) != null);
        long stored = new Date(AnalyticsUtility.getReportTime(activity, APP_ID)).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - stored) < 60000);

        emm.setEvent(args("{\"eventId\":\"dySecond\"}"));
        await("dySecond cached", () -> cached().contains("1;dySecond;1;0\r"));
        idle(200);
        assertTrue(uploadsWith("dySecond").isEmpty());
        assertTrue(reporter.isAlive());

        String dayAgo = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() - 25L * 3600 * 1000));
        SharedPrefUtils.putString(activity, SP, "reportTime", dayAgo);
        awaitUpload("1;dySecond;1;0\r");
        await("report time renewed", () -> !dayAgo.equals(AnalyticsUtility.getReportTime(activity, APP_ID)));
    }

    @Test
    public void outputLogFileWritesThePluginLog() throws Exception {
        emm.setEvent(args("{\"eventId\":\"logMarker\"}"));
        emm.fileEncrypt(args("{\"path\":\"relative.txt\"}"));
        awaitCallback("cbFileEncrypt");
        emm.outputLogFile(args());
        File dir = activity.getExternalFilesDir(null) != null ? activity.getExternalFilesDir(null) : activity.getFilesDir();
        String log = new String(Files.readAllBytes(new File(dir, "uexemm_log.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("setEvent " + APP_ID + " logMarker"));
        assertTrue(log.contains("fileEncrypt: path--> null <--format error"));
    }

    @Test
    public void httpsRequestCarriesTheClientCertificateTheServerRequires() throws Exception {
        File dir = Files.createTempDirectory("emm-tls").toFile();
        File serverStore = keyStore(dir, "server", "CN=localhost", "serverpw");
        File clientStore = keyStore(dir, "client", "CN=EMM Test Client", "clientpw");
        HttpsServer https = httpsServer(serverStore, "serverpw", clientStore, "clientpw");
        String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/hello";
        try {
            EMMHttpURLConnection.setCertificate(true, clientStore.getAbsolutePath(), "clientpw", activity);
            String answer = EMMHttpURLConnection.sendGetRequest(activity, EMMAgent.s_rootWgt, url).getResult();
            assertEquals("hello CN=EMM Test Client", answer);

            EMMHttpURLConnection.setCertificate(true, clientStore.getAbsolutePath(), "wrongpw", activity);
            assertEquals("", EMMHttpURLConnection.sendGetRequest(activity, EMMAgent.s_rootWgt, url).getResult());

            EMMHttpURLConnection.setCertificate(false, null, null, null);
            assertEquals("", EMMHttpURLConnection.sendPostRequestByStream(activity, EMMAgent.s_rootWgt, url, "x").getResult());
        } finally {
            EMMHttpURLConnection.setCertificate(false, null, null, null);
            https.stop(0);
        }
    }

    private void startReporter(int strategy) {
        SubWidgetAnalyticsThread.INTERVAL_TIME = 40;
        reporter = new AnalyticsThread(activity, EMMAgent.s_rootWgt, strategy);
        reporter.start();
    }

    private String cached() {
        return SharedPrefUtils.getString(activity, SP, "reportData", "");
    }

    private List<JSONObject> uploadsWith(String text) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject upload : srv.getUploads()) {
            if (upload.optString("body").contains(text)) {
                found.add(upload);
            }
        }
        return found;
    }

    private JSONObject awaitUpload(String record) throws Exception {
        await("upload of " + record.trim(), () -> !uploadsWith(record).isEmpty());
        return uploadsWith(record).get(0);
    }

    private static List<String> records(String data) {
        assertTrue(data, data.isEmpty() || data.endsWith("\r"));
        List<String> list = new ArrayList<String>(Arrays.asList(data.split("\r")));
        list.remove("");
        assertEquals(list.size(), new HashSet<String>(list).size());
        return list;
    }

    private static int indexStarting(List<String> records, String prefix) {
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).startsWith(prefix)) {
                return i;
            }
        }
        fail("no record " + prefix + " in " + records);
        return -1;
    }

    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static File keyStore(File dir, String alias, String dname, String pwd) throws Exception {
        File store = new File(dir, alias + ".p12");
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-noprompt", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", dname,
                "-storetype", "PKCS12", "-keystore", store.getAbsolutePath(), "-storepass", pwd, "-keypass", pwd)
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
        return store;
    }

    private static KeyStore load(File file, String pwd) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, pwd.toCharArray());
        }
        return store;
    }

    private static HttpsServer httpsServer(File keyFile, String keyPwd, File trustFile, String trustPwd) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(keyFile, keyPwd), keyPwd.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(trustFile, trustPwd));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                ssl.setNeedClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        server.createContext("/hello", exchange -> {
            X509Certificate peer = (X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
            byte[] body = ("hello " + peer.getSubjectX500Principal().getName()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        return server;
    }
}
