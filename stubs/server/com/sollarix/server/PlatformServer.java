/*
 * Stand-in for the platform server that the SDK talks to (sign-in, orders and billing, reports),
 * which is a remote service not rebuilt here. It listens on 127.0.0.1:PORT, the address the app's
 * meta-data FFP_API_HOST names, and holds the private key whose public key is FFP_API_KEY.
 * Envelope as the two ApiTask classes use it: request {"content": RSA(public key)} and answer
 * {"content": RSA(private key)} of {code, msg, data, extra}, code 0 = success; /report/c/r answers
 * plainly, /report/h and the red packet account paths are plain both ways. Every answer is computed
 * from the request and the state of this instance: the tokens it issued, the users, roles and orders
 * it stored. Billing: an order stays unpaid unless a test's own call pays it (PlatformServer.pay).
 */
package com.sollarix.server;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformServer {

    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    /** Code the SDK knows as "身份验证失败" (ApiClient.CODE_TOKEN_ERROR). */
    public static final int CODE_TOKEN_ERROR = 2006;

    private static final String PRIVATE_KEY = "MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgSYEqINRMnX09Z1v8BVt5+IxoLN3CT89fCOiosEykFl41bOamZ2WsbyjLRC3R9q6C8qD7hOUvsXax89HPcyLFMXVK0tmBVvI+H71DxGv3uV+PBxFAjfULUd4aCMYqvSEFgLkk3r54FU+ZuqLdAiSc1LGuORvcgyDVDR8eIq6ehD1Uzr2iTKSpFBMYNSnPAYhXqbx5DvKU0y6qNVjQjQfIqLJAUHKC4f6nh2C4nUniGByVm8tI3Cmf2KoQUnFM/ktsmmhU/S7Z+m2P8YmeyPuMXKVu62o211/FF073E5qQCukJg0rSlXWgjEPsahphjLa/I7j3TCEPtdN6M/QcjwrMhigcYcjvnr5SV5weKiV4KKQALxJmzeJlNRqxhgV29D1ABSo82pGJKQEBwOhtNdOuMufLkojE0JAuC+pzDNgjXpYwOzzB4W30Fw1QUfO9YdfeYcJiIW5+B4AhDLsNEsX3Z2YmT+Q3MRfzYpzVxL3EkxMEto49OwxJTzWBIzGbGN64fIdagFTC8Ev3qqPQnKksYrkTm6+rIQy5fhUkVsiWyEMXCXdtSLOw5NBsNRrhDT/RJPZBJfHtX/+9nHNfH4GdKK9SUrl8uFi/1yDXpW6icwwkgXwYLtBZOSKNqxcyT+iv1EUXeRuesTNnt/u/fPvo2C5EVoWnYnaWoZwCqYHOgcqfd0g1cFK+qQNeTrfHNWbX536Esv7OPUu0TOOLpkPlPzBNcHkOqWg8+aHDXPp3vYwESvKFG+mTwRltjAjzrQlilz+Wv4LBvFknEM0seZAo2kkdIfFinc4CKrWG7=";

    private static volatile PlatformServer running;
    /** The JVM's turn on the port (a FileLock, or the proof another sandbox of this JVM has it). */
    private static Object machineLock;

    private final SecureRandom random = new SecureRandom();
    private final JSONObject settings = defaultSettings();
    private final Map<String, List<JSONObject>> received = new HashMap<>();
    /** userId -> user record; the user tokens and platform (f) tokens it issued. */
    private final Map<Long, JSONObject> users = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, Long> ftokens = new HashMap<>();
    /** channel user ("sdkTypeId:uid") -> fuserId, and fuserId -> platform user of that channel user. */
    private final Map<String, Long> fusers = new HashMap<>();
    private final Map<Long, Long> fuserUsers = new HashMap<>();
    private final Map<String, JSONObject> roles = new HashMap<>();
    private final Map<String, JSONObject> orders = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> devices = new HashMap<>();
    private long nextId = 10001;
    private HttpServer http;
    private ExecutorService executor;
    private PrivateKey key;

    /**
     * Starts a server on 127.0.0.1:PORT. Runs sharing the machine take turns by JVM: the first start
     * in a JVM waits (up to ten minutes) until no other JVM holds the port's lock file, and keeps
     * it until the JVM ends, so a stopped server's port is not taken by another run meanwhile.
     */
    public static PlatformServer start() throws IOException {
        lockMachine();
        PlatformServer server = new PlatformServer();
        try {
            server.key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        } catch (Exception e) {
            throw new IOException(e);
        }
        for (int i = 0; server.http == null; i++) {
            try {
                server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (BindException e) {
                // a run that does not take the lock file holds the port
                if (i == 600) throw e;
                sleep(200);
            }
        }
        server.http.createContext("/", server::exchange);
        server.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "PlatformServer");
            t.setDaemon(true);
            return t;
        });
        server.http.setExecutor(server.executor);
        server.http.start();
        running = server;
        return server;
    }

    private static synchronized void lockMachine() throws IOException {
        if (machineLock != null) return;
        FileChannel channel = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "platform-server-" + PORT + ".lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            // With 1200 tries 500 ms apart, another JVM holding the lock file is waited for about
            // ten minutes before start fails; the bind loop below then adds up to 600 tries 200 ms
            // apart, about two minutes.
            for (int i = 0; (machineLock = channel.tryLock()) == null; i++) {
                if (i == 1200) throw new IOException("port " + PORT + " is held by another run");
                sleep(500);
            }
        } catch (OverlappingFileLockException e) {
            // another class loader of this JVM (another Robolectric sandbox) holds it already
            machineLock = e;
        }
    }

    private static void sleep(long ms) throws IOException {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    public void stop() {
        if (running == this) running = null;
        http.stop(0);
        executor.shutdownNow();
    }

    /** The game's settings on this server (read by the answers); a test may change them. */
    public JSONObject settings() {
        return settings;
    }

    /** The decrypted requests received on a path, oldest first. */
    public synchronized List<JSONObject> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, new ArrayList<>()));
    }

    /** The code last sent by SMS to a phone (what the phone's owner reads). */
    public synchronized String smsCode(String phone) {
        for (Map.Entry<String, String> e : smsCodes.entrySet()) {
            if (e.getKey().endsWith("+" + phone)) return e.getValue();
        }
        return null;
    }

    /** Whether this server issued the token (a user token or a platform ftoken). */
    public synchronized boolean knows(String token) {
        return tokens.containsKey(token) || ftokens.containsKey(token);
    }

    /** A payment made for an order of the running server (a test's own call); false if unknown. */
    public static boolean pay(String orderNo) {
        PlatformServer server = running;
        if (server == null) return false;
        synchronized (server) {
            JSONObject order = server.orders.get(orderNo);
            if (order == null) return false;
            server.put(order, "paid", true);
            return true;
        }
    }

    private static JSONObject defaultSettings() {
        try {
            return new JSONObject()
                    // /fuser/sdk/init switches (odd = on)
                    .put("crash", 1).put("version", 0).put("report", 1).put("adtActive", 0)
                    // /user/sdk/init: login options, 1 = on
                    .put("visitorOn", 1).put("visitorAutoLogin", 0).put("visitorShowP", 0)
                    .put("loginReward", "").put("aliPhoneAuthKey", "")
                    .put("areas", new JSONArray().put("中国大陆+86").put("中国香港+852").put("中国澳门+853").put("中国台湾+886"))
                    .put("customerQQ", "800000000").put("wxOfficeNo", "游戏公众号")
                    .put("idVerifyReward", new JSONObject().put("desc", ""))
                    // after login: phone binding asked, real-name verification, floating ball
                    .put("bindPhone", 0).put("isOpenedVerify", 0).put("antiAddicationMode", 1)
                    .put("floatType", 0).put("floatLocation", "").put("sidebar", "")
                    // /fuser/sdk/login: popup shown before entering; a login restriction (code 1054)
                    .put("popupMessage", "").put("loginLimitMsg", "")
                    // award and red packet queries: 1 or -1 stop the polling
                    .put("award", 0).put("queryAwardStrategy", 1).put("sleepSeconds", 60)
                    .put("redStrategy", 1).put("redInterval", 60)
                    // ad tracking flags of report answers
                    .put("adtType", 0).put("adtPurchase", 0).put("intercept", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /*================================== http and envelope ==================================*/

    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            if (path.startsWith("/web/")) {
                out = page(path, ex.getRequestURI().getQuery());
                type = path.endsWith(".gif") ? "image/gif" : "text/html; charset=utf-8";
                if (out == null) status = 404;
            } else {
                JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                boolean plainRequest = !body.has("content");
                JSONObject req = plainRequest ? body : new JSONObject(decrypt(body.getString("content")));
                JSONObject answer;
                synchronized (this) {
                    received.computeIfAbsent(path, k -> new ArrayList<>()).add(req);
                    // the platform's own channel signs its role reports: "sec" = MD5 of the ciphertext
                    if ("/report/c/r".equals(path) && req.optInt("sdkTypeId", 1002) == 1002
                            && !md5(body.optString("content")).equals(body.optString("sec"))) {
                        answer = fail(4001, "签名错误");
                    } else {
                        answer = route(path, req);
                    }
                }
                if (answer == null) {
                    status = 404;
                    out = new byte[0];
                } else if (plainRequest || "/report/c/r".equals(path)) {
                    out = answer.toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    out = new JSONObject().put("content", encrypt(answer.toString())).toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            status = 400;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, out == null ? -1 : out.length);
        if (out != null) ex.getResponseBody().write(out);
        ex.close();
    }

    /** Blocks of 128 bytes, each decrypted with the private key (the app encrypts with the public). */
    private String decrypt(String content) throws Exception {
        byte[] data = Base64.getDecoder().decode(content);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < data.length; off += 128) {
            out.write(cipher.doFinal(data, off, Math.min(128, data.length - off)));
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Chunks of 117 bytes encrypted with the private key, so RsaUtil reads them with the public. */
    private String encrypt(String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < data.length; off += 117) {
            out.write(cipher.doFinal(data, off, Math.min(117, data.length - off)));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /*======================================== paths ========================================*/

    private JSONObject route(String path, JSONObject req) throws JSONException {
        switch (path) {
            case "/fuser/sdk/init":
                return ok(new JSONObject().put("crash", settings.getInt("crash")).put("version", settings.getInt("version"))
                        .put("report", settings.getInt("report")).put("adtActive", settings.getInt("adtActive")));
            case "/fuser/sdk/login":
                return fuserLogin(req);
            case "/report/c/r":
                return roleReport(req);
            case "/forder/sdk/create":
                return createOrder(req);
            case "/forder/sdk/check":
                return checkOrder(req);
            case "/fuser/iaa/ad/report":
                if (fuserOf(req.optString("ftoken")) == null) return refuseToken();
                return ok(new JSONObject().put("intercept", settings.getInt("intercept")));
            case "/report/h":
                return heartbeat(req);
            case "/user/sdk/init":
                return userInit(req);
            case "/user/sdk/login/token": {
                JSONObject user = userOf(req.optString("token"));
                return user == null ? refuseToken() : loginAnswer(user, false);
            }
            case "/user/sdk/login/pwd":
                return passwordLogin(req);
            case "/user/sdk/login/code":
                return codeLogin(req);
            case "/user/sdk/sms/send":
                return sendSms(req);
            case "/user/sdk/login/tourist":
                return touristLogin(req);
            case "/user/sdk/login/third":
                return thirdLogin(req);
            case "/user/sdk/phone/bind":
                return bindPhone(req);
            case "/user/sdk/idCard/authentication":
                return idVerify(req);
            case "/user/sdk/behavior/report":
                return ok(new JSONObject().put("adtType", settings.getInt("adtType")));
            case "/red-envelope/sdk/tips":
            case "/red-envelope/sdk/userPopupInfo":
                return awardTips(req);
            case "/red-envelope/api/redpacket/account":
            case "/red-envelope/api/redpacket/available":
                return redPacket(path, req);
            default:
                return null;
        }
    }

    private JSONObject fuserLogin(JSONObject req) throws JSONException {
        String channelInfo = req.optString("channelInfo");
        int sdkType = req.optInt("sdkTypeId", 1002);
        String channelUser;
        JSONObject user;
        if (sdkType == 1002) {
            // the platform's own login: channelInfo is a user token this server issued
            user = userOf(channelInfo);
            if (user == null) return refuseToken();
            channelUser = sdkType + ":" + user.getLong("userId");
        } else {
            // another channel: its uid and token, as the channel's login gave them
            JSONObject ci;
            try {
                ci = new JSONObject(channelInfo);
            } catch (JSONException e) {
                return refuseToken();
            }
            if (ci.optString("uid").isEmpty() || ci.optString("token").isEmpty()) return refuseToken();
            channelUser = sdkType + ":" + ci.optString("uid");
            user = null;
        }
        if (!settings.optString("loginLimitMsg").isEmpty()) {
            return fail(1054, settings.optString("loginLimitMsg"));
        }
        Long fuserId = fusers.get(channelUser);
        if (fuserId == null) {
            fuserId = nextId++;
            fusers.put(channelUser, fuserId);
            if (user == null) {
                // a platform account kept for the channel's user
                user = newUser("ch" + channelUser.substring(channelUser.indexOf(':') + 1), "", false);
            }
            fuserUsers.put(fuserId, user.getLong("userId"));
        }
        String ftoken = issue(ftokens, fuserId);
        JSONObject data = new JSONObject().put("ftoken", ftoken).put("fuserId", fuserId)
                .put("channelInfo", channelInfo).put("popupMessage", settings.optString("popupMessage"))
                .put("adtType", settings.getInt("adtType"));
        if (sdkType != 1002) {
            JSONObject platformUser = users.get(fuserUsers.get(fuserId));
            data.put("suserId", platformUser.getLong("userId")).put("stoken", issue(tokens, platformUser.getLong("userId")))
                    .put("sname", platformUser.getString("userName"));
        }
        return ok(data);
    }

    private JSONObject roleReport(JSONObject req) throws JSONException {
        Long fuserId = fuserOf(req.optString("ftoken"));
        if (fuserId == null) return refuseToken();
        String roleKey = fuserId + "/" + req.optString("serverId") + "/" + req.optString("roleId");
        JSONObject role = roles.containsKey(roleKey) ? roles.get(roleKey) : new JSONObject();
        for (String k : new String[]{"serverId", "serverName", "roleId", "roleName", "roleLevel", "vipLevel", "gameLevel", "combatPower", "dataType"}) {
            role.put(k, req.opt(k));
        }
        role.put("online", req.optInt("dataType") != 4);
        roles.put(roleKey, role);
        JSONObject data = new JSONObject();
        if (settings.getInt("adtType") != 0) data.put("adtType", settings.getInt("adtType"));
        return ok(data);
    }

    private JSONObject createOrder(JSONObject req) throws JSONException {
        Long fuserId = fuserOf(req.optString("ftoken"));
        if (fuserId == null) return refuseToken();
        if (req.optInt("amount") <= 0) return fail(3001, "订单金额错误");
        String roleKey = fuserId + "/" + req.optString("serverId") + "/" + req.optString("roleId");
        if (!roles.containsKey(roleKey)) return fail(3002, "角色不存在");
        // a real-named minor's single payment limit: under 8 none, 8 to 15 50 yuan, 16 and 17 100 yuan
        JSONObject user = users.get(fuserUsers.get(fuserId));
        int age = user.getInt("age");
        int limitYuan = age < 8 ? 0 : age < 16 ? 50 : 100;
        if (user.has("realName") && age < 18 && req.optInt("amount") > limitYuan * 100) {
            return fail(1, age < 8 ? "根据国家规定，未满8周岁的用户不能充值" : "根据国家规定，未满" + (age < 16 ? 16 : 18) + "周岁的用户单次充值不得超过" + limitYuan + "元");
        }
        String orderNo = "FO" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (nextId++);
        JSONObject order = new JSONObject().put("orderNo", orderNo).put("fuserId", fuserId)
                .put("cpOrderId", req.optString("orderId")).put("productId", req.optString("productId"))
                .put("productName", req.optString("productName")).put("amount", req.optInt("amount"))
                .put("roleKey", roleKey).put("paid", false);
        orders.put(orderNo, order);
        JSONObject data = new JSONObject().put("orderNo", orderNo).put("productId", req.optString("productId"));
        // the platform's own channel pays on the cashier page; other channels pay in their SDK
        if (req.optInt("sdkTypeId", 1002) == 1002) data.put("orderUrl", BASE + "/web/pay.html?orderNo=" + orderNo);
        return ok(data);
    }

    private JSONObject checkOrder(JSONObject req) throws JSONException {
        Long fuserId = fuserOf(req.optString("ftoken"));
        if (fuserId == null) return refuseToken();
        JSONObject order = orders.get(req.optString("orderNo"));
        if (order == null || order.getLong("fuserId") != fuserId) return fail(3003, "订单不存在");
        if (!order.getBoolean("paid")) return fail(3004, "订单未支付");
        return ok(new JSONObject().put("orderNo", order.getString("orderNo"))
                .put("successMoney", order.getInt("amount") / 100d).put("adtPurchase", settings.getInt("adtPurchase")));
    }

    private JSONObject heartbeat(JSONObject req) throws JSONException {
        if (req.optInt("dataType") == 2) {
            // crash report
            return ok(new JSONObject());
        }
        Long fuserId = fuserOf(req.optString("ftoken"));
        JSONObject data = new JSONObject().put("offline", fuserId == null ? 1 : 0);
        return new JSONObject().put("code", 0).put("msg", fuserId == null ? "登录已失效，请重新登录" : "").put("data", data);
    }

    private JSONObject userInit(JSONObject req) throws JSONException {
        // the device's activation time: the one it sends, or when this server first saw it
        String activeTime = req.optString("activeTime");
        if (activeTime.isEmpty()) {
            activeTime = devices.computeIfAbsent(device(req), k -> String.valueOf(System.currentTimeMillis() / 1000));
        }
        JSONObject data = new JSONObject().put("activeTime", activeTime)
                .put("protocolUrl", BASE + "/web/protocol.html").put("customerURL", BASE + "/web/customer.html?from=init");
        for (String k : new String[]{"visitorOn", "visitorAutoLogin", "visitorShowP", "loginReward", "aliPhoneAuthKey",
                "areas", "customerQQ", "wxOfficeNo", "idVerifyReward"}) {
            data.put(k, settings.get(k));
        }
        return ok(data);
    }

    private JSONObject passwordLogin(JSONObject req) throws JSONException {
        String name = req.optString("uname");
        String password = req.optString("password");
        if (name.length() < 6 || password.length() < 6) return fail(2001, "账号或密码格式错误");
        for (JSONObject user : users.values()) {
            if (name.equals(user.getString("userName"))) {
                if (!password.equals(user.getString("password"))) return fail(2001, "账号或密码错误");
                return loginAnswer(user, false);
            }
        }
        // a new name registers the account
        return loginAnswer(newUser(name, password, false), false);
    }

    private JSONObject codeLogin(JSONObject req) throws JSONException {
        String phone = req.optString("phone");
        String code = smsCodes.get("1:" + req.optInt("areaCode") + "+" + phone);
        if (code == null || !code.equals(req.optString("vcode"))) return fail(2002, "验证码错误");
        smsCodes.remove("1:" + req.optInt("areaCode") + "+" + phone);
        JSONObject user = userByPhone(phone, req.optInt("areaCode"));
        if (user != null) return loginAnswer(user, false);
        user = newUser("p" + phone, "", false);
        user.put("phone", phone).put("areaCode", req.optInt("areaCode"));
        return loginAnswer(user, false);
    }

    private JSONObject sendSms(JSONObject req) throws JSONException {
        String phone = req.optString("phone");
        if (phone.isEmpty() || !phone.matches("\\d{5,15}")) return fail(2004, "手机号码有误");
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(req.optInt("type") + ":" + req.optInt("areaCode") + "+" + phone, code);
        return ok(new JSONObject());
    }

    private JSONObject touristLogin(JSONObject req) throws JSONException {
        // one visitor account per device; its generated password lets the player keep it
        String device = device(req);
        for (JSONObject user : users.values()) {
            if (user.getBoolean("tourist") && device.equals(user.optString("device"))) return loginAnswer(user, true);
        }
        JSONObject user = newUser("yk", String.format("%08d", random.nextInt(100_000_000)), true);
        user.put("userName", "yk" + user.getLong("userId")).put("device", device);
        return loginAnswer(user, true);
    }

    private JSONObject thirdLogin(JSONObject req) throws JSONException {
        // the one-click token is exchanged with the service for the phone number the carrier
        // confirmed: one account per phone number, which keeps the number
        String phone = PhoneNumberAuthHelper.numberOf(req.optString("token"));
        if (phone == null) return refuseToken();
        JSONObject user = userByPhone(phone, 86);
        if (user != null) return loginAnswer(user, false);
        user = newUser("t", "", false);
        user.put("userName", "t" + user.getLong("userId")).put("phone", phone);
        return loginAnswer(user, false);
    }

    private JSONObject bindPhone(JSONObject req) throws JSONException {
        JSONObject user = userOf(req.optString("token"));
        if (user == null) return refuseToken();
        String phone = req.optString("phone");
        String key = "2:" + req.optInt("areaCode") + "+" + phone;
        String code = smsCodes.get(key);
        if (code == null || !code.equals(req.optString("vcode"))) return fail(2002, "验证码错误");
        smsCodes.remove(key);
        user.put("phone", phone).put("areaCode", req.optInt("areaCode"));
        return ok(new JSONObject());
    }

    private JSONObject idVerify(JSONObject req) throws JSONException {
        JSONObject user = userOf(req.optString("token"));
        if (user == null) return refuseToken();
        String id = req.optString("idCard");
        if (req.optString("realName").isEmpty() || !validId(id)) return fail(2003, "身份证信息有误");
        Calendar now = Calendar.getInstance();
        int y = Integer.parseInt(id.substring(6, 10)), md = Integer.parseInt(id.substring(10, 14));
        // The age counts whole years from the id's birth date, subtracting one if this year's
        // birthday is still ahead: for birth date 2008-09-01 checked on 2025-03-15, 315 < 901
        // gives 2025 - 2008 - 1 = 16.
        int age = now.get(Calendar.YEAR) - y - ((now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH) < md ? 1 : 0);
        user.put("age", age).put("realName", req.optString("realName"));
        return ok(new JSONObject().put("age", age));
    }

    /** 18-character resident id: digits, a birth date, and the ISO 7064 check character. */
    private static boolean validId(String id) {
        if (!id.matches("\\d{17}[\\dX]")) return false;
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * w[i];
        if ("10X98765432".charAt(sum % 11) != id.charAt(17)) return false;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
            f.setLenient(false);
            return f.parse(id.substring(6, 14)).before(new Date());
        } catch (Exception e) {
            return false;
        }
    }

    private JSONObject awardTips(JSONObject req) throws JSONException {
        JSONObject user = userOf(req.optString("token"));
        if (user == null) return refuseToken();
        String popupUrl = settings.getInt("award") == 1
                ? BASE + "/web/award.html?serverId=" + req.optString("serverId") + "&roleId=" + req.optString("roleId") : "";
        return ok(new JSONObject().put("popupUrl", popupUrl).put("queryAwardStrategy", settings.getInt("queryAwardStrategy"))
                .put("sleepSeconds", settings.getInt("sleepSeconds")));
    }

    private JSONObject redPacket(String path, JSONObject req) throws JSONException {
        JSONObject user = userOf(req.optString("token"));
        if (user == null) return refuseToken();
        JSONObject data = new JSONObject().put("serverId", req.optString("serverId")).put("roleId", req.optString("roleId"));
        if (path.endsWith("/available")) {
            data.put("strategy", settings.getInt("redStrategy")).put("interval", settings.getInt("redInterval"));
        } else {
            data.put("balance", 0);
        }
        return ok(data);
    }

    /*======================================== pages ========================================*/

    private byte[] page(String path, String query) throws IOException {
        String q = query == null ? "" : query.replace("<", "");
        String body;
        switch (path) {
            case "/web/float.gif": {
                System.setProperty("java.awt.headless", "true");
                BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, 48, 48);
                g.setColor(new Color(0xF0, 0x7A, 0x1E));
                g.fillOval(4, 4, 40, 40);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "gif", out);
                return out.toByteArray();
            }
            case "/web/pay.html": {
                String orderNo = q.replaceFirst("^.*orderNo=([^&]*).*$", "$1");
                JSONObject order;
                synchronized (this) {
                    order = orders.get(orderNo);
                }
                if (order == null) return null;
                // the pay button leaves the page for the payment app, as the cashier page does
                body = "<title>收银台</title><p>" + order.optString("productName") + " ¥" + order.optInt("amount") / 100d
                        + "</p><a id=\"pay\" href=\"ffpay://pay?orderNo=" + orderNo + "\">去支付</a>";
                break;
            }
            case "/web/protocol.html":
                body = "<title>用户协议</title><p>用户协议</p>";
                break;
            case "/web/customer.html":
            case "/web/account.html":
            case "/web/award.html":
                body = "<title>" + path.substring(5) + "</title><p>" + q + "</p>";
                break;
            default:
                return null;
        }
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">" + body + "</html>").getBytes(StandardCharsets.UTF_8);
    }

    /*======================================== state ========================================*/

    private JSONObject newUser(String name, String password, boolean tourist) throws JSONException {
        long id = nextId++;
        JSONObject user = new JSONObject().put("userId", id).put("userName", name).put("password", password)
                .put("phone", "").put("areaCode", 86).put("age", 0).put("tourist", tourist);
        users.put(id, user);
        return user;
    }

    /** The login answer LoginController.loginSuccess reads, with a newly issued token. */
    private JSONObject loginAnswer(JSONObject user, boolean withPassword) throws JSONException {
        long id = user.getLong("userId");
        String token = issue(tokens, id);
        JSONObject data = new JSONObject().put("userId", id).put("token", token).put("userName", user.getString("userName"))
                .put("age", user.getInt("age")).put("phone", user.getString("phone")).put("areaCode", user.getInt("areaCode"))
                .put("band", settings.getInt("bindPhone") == 1 && user.getString("phone").isEmpty() ? 1 : 0)
                .put("antiAddiction", new JSONObject().put("isOpenedVerify", settings.getInt("isOpenedVerify"))
                        .put("antiAddicationMode", settings.getInt("antiAddicationMode")))
                .put("floatInfo", new JSONObject().put("floatType", settings.getInt("floatType"))
                        .put("location", settings.optString("floatLocation")).put("imageSrc", BASE + "/web/float.gif")
                        .put("account", BASE + "/web/account.html?token=" + token)
                        .put("customer", BASE + "/web/customer.html?token=" + token)
                        .put("sidebar", settings.optString("sidebar")));
        if (withPassword) data.put("password", user.getString("password"));
        return ok(data);
    }

    private String issue(Map<String, Long> into, long id) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        into.put(sb.toString(), id);
        return sb.toString();
    }

    private JSONObject userByPhone(String phone, int areaCode) throws JSONException {
        for (JSONObject user : users.values()) {
            if (phone.equals(user.getString("phone")) && user.getInt("areaCode") == areaCode) return user;
        }
        return null;
    }

    private JSONObject userOf(String token) {
        Long id = tokens.get(token);
        return id == null ? null : users.get(id);
    }

    private Long fuserOf(String ftoken) {
        return ftokens.get(ftoken);
    }

    private static String device(JSONObject req) {
        return req.optString("androidId") + "/" + req.optString("idfa");
    }

    private JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("code", 0).put("msg", "success").put("data", data).put("extra", new JSONObject());
    }

    private JSONObject fail(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg).put("data", new JSONObject()).put("extra", new JSONObject());
    }

    private JSONObject refuseToken() throws JSONException {
        return fail(CODE_TOKEN_ERROR, "身份验证失败，请重新登录");
    }

    private void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
