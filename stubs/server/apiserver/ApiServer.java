/*
 * Replacement of the app's API server (api_host), and of WeChat's token endpoint (wx_api_host),
 * which can't be had here. A small working server on the JDK's HTTP server, listening on
 * localhost:18080: it keeps accounts, tokens, collections and time capsules in memory, starts
 * from the seed data in seed.json beside it (stores, products with their diamonds and images,
 * NFC tags, shop QR codes, members, CTF cards) and computes every answer from that state and the
 * request; the app's client credentials, WeChat app id and error keys it reads from the app's
 * strings.xml, and the version it answers from its AndroidManifest.xml, so it runs from the
 * project's root. Tests start it in-process with ApiServer.start(); main() runs it on its own.
 */
package apiserver;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    public static final int PORT = 18080;
    static final long TOKEN_SECONDS = 3600;
    static final long AUTH_TOKEN_SECONDS = 120;
    static final int SELECTION_DAYS = 30;

    private static final ObjectMapper JSON = new ObjectMapper();
    private static ApiServer running;

    private final SecureRandom random = new SecureRandom();
    private Map<String, Object> seed;
    private final Map<String, String> strings = new HashMap<>();
    private String appVersion;
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, Token> authTokens = new HashMap<>();
    private final Map<String, String> weChatTokens = new HashMap<>();
    private final List<String> usedWeChatCodes = new ArrayList<>();
    private final Map<String, Member> members = new LinkedHashMap<>();
    private final Map<String, String> owners = new HashMap<>();
    private final Map<String, List<Capsule>> capsules = new HashMap<>();
    private final Map<String, Integer> outages = new HashMap<>();
    private int nextMember;
    private int nextCapsule;

    static class Token {
        final String memberId;
        final long expiresAt;

        Token(String memberId, long seconds) {
            this.memberId = memberId;
            this.expiresAt = System.currentTimeMillis() + seconds * 1000;
        }

        boolean valid() {
            return System.currentTimeMillis() < expiresAt;
        }
    }

    static class Member {
        String id;
        String email;
        String password;
        boolean verified;
        String code;
        String cardNo;
        String snsId;
        final Map<String, Object> profile = new HashMap<>();
        final List<Map<String, Object>> collection = new ArrayList<>();
    }

    static class Capsule {
        int id;
        String maker;
        Map<String, Object> fields;
    }

    static class Answer extends RuntimeException {
        final int code;
        final Object body;

        Answer(int code, Object body) {
            super(String.valueOf(body));
            this.code = code;
            this.body = body;
        }
    }

    /** Starts the server once per JVM and returns it. */
    public static synchronized ApiServer start() throws IOException {
        if (running == null) {
            ApiServer server = new ApiServer();
            server.reset();
            HttpServer http = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            http.createContext("/", server::handle);
            http.start();
            running = server;
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("API server on http://localhost:" + PORT);
    }

    /** Back to the seed data: the members, owners and tokens of a fresh start. */
    public synchronized void reset() throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("seed.json")) {
            seed = JSON.readValue(in, new TypeReference<Map<String, Object>>() {
            });
        }
        appVersion = manifestVersion();
        // the app's credentials and error keys, as strings.xml holds them
        Matcher string = Pattern.compile("<string name=\"(\\w+)\"[^>]*>([^<]*)</string>")
                .matcher(new String(Files.readAllBytes(new File("src/main/res/values/strings.xml").toPath()), StandardCharsets.UTF_8));
        while (string.find()) {
            strings.put(string.group(1), string.group(2));
        }
        tokens.clear();
        refreshTokens.clear();
        authTokens.clear();
        weChatTokens.clear();
        usedWeChatCodes.clear();
        members.clear();
        owners.clear();
        capsules.clear();
        outages.clear();
        nextMember = 1001;
        nextCapsule = 1;
        for (Map<String, Object> m : list(seed, "members")) {
            Member member = newMember();
            member.email = (String) m.get("email");
            member.password = (String) m.get("password");
            member.verified = true;
            member.profile.put("email", member.email);
        }
        for (Map<String, Object> card : list(seed, "ctf_cards")) {
            Member member = newMember();
            member.cardNo = (String) card.get("card_no");
            member.password = (String) card.get("password");
            member.verified = true;
        }
        for (Map<String, Object> product : list(seed, "products")) {
            String owner = (String) product.get("owner");
            if (owner != null) {
                Member member = memberByEmail(owner);
                owners.put((String) product.get("product_id"), member.id);
                member.collection.add(entry((String) product.get("product_id"), 0));
            }
        }
    }

    private static String manifestVersion() throws IOException {
        Matcher m = Pattern.compile("android:versionName=\"([^\"]+)\"")
                .matcher(new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()), StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : null;
    }

    /** The version GET /apps/android/version answers. */
    public synchronized void setAppVersion(String version) {
        appVersion = version;
    }

    /** The next requests, as many as given, whose path starts with the prefix answer 503, as when the server is down. */
    public synchronized void refuse(String pathPrefix, int times) {
        outages.put(pathPrefix, times);
    }

    /** The e-mail verification code last sent to the address, as a run reads it from the mail. */
    public synchronized String verificationCode(String email) {
        Member member = memberByEmail(email);
        return member == null ? null : member.code;
    }

    // ---- requests ----

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        Object body;
        try {
            synchronized (this) {
                Object answer = route(exchange);
                code = exchange.getRequestMethod().equals("POST") ? 201 : 200;
                body = answer;
            }
        } catch (Answer a) {
            code = a.code;
            body = a.body;
        } catch (Exception e) {
            code = 400;
            body = error("bad_request");
        }
        if (body == null) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            byte[] bytes = JSON.writeValueAsBytes(body);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private Object route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] p = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        Map<String, Object> in = new HashMap<>();
        byte[] raw = readAll(exchange.getRequestBody());
        if (raw.length > 0) {
            in = JSON.readValue(raw, new TypeReference<Map<String, Object>>() {
            });
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String path = String.join("/", p);
        for (Map.Entry<String, Integer> down : outages.entrySet()) {
            if (path.startsWith(down.getKey()) && down.getValue() > 0) {
                down.setValue(down.getValue() - 1);
                throw new Answer(503, error("unavailable"));
            }
        }

        if (path.equals("sns/oauth2/access_token") && method.equals("GET")) {
            return weChatAccessToken(query(exchange.getRequestURI().getRawQuery()));
        }
        if (path.equals("tokens/guest") && method.equals("POST")) {
            checkClient(in);
            String token = newToken();
            tokens.put(token, new Token(null, TOKEN_SECONDS));
            return map("guest_token", token, "expires_in", TOKEN_SECONDS, "token_type", "Bearer");
        }
        if (path.equals("tokens/refresh") && method.equals("POST")) {
            checkClient(in);
            String memberId = refreshTokens.remove(String.valueOf(in.get("refresh_token")));
            if (memberId == null) {
                throw new Answer(401, error("invalid_refresh_token"));
            }
            return accessToken(memberId);
        }
        if (path.equals("apps/android/version") && method.equals("GET")) {
            return map("app_version", appVersion);
        }
        if (p[0].equals("accounts")) {
            checkGuest(auth);
            return accounts(method, p, in);
        }
        if (p[0].equals("products") && p.length >= 2 && method.equals("GET")) {
            checkAccess(auth, null);
            Map<String, Object> product = product(p[1]);
            if (p.length == 2) {
                Map<String, Object> detail = new LinkedHashMap<>(product);
                detail.remove("images");
                detail.remove("diamonds");
                detail.remove("owner");
                return detail;
            }
            if (p[2].equals("images")) {
                return map("p_image", product.get("images"));
            }
            if (p[2].equals("diamonds")) {
                return product.get("diamonds");
            }
        }
        if (p[0].equals("members") && p.length >= 3) {
            Member member = members.get(p[1]);
            checkAccess(auth, p[1]);
            return memberRequest(method, p, in, member);
        }
        throw new Answer(404, error("not_found"));
    }

    private Object accounts(String method, String[] p, Map<String, Object> in) {
        if (p[1].equals("lang") && method.equals("POST")) {
            String email = (String) in.get("email");
            if (email == null || in.get("password") == null) {
                throw new Answer(400, error("invalid_input"));
            }
            if (memberByEmail(email) != null) {
                throw new Answer(409, error("email_used"));
            }
            Member member = newMember();
            member.email = email;
            member.password = (String) in.get("password");
            member.profile.put("email", email);
            for (String key : new String[]{"location", "dob", "gender"}) {
                if (in.get(key) != null) {
                    member.profile.put(key, in.get(key));
                }
            }
            sendCode(member);
            return map("member_id", member.id);
        }
        if (p[1].equals("password") && method.equals("PUT")) {
            Member member = memberByEmail((String) in.get("email"));
            if (member == null) {
                throw new Answer(404, error("unknown_email"));
            }
            System.out.println("Password reset mail sent to " + member.email);
            return map("email", member.email);
        }
        if (p[1].equals("login") && method.equals("POST")) {
            Member member = null;
            if (p[2].equals("native")) {
                member = memberByEmail((String) in.get("email"));
            } else if (p[2].equals("ctfvip")) {
                for (Member m : members.values()) {
                    if (m.cardNo != null && m.cardNo.equals(in.get("card_no"))) {
                        member = m;
                    }
                }
            } else if (p[2].equals("sns")) {
                return snsLogin(in);
            }
            if (member == null || !member.password.equals(in.get("password"))) {
                throw new Answer(401, error("invalid_login"));
            }
            Map<String, Object> answer = login(member);
            if (p[2].equals("native")) {
                answer.put("is_verified", member.verified);
            }
            return answer;
        }
        throw new Answer(404, error("not_found"));
    }

    private Object snsLogin(Map<String, Object> in) {
        String openId = (String) in.get("sns_id");
        if (openId == null || !openId.equals(weChatTokens.get(String.valueOf(in.get("sns_access_token"))))) {
            throw new Answer(401, error("invalid_sns_token"));
        }
        for (Member m : members.values()) {
            if (openId.equals(m.snsId)) {
                return login(m);
            }
        }
        Member member = newMember();
        member.snsId = openId;
        member.verified = true;
        return login(member);
    }

    private Object memberRequest(String method, String[] p, Map<String, Object> in, Member member) {
        String what = p[2];
        if (what.equals("profile")) {
            if (method.equals("GET")) {
                return member.profile;
            }
            if (method.equals("PUT")) {
                member.profile.clear();
                member.profile.putAll(in);
                member.email = (String) in.get("email");
                return member.profile;
            }
        }
        if (what.equals("password") && method.equals("PUT")) {
            if (!member.password.equals(in.get("password")) || in.get("new_password") == null) {
                throw new Answer(403, error("invalid_password"));
            }
            member.password = (String) in.get("new_password");
            return map("member_id", member.id);
        }
        if (what.equals("contacts-verify")) {
            if (method.equals("POST")) {
                if (member.code == null || !member.code.equals(in.get("email_vcode"))) {
                    throw new Answer(403, error("invalid_code"));
                }
                member.verified = true;
                member.code = null;
                return map("member_id", member.id);
            }
            if (method.equals("PUT") && p.length > 3 && p[3].equals("resend")) {
                sendCode(member);
                return map("member_id", member.id);
            }
        }
        if (what.equals("selection") && method.equals("POST")) {
            return addSelection(in);
        }
        if (what.equals("authorization") && method.equals("GET")) {
            String token = newToken();
            authTokens.put(token, new Token(member.id, AUTH_TOKEN_SECONDS));
            return map("auth_token", token, "expires_in", AUTH_TOKEN_SECONDS);
        }
        if (what.equals("collection")) {
            return collection(method, p, in, member);
        }
        throw new Answer(404, error("not_found"));
    }

    private Object collection(String method, String[] p, Map<String, Object> in, Member member) {
        if (p.length == 3 && method.equals("GET")) {
            return member.collection;
        }
        if (p.length == 4 && p[3].equals("nfc") && method.equals("POST")) {
            String productId = productOfTag(in);
            String owner = owners.get(productId);
            if (owner != null && !owner.equals(member.id)) {
                throw new Answer(409, error(string("err_key_registered_product")));
            }
            owners.put(productId, member.id);
            return replaceEntry(member, productId, 0);
        }
        if (p.length == 4 && p[3].equals("auth_reg") && method.equals("POST")) {
            Token auth = authTokens.get(String.valueOf(in.get("auth_token")));
            if (auth == null || !auth.valid()) {
                throw new Answer(403, error(string("err_key_invalid_auth_token")));
            }
            if (auth.memberId.equals(member.id)) {
                throw new Answer(403, error(string("err_key_invalid_auth_same_user")));
            }
            String productId = productOfTag(in);
            if (!member.id.equals(owners.get(productId))) {
                throw new Answer(409, error(string("err_key_registered_product")));
            }
            authTokens.remove(String.valueOf(in.get("auth_token")));
            replaceEntry(member, productId, 1);
            owners.put(productId, auth.memberId);
            return replaceEntry(members.get(auth.memberId), productId, 0);
        }
        if (p.length == 4 && method.equals("DELETE")) {
            if (!member.collection.removeIf(e -> p[3].equals(e.get("product_id")))) {
                throw new Answer(404, error("not_in_collection"));
            }
            owners.remove(p[3], member.id);
            return null;
        }
        if (p.length >= 5 && p[4].equals("time_capsules")) {
            return timeCapsules(method, p, in, member);
        }
        throw new Answer(404, error("not_found"));
    }

    private Object timeCapsules(String method, String[] p, Map<String, Object> in, Member member) {
        String productId = p[3];
        boolean inCollection = false;
        for (Map<String, Object> e : member.collection) {
            inCollection |= productId.equals(e.get("product_id"));
        }
        if (!inCollection) {
            throw new Answer(404, error("not_in_collection"));
        }
        List<Capsule> list = capsules.computeIfAbsent(productId, k -> new ArrayList<>());
        String owner = owners.get(productId);
        if (p.length == 5 && method.equals("GET")) {
            if (list.isEmpty()) {
                return null;
            }
            List<Map<String, Object>> answer = new ArrayList<>();
            for (Capsule c : list) {
                Map<String, Object> m = new LinkedHashMap<>(c.fields);
                m.put("capsule_event_id", c.id);
                // a capsule made by an earlier owner can't be changed any more
                m.put("status", c.maker.equals(owner) ? 0 : 1);
                answer.add(m);
            }
            return answer;
        }
        if (p.length == 5 && method.equals("POST")) {
            if (!member.id.equals(owner)) {
                throw new Answer(403, error("not_owner"));
            }
            Capsule c = new Capsule();
            c.id = nextCapsule++;
            c.maker = member.id;
            c.fields = capsuleFields(in);
            list.add(0, c);
            return map("capsule_event_id", c.id);
        }
        if (p.length == 6) {
            Capsule capsule = null;
            for (Capsule c : list) {
                if (String.valueOf(c.id).equals(p[5])) {
                    capsule = c;
                }
            }
            if (capsule == null) {
                throw new Answer(404, error("unknown_capsule"));
            }
            if (!capsule.maker.equals(member.id) || (method.equals("PUT") && !member.id.equals(owner))) {
                throw new Answer(403, error("not_editable"));
            }
            if (method.equals("PUT")) {
                capsule.fields = capsuleFields(in);
                return map("capsule_event_id", capsule.id);
            }
            if (method.equals("DELETE")) {
                list.remove(capsule);
                return null;
            }
        }
        throw new Answer(404, error("not_found"));
    }

    private static Map<String, Object> capsuleFields(Map<String, Object> in) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (String key : new String[]{"event_dt", "event_decs", "event_note", "event_name_diamond", "image"}) {
            fields.put(key, in.get(key) == null ? "" : in.get(key));
        }
        return fields;
    }

    private Object addSelection(Map<String, Object> in) {
        for (Map<String, Object> qr : list(seed, "shop_qr_codes")) {
            if (qr.get("uhf_uid").equals(in.get("uhf_uid"))
                    && number(qr.get("store_id")) == number(in.get("store_id"))
                    && number(qr.get("product_client_code")) == number(in.get("product_client_code"))) {
                Map<String, Object> store = null;
                for (Map<String, Object> s : list(seed, "stores")) {
                    if (number(s.get("store_id")) == number(qr.get("store_id"))) {
                        store = s;
                    }
                }
                Date expiry = new Date(System.currentTimeMillis() + SELECTION_DAYS * 24L * 3600 * 1000);
                return map("product_id", qr.get("product_id"),
                        "expire_date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(expiry),
                        "shop_info", map("shop_desc", store.get("shop_desc"), "phone", store.get("phone")));
            }
        }
        throw new Answer(404, error("unknown_product"));
    }

    private Object weChatAccessToken(Map<String, String> q) {
        String appId = q.get("appid");
        String code = String.valueOf(q.get("code"));
        String[] parts = code.split("\\.");
        // A wrong app id gets the same invalid-appsecret answer as a wrong secret here, while
        // WeChat answers an unknown app id with an invalid-appid error of its own.
        if (!string("wx_app_id").equals(appId) || !string("wx_app_secret").equals(q.get("secret"))) {
            return map("errcode", 40125, "errmsg", "invalid appsecret");
        }
        // A code is refused only when it was used before or its signature does not match; unlike
        // WeChat's codes, it never expires after five minutes unused.
        if (parts.length != 3 || usedWeChatCodes.contains(code)
                || !parts[2].equals(sha256(appId + "." + parts[0] + "." + parts[1]))) {
            return map("errcode", 40029, "errmsg", "invalid code");
        }
        usedWeChatCodes.add(code);
        String openId = "o" + sha256(appId + ":" + parts[1]).substring(0, 27);
        String token = newToken();
        // The token stays in weChatTokens until reset, so snsLogin keeps taking it past the 7200
        // seconds the answer states, after which WeChat would no longer honour it.
        weChatTokens.put(token, openId);
        // This refresh token is not kept and no refresh path is served, while WeChat's refresh
        // token can renew the access token.
        return map("access_token", token, "expires_in", 7200, "refresh_token", newToken(),
                "openid", openId, "scope", "snsapi_userinfo");
    }

    // ---- helpers ----

    private void checkClient(Map<String, Object> in) {
        if (!string("android_client_id").equals(in.get("client_id")) || !string("android_client_secret").equals(in.get("client_secret"))) {
            throw new Answer(401, error("invalid_client"));
        }
    }

    private Token token(String auth) {
        if (auth == null || auth.trim().split(" ").length != 2) {
            throw new Answer(401, error("unauthorized"));
        }
        Token token = tokens.get(auth.trim().split(" ")[1]);
        if (token == null || !token.valid()) {
            throw new Answer(401, error("unauthorized"));
        }
        return token;
    }

    private void checkGuest(String auth) {
        if (token(auth).memberId != null) {
            throw new Answer(401, error("guest_token_needed"));
        }
    }

    private void checkAccess(String auth, String memberId) {
        Token token = token(auth);
        if (token.memberId == null || (memberId != null && !token.memberId.equals(memberId))) {
            throw new Answer(401, error("unauthorized"));
        }
    }

    private Map<String, Object> login(Member member) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("member_id", member.id);
        answer.put("token", accessToken(member.id));
        return answer;
    }

    private Map<String, Object> accessToken(String memberId) {
        String access = newToken();
        String refresh = newToken();
        tokens.put(access, new Token(memberId, TOKEN_SECONDS));
        refreshTokens.put(refresh, memberId);
        return map("access_token", access, "expires_in", TOKEN_SECONDS, "refresh_token", refresh, "token_type", "Bearer");
    }

    private void sendCode(Member member) {
        member.code = String.format("%06d", random.nextInt(1000000));
        System.out.println("Verification code for " + member.email + ": " + member.code);
    }

    private Member newMember() {
        Member member = new Member();
        member.id = "M" + nextMember++;
        members.put(member.id, member);
        return member;
    }

    private Member memberByEmail(String email) {
        for (Member m : members.values()) {
            if (m.email != null && m.email.equalsIgnoreCase(email)) {
                return m;
            }
        }
        return null;
    }

    private Map<String, Object> product(String productId) {
        for (Map<String, Object> product : list(seed, "products")) {
            if (product.get("product_id").equals(productId)) {
                return product;
            }
        }
        throw new Answer(404, error("unknown_product"));
    }

    private String productOfTag(Map<String, Object> in) {
        for (Map<String, Object> tag : list(seed, "nfc_tags")) {
            if (tag.get("nfc_uid").equals(in.get("nfc_uid"))) {
                if (!tag.get("nfc_enc_msg").equals(in.get("nfc_enc_msg"))) {
                    throw new Answer(400, error(string("err_key_nfc_enc_msg")));
                }
                return (String) tag.get("product_id");
            }
        }
        throw new Answer(400, error(string("err_key_nfc_uid")));
    }

    private static Map<String, Object> entry(String productId, int status) {
        return map("product_id", productId,
                "reg_date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()), "status", status);
    }

    /** Puts the product in the member's collection with the status, newly registered when it is 0. */
    private static Map<String, Object> replaceEntry(Member member, String productId, int status) {
        Map<String, Object> entry = entry(productId, status);
        for (Iterator<Map<String, Object>> it = member.collection.iterator(); it.hasNext(); ) {
            Map<String, Object> e = it.next();
            if (productId.equals(e.get("product_id"))) {
                if (status != 0) {
                    entry.put("reg_date", e.get("reg_date"));
                }
                it.remove();
            }
        }
        member.collection.add(entry);
        return entry;
    }

    private String string(String name) {
        return strings.get(name);
    }

    private static Map<String, Object> error(String key) {
        return map("errors", key);
    }

    private String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static List<Map<String, Object>> list(Map<String, Object> m, String key) {
        Object value = m.get(key);
        return value == null ? new ArrayList<>() : (List<Map<String, Object>>) value;
    }

    private static double number(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
    }

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
