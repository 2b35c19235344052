/*
 * Stand-in for the EMM server. A small HTTP server (com.sun.net.httpserver) on 127.0.0.1 that answers
 * the plug-in's requests: start reports from the apps file, users, sessions and relations kept in
 * memory, validate codes drawn as PNG images, a client certificate made with keytool, gray-release
 * strategy records, analytics uploads, and the upgrade and patch files with Range support.
 * Nothing is canned: every answer comes from what was sent before or from the apps file, which is
 * read again for each answer that needs it.
 */
package emmstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

public class EmmServer {

    private static final int DEFAULT_PORT = 18765;
    private static final String CONFIG_PATH = "src/main/res/xml/uexemm_config.xml";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    // 七段数码管：a 上, b 右上, c 右下, d 下, e 左下, f 左上, g 中
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    // softToken -> the last validate code issued to it
    private static final Map<String, String> sValidateCodes = new ConcurrentHashMap<String, String>();

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final File mAppsFile;
    private final SecureRandom mRandom = new SecureRandom();

    private final Map<String, User> mUsers = new HashMap<String, User>();
    // accessToken -> loginName
    private final Map<String, String> mSessions = new HashMap<String, String>();
    private final List<JSONObject> mReports = new ArrayList<JSONObject>();
    private final List<JSONObject> mStrategyRecords = new ArrayList<JSONObject>();
    private final List<JSONObject> mUploads = new ArrayList<JSONObject>();
    private byte[] mCert;

    private static class User {
        String password;
        final Set<String> relations = new LinkedHashSet<String>();
        boolean bindValidated;
    }

