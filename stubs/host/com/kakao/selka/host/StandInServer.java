/*
 * Stand-in for the app's API server (V.CHEEZ_HOST) and upload server (V.KAGE_UPLOAD_HOST), which
 * can't be had here. It keeps real state from the requests it gets (users made by sign-up, tokens
 * issued and refreshed, agreements, push tokens, circle items, profile images, uploads) and serves
 * the sticker and profile-con catalogues and their files from stubs/server/. Errors follow the
 * app's protocol: the x-errorcode header and a JSON body with error_description.
 *
 * The host names reach this machine through target/stand-in/hosts and the certificate through
 * target/stand-in/truststore.p12 (both made by build/prepare.sh; STAND_IN_ADDRESS picks another
 * loopback address for them). Tests and AppStart start it
 * in-process; alone: mvn -q test -Dtest=StandInServer (serves until stopped).
 *
 * A Kakao access code names its account before the first '.' (see the Session stand-in).
 */
package com.kakao.selka.host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kakao.selka.V;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    static final File DATA = new File("stubs/server");
    private static final File KEYS = new File("target/stand-in/server.p12");
    private static final String[] AGREEMENTS = {"terms", "privacy", "location", "events"};
    /**
     * Sent as expires_in with every token, but nothing here counts it down. An access token keeps
     * working until logout, account deletion or expireAccessTokens, where a real OAuth grant
     * lapses after this many seconds. A refresh token stops working only when it is used.
     */
    private static final int TOKEN_SECONDS = 3600;
    /** The messenger's profile-image host, in the form util/KageImageUrl accepts (http, /talkp/k1/k2/name.ext). */
    static final String TALK_HOST = "profile.talk.kakao.co.kr";

    public static class User {
        public String account, nickname, email, circleItem, profileImagePath, profileMediaType;
        public final Map<String, Boolean> agreements = new HashMap<>();
        public final List<Integer> missions = new ArrayList<>();
    }

    public static class Upload {
        public String accessKey, filename, text;
        public byte[] data;
        public int percent;
    }

    private static class ServerError extends Exception {
        final int status, code;
        final String error;

        ServerError(int status, int code, String error, String description) {
            super(description);
            this.status = status;
            this.code = code;
            this.error = error;
        }
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    /** access token -> account; a token in expired answers -20002 until refreshed. */
    public final Map<String, String> accessTokens = new HashMap<>();
    public final Map<String, String> refreshTokens = new HashMap<>();
    public final List<String> expired = new ArrayList<>();
    /** device (X-Kakao-DeviceInfo) -> push token. */
    public final Map<String, String> pushTokens = new HashMap<>();
    public final Map<String, Upload> uploads = new LinkedHashMap<>();
    public int noticeLastId = 2, eventLastId = 1;
    /** When not 0, every request is answered with this status and an HTML page, as by a proxy in front. */
    public volatile int proxyError;

    private static StandInServer sRunning;
    private HttpsServer mHttps;
    private HttpServer mHttp;

    /** Starts a server with empty state, stopping one that runs. */
    public static synchronized StandInServer start() throws Exception {
        stop();
        StandInServer server = new StandInServer();
        server.listen();
        sRunning = server;
        return server;
    }

    public static synchronized void stop() {
        if (sRunning != null) {
            sRunning.mHttps.stop(0);
            sRunning.mHttp.stop(0);
            sRunning = null;
        }
    }

    /** Serves until the process is stopped. */
    @Test
    public void serve() throws Exception {
        start();
        System.out.println("stand-in servers on https://" + V.CHEEZ_HOST + " and https://" + V.KAGE_UPLOAD_HOST);
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Marks every access token issued so far as expired, as time passing would. */
    public synchronized void expireAccessTokens() {
        expired.addAll(accessTokens.keySet());
    }

    private void listen() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYS)) {
            keys.load(in, "stand-in".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "stand-in".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        InetAddress address = InetAddress.getByName(V.CHEEZ_HOST);
        mHttps = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        mHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mHttps.createContext("/", this::handle);
        mHttps.setExecutor(Executors.newCachedThreadPool());
        mHttps.start();
        mHttp = HttpServer.create(new InetSocketAddress(address, 80), 0);
        mHttp.createContext("/", this::handle);
        mHttp.setExecutor(Executors.newCachedThreadPool());
        mHttp.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath().replaceFirst("^/", "").replaceFirst("/$", "");
            byte[] body = ex.getRequestBody().readAllBytes();
            if (proxyError != 0) {
                send(ex, proxyError, "text/html", "<html><body><h1>Bad Gateway</h1></body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object reply;
            synchronized (this) {
                reply = host.equals(V.KAGE_UPLOAD_HOST) ? upload(ex, method, path, body)
                        : host.equals(TALK_HOST) ? talkFile(method, path) : api(ex, method, path, body);
            }
            if (reply instanceof byte[]) {
                send(ex, 200, path.endsWith(".html") || !path.contains(".") ? "text/html" : "application/octet-stream", (byte[]) reply);
            } else {
                send(ex, 200, "application/json", new Gson().toJson((JsonElement) reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (ServerError e) {
            JsonObject o = new JsonObject();
            o.addProperty("error", e.error);
            o.addProperty("error_description", e.getMessage());
            ex.getResponseHeaders().add("x-errorcode", String.valueOf(e.code));
            send(ex, e.status, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private Object api(HttpExchange ex, String method, String path, byte[] body) throws Exception {
        Map<String, String> form = form(body);
        Map<String, String> query = form(ex.getRequestURI().getRawQuery() == null ? new byte[0]
                : ex.getRequestURI().getRawQuery().getBytes(StandardCharsets.UTF_8));
        String route = method + " " + path;
        switch (route) {
            case "POST oauth":
                return oauth(form);
            case "POST users/exist":
                return success(users.containsKey(account(form.get("code"))));
            case "POST users":
                return signUp(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
            case "GET agreements":
                return agreements(optionalUser(ex));
            case "PUT users/agreements": {
                User user = user(ex);
                for (String name : AGREEMENTS) {
                    if (form.containsKey(name + "_agreed")) {
                        user.agreements.put(name, Boolean.parseBoolean(form.get(name + "_agreed")));
                    }
                }
                return agreements(user);
            }
            case "POST users/logout": {
                user(ex);
                accessTokens.remove(ex.getRequestHeaders().getFirst("Authorization"));
                return success(true);
            }
            case "DELETE users": {
                User user = user(ex);
                users.remove(user.account);
                accessTokens.values().removeIf(user.account::equals);
                refreshTokens.values().removeIf(user.account::equals);
                return success(true);
            }
            case "POST push_tokens":
                pushTokens.put(device(ex), required(form, "push_token"));
                return success(true);
            case "GET users/talk":
                return talkProfile(user(ex));
            case "POST users/mission/event_item": {
                User user = user(ex);
                int id = Integer.parseInt(required(form, "event_management_id"));
                user.missions.add(id);
                JsonObject result = new JsonObject();
                result.addProperty("message", "Mission " + id + " complete");
                JsonObject o = new JsonObject();
                o.add("result", result);
                return o;
            }
            case "POST users/talk/circle_item": {
                User user = user(ex);
                String code = required(form, "code");
                if (!catalogueCodes("circle_items.json", "circle_items").contains(code)) {
                    throw new ServerError(400, -32000, "invalid_circle_item_code", "Unknown circle item " + code);
                }
                user.circleItem = code;
                return success(true);
            }
            case "DELETE users/talk/circle_item":
                user(ex).circleItem = null;
                return success(true);
            case "POST users/talk/profile_image": {
                User user = user(ex);
                String imagePath = required(form, "path");
                String key = imagePath.replaceFirst("^/", "").replaceFirst("/[^/]*$", "");
                if (!uploads.containsKey(key)) {
                    throw new ServerError(404, -10002, "not_found_resource", "No upload " + key);
                }
                user.profileImagePath = imagePath;
                user.profileMediaType = required(form, "media_type");
                return success(true);
            }
            case "GET stickers":
                return catalogue("stickers.json");
            case "GET circle_items":
                return catalogue("circle_items.json");
            case "GET main":
                return main(ex, query);
            case "GET appconfigs": {
                String base = "https://" + V.KAGE_UPLOAD_HOST + "/";
                JsonObject upload = new JsonObject();
                upload.addProperty("image", base + "up/selfie-talkp/");
                upload.addProperty("video", base + "up/selfie-talkp-ani/");
                upload.addProperty("transcoding", base + "selfie-talkp-ani/status/");
                JsonObject kage = new JsonObject();
                kage.add("upload", upload);
                JsonObject url = new JsonObject();
                url.add("kage", kage);
                JsonObject o = new JsonObject();
                o.add("url", url);
                return o;
            }
        }
        if (method.equals("GET") && path.startsWith("static/")) {
            return file(path.substring("static/".length()));
        }
        if (method.equals("GET")) {
            return page(path, optionalUser(ex));
        }
        throw new ServerError(404, -10002, "not_found_resource", "No " + route);
    }

    private Object upload(HttpExchange ex, String method, String path, byte[] body) throws Exception {
        if (method.equals("POST") && (path.equals("up/selfie-talkp") || path.equals("up/selfie-talkp-ani"))) {
            boolean video = path.endsWith("-ani");
            Map<String, Object[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
            Object[] file = parts.get("file_1");
            if (file == null) {
                throw new ServerError(400, -10000, "invalid_request", "file_1 is missing");
            }
            Upload upload = new Upload();
            String key = UUID.randomUUID().toString().replace("-", "");
            upload.accessKey = video ? "talkp/" + key : key;
            upload.filename = (String) file[0];
            upload.data = (byte[]) file[1];
            Object[] text = parts.get(video ? "text_2" : "text_1");
            upload.text = text == null ? null : new String((byte[]) text[1], StandardCharsets.UTF_8);
            // Progress here depends only on how often the status is asked, not on time or work
            // done. A still image is finished at once. A video starts at 0 and, with the step of
            // 25 below, reads 25, 50, 75 and then 100 on its fourth status request.
            upload.percent = video ? 0 : 100;
            uploads.put(upload.accessKey, upload);
            JsonObject o = new JsonObject();
            o.addProperty("access_key", upload.accessKey);
            JsonArray info = new JsonArray();
            JsonObject f = new JsonObject();
            f.addProperty("filename", upload.filename);
            info.add(f);
            o.add("info", info);
            return o;
        }
        Matcher m = Pattern.compile("selfie-talkp-ani/status/(.+)").matcher(path);
        if (method.equals("GET") && m.matches()) {
            Upload upload = uploads.get("talkp/" + m.group(1));
            if (upload == null) {
                throw new ServerError(404, -10002, "not_found_resource", "No upload " + m.group(1));
            }
            // transcoding advances with each look at it
            upload.percent = Math.min(100, upload.percent + 25);
            JsonObject o = new JsonObject();
            o.addProperty("percent", upload.percent);
            return o;
        }
        throw new ServerError(404, -10002, "not_found_resource", "No " + method + " " + path);
    }

    private JsonObject oauth(Map<String, String> form) throws ServerError {
        String grant = required(form, "grant_type");
        String account;
        if (grant.equals("refresh_token")) {
            account = refreshTokens.remove(required(form, "refresh_token"));
            if (account == null) {
                throw new ServerError(401, -20002, "invalid_grant", "Refresh token is not valid");
            }
        } else if (grant.equals("authorization_code")) {
            account = account(required(form, "code"));
            if (!users.containsKey(account)) {
                throw new ServerError(404, -31000, "user_not_found", "No user for this account");
            }
        } else {
            throw new ServerError(400, -20003, "unsupported_grant_type", "Unsupported grant " + grant);
        }
        return token(account);
    }

    private JsonObject token(String account) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, account);
        refreshTokens.put(refresh, account);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", TOKEN_SECONDS);
        o.addProperty("refresh_token", refresh);
        return o;
    }

    private JsonObject signUp(JsonObject request) throws ServerError {
        String account = account(request.has("code") ? request.get("code").getAsString() : null);
        if (users.containsKey(account)) {
            throw new ServerError(409, -31001, "user_already_exists", "Already signed up");
        }
        if (!bool(request, "terms_agreed") || !bool(request, "privacy_agreed")) {
            throw new ServerError(400, -31005, "not_checked_required_agreement", "Required agreements are not checked");
        }
        User user = new User();
        user.account = account;
        user.nickname = account;
        user.email = account + "@" + V.CHEEZ_HOST;
        for (String name : AGREEMENTS) {
            user.agreements.put(name, bool(request, name + "_agreed"));
        }
        users.put(account, user);
        JsonObject profileImage = new JsonObject();
        profileImage.addProperty("url", "https://" + V.CHEEZ_HOST + "/static/profile.png");
        profileImage.addProperty("width", 64);
        profileImage.addProperty("height", 64);
        JsonObject u = new JsonObject();
        u.addProperty("nickName", user.nickname);
        u.add("profileImage", profileImage);
        JsonObject o = new JsonObject();
        o.add("token", token(account));
        o.add("user", u);
        return o;
    }

    private JsonObject agreements(User user) {
        JsonObject o = new JsonObject();
        for (String name : AGREEMENTS) {
            JsonObject a = new JsonObject();
            a.addProperty("agreed", user != null && Boolean.TRUE.equals(user.agreements.get(name)));
            a.addProperty("required", name.equals("terms") || name.equals("privacy"));
            a.addProperty("shorten", "Agreement on " + name);
            a.addProperty("url", "http://" + V.CHEEZ_HOST + "/agreements/" + name);
            o.add(name, a);
        }
        return o;
    }

    private JsonObject talkProfile(User user) {
        JsonObject o = new JsonObject();
        o.addProperty("status_message", "Hello from " + user.nickname);
        o.addProperty("profile_image_url", "http://" + TALK_HOST + "/talkp/" + talkKey(user)
                + ("video".equals(user.profileMediaType) ? "/talkp.jpg" : "/profile.jpg"));
        o.addProperty("background_image_url", "https://" + V.CHEEZ_HOST + "/static/background.png");
        o.addProperty("circle_item", user.circleItem);
        o.addProperty("nickname", user.nickname);
        o.addProperty("email", user.email);
        return o;
    }

    /** Where the messenger keeps a user's profile image: the upload's access key as two segments. */
    private static String talkKey(User user) {
        if (user.profileImagePath == null) {
            return "stand/in";
        }
        String key = user.profileImagePath.replaceFirst("^/", "").replaceFirst("/[^/]*$", "");
        return key.contains("/") ? key : "image/" + key;
    }

    /** A profile image (any size variant) or video of the talk host: the uploaded file, or the default picture. */
    private byte[] talkFile(String method, String path) throws Exception {
        Matcher m = Pattern.compile("talkp/(\\w+)/(\\w+)/\\w+\\.\\w+").matcher(path);
        if (!method.equals("GET") || !m.matches()) {
            throw new ServerError(404, -10002, "not_found_resource", "No " + method + " " + path);
        }
        if (m.group(1).equals("stand")) {
            return file("profile.png");
        }
        Upload upload = uploads.get(m.group(1).equals("image") ? m.group(2) : m.group(1) + "/" + m.group(2));
        if (upload == null) {
            throw new ServerError(404, -10002, "not_found_resource", "No profile " + path);
        }
        return upload.data;
    }

    private JsonObject main(HttpExchange ex, Map<String, String> query) throws ServerError {
        User user = optionalUser(ex);
        int noticeSince = Integer.parseInt(query.getOrDefault("notice_since", "0"));
        int eventSince = Integer.parseInt(query.getOrDefault("event_since", "0"));
        JsonObject o = new JsonObject();
        // These are fixed answers, whatever the request carries. The version check always passes,
        // no upgrade is ever asked for, and the config id is always config-1.
        o.addProperty("app_release_version_check", true);
        o.addProperty("notice_last_id", noticeLastId);
        o.addProperty("notice_count", Math.max(0, noticeLastId - noticeSince));
        o.addProperty("event_last_id", eventLastId);
        o.addProperty("event_count", Math.max(0, eventLastId - eventSince));
        o.addProperty("need_app_upgrade", false);
        o.addProperty("app_config_uuid", "config-1");
        JsonArray ids = new JsonArray();
        for (JsonElement item : catalogue("stickers.json").getAsJsonArray("stickers")) {
            JsonObject sticker = item.getAsJsonObject();
            if (sticker.has("event_management_id") && (user == null || !user.missions.contains(sticker.get("event_management_id").getAsInt()))) {
                ids.add(sticker.get("event_management_id").getAsInt());
            }
        }
        o.add("event_management_ids", ids);
        if (user != null) {
            o.add("agreements", agreements(user));
        }
        o.addProperty("valid_push_token", pushTokens.containsKey(device(ex)));
        return o;
    }

    private JsonObject catalogue(String name) throws ServerError {
        try {
            String text = new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
            return JsonParser.parseString(text.replace("{host}", V.CHEEZ_HOST)).getAsJsonObject();
        } catch (IOException e) {
            throw new ServerError(500, -10003, "internal_error", "No catalogue " + name);
        }
    }

    private List<String> catalogueCodes(String name, String list) throws ServerError {
        List<String> codes = new ArrayList<>();
        for (JsonElement item : catalogue(name).getAsJsonArray(list)) {
            codes.add(item.getAsJsonObject().get("code").getAsString());
        }
        return codes;
    }

    /** A file under stubs/server/static; NAME.zip packs the folder NAME. */
    private byte[] file(String path) throws Exception {
        File file = new File(DATA, "static/" + URLDecoder.decode(path, "UTF-8"));
        if (file.isFile()) {
            return Files.readAllBytes(file.toPath());
        }
        File dir = new File(file.getPath().replaceFirst("\\.zip$", ""));
        if (path.endsWith(".zip") && dir.isDirectory()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zipInto(zip, dir, "");
            }
            return out.toByteArray();
        }
        throw new ServerError(404, -10002, "not_found_resource", "No file " + path);
    }

    private static void zipInto(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                zip.putNextEntry(new ZipEntry(prefix + f.getName() + "/"));
                zip.closeEntry();
                zipInto(zip, f, prefix + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
    }

    /** The web pages the app opens: notices, helps, requests, policies, agreements, events. */
    private byte[] page(String path, User user) throws ServerError {
        String[] segments = path.split("/");
        String title;
        switch (segments[0]) {
            case "notices":
                title = segments.length > 1 ? "Notice " + segments[1] : "Notices (" + noticeLastId + ")";
                break;
            case "events":
                title = "Event " + (segments.length > 1 ? segments[1] : "");
                break;
            case "agreements":
                title = "Agreement on " + (segments.length > 1 ? segments[1] : "");
                break;
            case "helps":
            case "requests":
            case "oppolicy":
            case "rights":
                title = segments[0].substring(0, 1).toUpperCase() + segments[0].substring(1);
                break;
            default:
                throw new ServerError(404, -10002, "not_found_resource", "No page " + path);
        }
        String who = user == null ? "" : "<p>" + user.nickname + "</p>";
        // Every page is a placeholder built here, holding only its title and, when a user is
        // signed in, the nickname. No page content is read from stubs/server.
        return ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + who
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private User optionalUser(HttpExchange ex) throws ServerError {
        String token = ex.getRequestHeaders().getFirst("Authorization");
        return token == null || token.isEmpty() ? null : user(ex);
    }

    private User user(HttpExchange ex) throws ServerError {
        String token = ex.getRequestHeaders().getFirst("Authorization");
        if (token != null && expired.contains(token)) {
            throw new ServerError(401, -20002, "invalid_grant", "Access token expired");
        }
        String account = token == null ? null : accessTokens.get(token);
        if (account == null) {
            throw new ServerError(401, -20001, "unauthorized_client", "Not logged in");
        }
        User user = users.get(account);
        if (user == null) {
            throw new ServerError(404, -31000, "user_not_found", "No user for this account");
        }
        return user;
    }

    private static String device(HttpExchange ex) {
        String device = ex.getRequestHeaders().getFirst("X-Kakao-DeviceInfo");
        return device == null ? "" : device;
    }

    /** The account a Kakao access code belongs to: the part before its first '.'. */
    static String account(String code) throws ServerError {
        if (code == null || code.isEmpty()) {
            throw new ServerError(400, -30000, "invalid_social_account", "No Kakao access code");
        }
        int dot = code.indexOf('.');
        return dot < 0 ? code : code.substring(0, dot);
    }

    private static JsonObject success(boolean success) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        return o;
    }

    private static boolean bool(JsonObject o, String name) {
        return o.has(name) && o.get(name).getAsBoolean();
    }

    private static String required(Map<String, String> form, String name) throws ServerError {
        String value = form.get(name);
        if (value == null) {
            throw new ServerError(400, -10000, "invalid_request", name + " is missing");
        }
        return value;
    }

    private static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /** name -> {filename, bytes} of a multipart/form-data body. */
    private static Map<String, Object[]> multipart(String contentType, byte[] body) throws ServerError {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find()) {
            throw new ServerError(400, -10000, "invalid_request", "Not multipart");
        }
        byte[] boundary = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Object[]> parts = new HashMap<>();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, boundary, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                byte[] data = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                parts.put(name.group(1), new Object[] {filename.find() ? filename.group(1) : null, data});
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