    private EmmServer(int port, File appsFile) throws IOException {
        mAppsFile = appsFile.getAbsoluteFile();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "emm-standin");
                t.setDaemon(true);
                return t;
            }
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                handleExchange(ex);
            }
        });
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) answering from the apps file. */
    public static EmmServer start(int port, File appsFile) throws IOException {
        System.setProperty("java.awt.headless", "true");
        EmmServer server = new EmmServer(port, appsFile);
        server.loadApps();
        server.mServer.start();
        return server;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The start reports received, each the jsonObj as sent (appId, version, tenantAccount, softToken …). */
    public synchronized List<JSONObject> getReports() {
        return new ArrayList<JSONObject>(mReports);
    }

    /** The gray-release records: the jsonObj as sent (appId, strategyId, version, action) plus "id" from the path. */
    public synchronized List<JSONObject> getStrategyRecords() {
        return new ArrayList<JSONObject>(mStrategyRecords);
    }

    /** The analytics uploads: {"kind":"anEvent"|"anError","softToken":…,"body":…}. */
    public synchronized List<JSONObject> getUploads() {
        return new ArrayList<JSONObject>(mUploads);
    }

    /** Whether validateBindCode succeeded for that user. */
    public synchronized boolean isBindValidated(String loginName) {
        User user = mUsers.get(loginName);
        return user != null && user.bindValidated;
    }

    /** The last validate code issued to that soft token, null when none. */
    public static String lastValidateCode(String softToken) {
        return sValidateCodes.get(softToken);
    }

    private JSONObject loadApps() throws IOException {
        try {
            return new JSONObject(new String(Files.readAllBytes(mAppsFile.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("bad apps file " + mAppsFile + ": " + e.getMessage(), e);
        }
    }

    private void handleExchange(HttpExchange ex) throws IOException {
        int code;
        try {
            code = route(ex);
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            sendBytes(ex, 500, "text/plain;charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("[emm] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        ex.close();
    }

    private int route(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        boolean post = "POST".equals(method);
        boolean get = "GET".equals(method);

        if (post && path.startsWith("/validateCode/getValidateCode")) {
            JSONObject json = readJsonObj(readForm(ex));
            byte[] image = validateCodeImage(json.optString("softToken"));
            if (image == null) {
                return sendBytes(ex, 400, null, null);
            }
            return sendBytes(ex, 200, "image/png", image);
        }
        if ((post || get) && path.startsWith("/certManage/downLoadCert")) {
            String checkCode = queryParam(ex.getRequestURI().getRawQuery(), "checkCode");
            JSONArray codes = loadApps().optJSONArray("certCheckCodes");
            if (codes != null && checkCode != null) {
                for (int i = 0; i < codes.length(); i++) {
                    if (checkCode.equals(codes.optString(i))) {
                        return sendBytes(ex, 200, "application/x-pkcs12", clientCert());
                    }
                }
            }
            return sendBytes(ex, 404, null, null);
        }
        if (post && (path.startsWith("/anEvent/byFile/") || path.startsWith("/anError/byFile/"))) {
            String kind = path.startsWith("/anEvent/") ? "anEvent" : "anError";
            String body = new String(readBody(ex), StandardCharsets.UTF_8);
            JSONObject upload = new JSONObject();
            upload.put("kind", kind);
            upload.put("softToken", path.substring(path.indexOf("/byFile/") + "/byFile/".length()));
            upload.put("body", body);
            synchronized (this) {
                mUploads.add(upload);
            }
            return sendJson(ex, new JSONObject().put("status", "success"));
        }
        if (get && path.startsWith("/files/")) {
            return sendFile(ex, path.substring("/files/".length()));
        }
        if (post) {
            JSONObject answer = answer(path, readForm(ex));
            if (answer != null) {
                return sendJson(ex, answer);
            }
        }
        return sendBytes(ex, 404, null, null);
    }

    // 表单接口：返回 {"ret":0,"data":…} 或 {"ret":1,"msg":…}，未知路径返回 null
    private synchronized JSONObject answer(String path, Map<String, String> form) throws Exception {
        if (path.startsWith("/widgetStartup/postData/")) {
            JSONObject json = readJsonObj(form);
            mReports.add(json);
            JSONObject entry = appEntry(json);
            if (entry == null) {
                return fail("unknown app");
            }
            JSONObject data = new JSONObject(entry.toString());
            data.remove("loginProperty");
            if (!data.has("status")) {
                data.put("status", "ok");
            }
            return ok(data);
        }
        if (path.startsWith("/user/form")) {
            JSONObject entry = appEntry(readJsonObj(form));
            if (entry == null) {
                return fail("unknown app");
            }
            JSONObject property = entry.optJSONObject("loginProperty");
            return ok(property == null ? new JSONObject() : property);
        }
        if (path.startsWith("/user/register")) {
            JSONObject json = readJsonObj(form);
            String loginName = json.optString("loginName");
            String password = json.optString("password");
            if (loginName.length() == 0 || password.length() == 0) {
                return fail("loginName and password required");
            }
            if (mUsers.containsKey(loginName)) {
                return fail("user exists");
            }
            User user = new User();
            user.password = password;
            mUsers.put(loginName, user);
            return ok(new JSONObject().put("loginName", loginName));
        }
        if (path.startsWith("/user/login/")) {
            JSONObject json = readJsonObj(form);
            String loginName = json.optString("loginName");
            String error = checkUser(loginName, json.optString("password"));
            if (error != null) {
                return fail(error);
            }
            return ok(new JSONObject().put("accessToken", newSession(loginName)).put("loginName", loginName));
        }
        if (path.startsWith("/user/changePassword/")) {
            JSONObject json = readJsonObj(form);
            String loginName = mSessions.get(json.optString("accessToken"));
            if (loginName == null) {
                return fail("invalid accessToken");
            }
            User user = mUsers.get(loginName);
            if (!user.password.equals(json.optString("oldPassword"))) {
                return fail("wrong password");
            }
            String newPassword = json.optString("newPassword");
            if (newPassword.length() == 0) {
                return fail("newPassword required");
            }
            user.password = newPassword;
            return ok(new JSONObject().put("loginName", loginName));
        }
        if (path.startsWith("/user/ssoLogin/")) {
            JSONObject json = readJsonObj(form);
            String loginName = mSessions.get(json.optString("accessToken"));
            if (loginName == null) {
                return fail("invalid accessToken");
            }
            return ok(new JSONObject().put("accessToken", newSession(loginName)));
        }
        if (path.startsWith("/user/bindUserRelation/")) {
            JSONObject json = readJsonObj(form);
            String loginName = json.optString("loginName");
            String relationName = json.optString("relationName");
            String error = checkUser(loginName, json.optString("password"));
            if (error != null) {
                return fail(error);
            }
            if (relationName.length() == 0) {
                return fail("relationName required");
            }
            mUsers.get(loginName).relations.add(relationName);
            return ok(new JSONObject().put("accessToken", newSession(loginName)).put("relationName", relationName));
        }
        if (path.startsWith("/user/releaseUserRelation")) {
            JSONObject json = readJsonObj(form);
            User user = mUsers.get(json.optString("loginName"));
            String relationName = json.optString("relationName");
            if (user == null || !user.relations.remove(relationName)) {
                return fail("no such relation");
            }
            return ok(new JSONObject().put("relationName", relationName));
        }
        if (path.startsWith("/user/logout/")) {
            JSONObject json = readJsonObj(form);
            String loginName = mSessions.remove(json.optString("accessToken"));
            if (loginName == null) {
                return fail("invalid accessToken");
            }
            return ok(new JSONObject().put("loginName", loginName));
        }
        if (path.startsWith("/validateCode/")) {
            String softToken = path.substring("/validateCode/".length());
            if (!checkValidateCode(softToken, form.get("validateCode"))) {
                return fail("wrong validate code");
            }
            return ok(new JSONObject().put("softToken", softToken));
        }
        if (path.startsWith("/validateBindCode/")) {
            String softToken = path.substring("/validateBindCode/".length());
            if (!checkValidateCode(softToken, form.get("validateCode"))) {
                return fail("wrong validate code");
            }
            User user = mUsers.get(form.get("loginName"));
            if (user == null) {
                return fail("unknown user");
            }
            user.bindValidated = true;
            return ok(new JSONObject().put("softToken", softToken));
        }
        if (path.startsWith("/bound/")) {
            User user = mUsers.get(form.get("loginName"));
            if (user == null) {
                return fail("unknown user");
            }
            return ok(new JSONObject().put("relations", new JSONArray(user.relations)));
        }
        if (path.startsWith("/updateStrategy/")) {
            JSONObject json = readJsonObj(form);
            String id = path.substring("/updateStrategy/".length());
            String action = json.optString("action");
            if (!"free".equals(action) && !"installed".equals(action)) {
                return fail("unknown action");
            }
            json.put("id", id);
            mStrategyRecords.add(json);
            return ok(new JSONObject().put("strategyId", id).put("action", action));
        }
        return null;
    }

    // 请求的 appId 在 apps 文件中的条目，没有时为 null
    private JSONObject appEntry(JSONObject json) throws IOException {
        JSONObject apps = loadApps().optJSONObject("apps");
        return apps == null ? null : apps.optJSONObject(json.optString("appId"));
    }

    private String checkUser(String loginName, String password) {
        User user = mUsers.get(loginName);
        if (user == null) {
            return "unknown user";
        }
        if (!user.password.equals(password)) {
            return "wrong password";
        }
        return null;
    }

    private String newSession(String loginName) {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b & 0xff));
        }
        mSessions.put(token.toString(), loginName);
        return token.toString();
    }

    private static boolean checkValidateCode(String softToken, String code) {
        String issued = sValidateCodes.get(softToken);
        return issued != null && issued.equals(code);
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("ret", 0).put("data", data);
    }

    private static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("ret", 1).put("msg", msg);
    }

    // 生成4位验证码并画成PNG（七段数码，不依赖字体）
    private byte[] validateCodeImage(String softToken) throws IOException {
        if (softToken.length() == 0) {
            return null;
        }
        String code = String.format("%04d", mRandom.nextInt(10000));
        sValidateCodes.put(softToken, code);
        int w = 14;
        int h = 24;
        int t = 3;
        BufferedImage image = new BufferedImage(4 * (w + 8) + 8, h + 12, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(new Color(0x20, 0x30, 0x80));
        for (int i = 0; i < 4; i++) {
            int s = SEGMENTS[code.charAt(i) - '0'];
            int x = 8 + i * (w + 8);
            int y = 6;
            if ((s & 0x01) != 0) g.fillRect(x, y, w, t);
            if ((s & 0x02) != 0) g.fillRect(x + w - t, y, t, h / 2);
            if ((s & 0x04) != 0) g.fillRect(x + w - t, y + h / 2, t, h / 2);
            if ((s & 0x08) != 0) g.fillRect(x, y + h - t, w, t);
            if ((s & 0x10) != 0) g.fillRect(x, y + h / 2, t, h / 2);
            if ((s & 0x20) != 0) g.fillRect(x, y, t, h / 2);
            if ((s & 0x40) != 0) g.fillRect(x, y + h / 2 - t / 2, w, t);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // 第一次请求时用 keytool 生成 PKCS12 客户端证书，之后一直用它
    private synchronized byte[] clientCert() throws IOException, InterruptedException {
        if (mCert == null) {
            String password = loadApps().optString("certPassword");
            File dir = Files.createTempDirectory("emm-cert").toFile();
            File store = new File(dir, "client.p12");
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-noprompt",
                    "-alias", "emmclient", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=EMM Client, O=EMM", "-storetype", "PKCS12",
                    "-keystore", store.getAbsolutePath(), "-storepass", password, "-keypass", password)
                    .redirectErrorStream(true).start();
            String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            mCert = Files.readAllBytes(store.toPath());
            store.delete();
            dir.delete();
        }
        return mCert;
    }

    private int sendFile(HttpExchange ex, String name) throws IOException {
        JSONObject files = loadApps().optJSONObject("files");
        String rel = files == null ? null : files.optString(name, null);
        if (rel == null) {
            return sendBytes(ex, 404, null, null);
        }
        File file = new File(rel).isAbsolute() ? new File(rel) : new File(mAppsFile.getParentFile(), rel);
        byte[] content;
        if (file.isDirectory()) {
            content = zipFolder(file);
        } else if (file.isFile()) {
            content = Files.readAllBytes(file.toPath());
        } else {
            return sendBytes(ex, 404, null, null);
        }
        int len = content.length;
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches()) {
            long start = Long.parseLong(m.group(1));
            long end = m.group(2).length() == 0 ? len - 1 : Math.min(Long.parseLong(m.group(2)), len - 1);
            if (start >= len || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                return sendBytes(ex, 416, null, null);
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
            return sendBytes(ex, 206, "application/octet-stream",
                    Arrays.copyOfRange(content, (int) start, (int) end + 1));
        }
        return sendBytes(ex, 200, "application/octet-stream", content);
    }

    // 文件夹打成 zip（内存中），条目按名字排序、时间取文件的修改时间，同样的内容得到同样的字节
    private static byte[] zipFolder(File dir) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        addToZip(zip, dir, "");
        zip.close();
        return out.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        Arrays.sort(children);
        for (File child : children) {
            String name = prefix + child.getName();
            if (child.isDirectory()) {
                ZipEntry entry = new ZipEntry(name + "/");
                entry.setTime(child.lastModified());
                zip.putNextEntry(entry);
                zip.closeEntry();
                addToZip(zip, child, name + "/");
            } else {
                ZipEntry entry = new ZipEntry(name);
                entry.setTime(child.lastModified());
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(child.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        return parseParams(new String(readBody(ex), StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseParams(String text) {
        Map<String, String> params = new HashMap<String, String>();
        if (text == null) {
            return params;
        }
        for (String pair : text.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String queryParam(String rawQuery, String name) {
        return parseParams(rawQuery).get(name);
    }

    private static JSONObject readJsonObj(Map<String, String> form) throws JSONException {
        String text = form.get("jsonObj");
        return new JSONObject(text == null ? "{}" : text);
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        return readAll(ex.getRequestBody());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static int sendJson(HttpExchange ex, JSONObject json) throws IOException {
        return sendBytes(ex, 200, "application/json;charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static int sendBytes(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        if (body == null || body.length == 0) {
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length);
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
        return code;
    }

    // 端口取插件配置 emmHost 的端口
    private static int configPort() {
        File config = new File(CONFIG_PATH);
        if (!config.isFile()) {
            return DEFAULT_PORT;
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(config);
            NodeList hosts = doc.getElementsByTagName("emmHost");
            if (hosts.getLength() == 0) {
                return DEFAULT_PORT;
            }
            URI uri = URI.create(hosts.item(0).getTextContent().trim());
            if (uri.getPort() != -1) {
                return uri.getPort();
            }
            return "https".equals(uri.getScheme()) ? 443 : 80;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + CONFIG_PATH + ": " + e.getMessage(), e);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: EmmServer <apps.json>");
            System.exit(2);
        }
        File appsFile = new File(args[0]);
        EmmServer server = start(configPort(), appsFile);
        System.out.println("EMM stand-in server listening on http://127.0.0.1:" + server.getPort()
                + " (apps file " + appsFile.getAbsolutePath() + ")");
    }
}
