package com.zenrarex.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.zip.CRC32;

/**
 * Stand-in for the app's two servers, which can't be had here: the account server (CheckoutMan,
 * CheckoutRequest) and the filter server (XUccMan, XUccRequest). One JDK HTTP server on localhost.
 * Accounts are kept in memory by child phone number; carriers come from carriers.txt and the
 * filter entries from filter.txt, both in the folder named by the system property
 * "xkguard.stub.dir" (default stubs/server, relative to the working directory).
 */
public class StubServer {
    private static final String[] BLOCK_KEYS = {"BlockApp", "BlockVideo", "BlockSite", "BlockUCC", "BlockOtherBrowser", "Deletable"};
    private static final String[] MANAGER_SWITCH_KEYS = {"ByPush", "BySMS", "ByEmail"};
    private static final String[] SITE_HASH_KEYS = {"domain", "domain_full", "ip", "ip_full"};

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final List<String[]> carriers = new ArrayList<>();
    private final Set<String> siteHashes = new HashSet<>();
    private final Set<String> appHashes = new HashSet<>();
    private final Set<String> videoHashes = new HashSet<>();
    private final Set<String> uccEntries = new HashSet<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private int lastProduct = 0;

    private static class Account {
        String product;
        String carrier;
        String optin;
        JsonObject config = new JsonObject();
    }

    private StubServer(int port, Path dir) throws IOException {
        for (String[] line : readData(dir.resolve("carriers.txt"))) {
            carriers.add(line);
        }

        for (String[] line : readData(dir.resolve("filter.txt"))) {
            if (line[0].equals("site")) {
                siteHashes.add(siteHash(line[1]));
            } else if (line[0].equals("app")) {
                appHashes.add(md5Hex(line[1]));
            } else if (line[0].equals("video")) {
                videoHashes.add(md5Hex(line[1]));
            } else if (line[0].equals("ucc")) {
                uccEntries.add(line[1] + "|" + line[2]);
            }
        }

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/Account/CarrierInfo", exchange -> {
            readBody(exchange);
            send(exchange, 200, carrierInfo());
        });
        route("/Account/Register", this::register);
        route("/Account/Delete", this::delete);
        route("/Account/FindPassword", this::findPassword);
        route("/Config/Get", this::getConfig);
        route("/Config/Set", this::setConfig);
        route("/License", body -> fail("라이선스가 확인되지 않았습니다."));
        route("/forMobile.php", this::forMobile);
        server.createContext("/check/site", this::checkSite);
    }

    /**
     * Starts the server on the given port of 127.0.0.1; 0 takes a free port.
     */
    public static StubServer start(int port) throws IOException {
        StubServer stub = new StubServer(port, Paths.get(System.getProperty("xkguard.stub.dir", "stubs/server")));
        stub.server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(stub.getUrl());
    }

    private JsonObject carrierInfo() {
        JsonArray list = new JsonArray();
        for (String[] carrier : carriers) {
            JsonObject item = new JsonObject();
            item.addProperty("Carrier", carrier[0]);
            item.addProperty("Name", carrier[1]);
            list.add(item);
        }

        JsonObject answer = success();
        answer.add("Carrier", list);
        return answer;
    }

    private JsonObject register(JsonObject body) {
        String phone = text(body, "PhoneNumber");
        String carrier = text(body, "Carrier");
        JsonObject manager = object(body, "Manager");
        if (phone == null || phone.isEmpty() || carrier == null || manager == null) {
            return malformed();
        }

        String parentPhone = text(manager, "PhoneNumber");
        String email = text(manager, "Email");
        String optin = text(manager, "Optin");
        if (parentPhone == null || parentPhone.isEmpty() || email == null || email.isEmpty()
                || !("Y".equals(optin) || "N".equals(optin))) {
            return malformed();
        }

        boolean known = false;
        for (String[] item : carriers) {
            known |= item[0].equals(carrier);
        }
        if (!known) {
            return fail("등록되지 않은 통신사입니다.");
        }

        Account account = new Account();
        account.product = String.valueOf(++lastProduct);
        account.carrier = carrier;
        account.optin = optin;
        for (String key : BLOCK_KEYS) {
            account.config.addProperty(key, key.equals("Deletable") ? "OFF" : "ON");
        }

        JsonObject managerConfig = new JsonObject();
        managerConfig.addProperty("Email", email);
        managerConfig.addProperty("PhoneNumber", parentPhone);
        for (String key : MANAGER_SWITCH_KEYS) {
            managerConfig.addProperty(key, "ON");
        }
        account.config.add("Manager", managerConfig);
        accounts.put(phone, account);

        JsonObject answer = success();
        answer.addProperty("Product", lastProduct);
        return answer;
    }

    private JsonObject delete(JsonObject body) {
        Account account = find(body);
        if (account == null) {
            return unknown(body);
        }

        accounts.remove(text(body, "PhoneNumber"));
        return success();
    }

    /**
     * The password is mailed to the manager's address; here its presence is checked and the
     * mailing is logged.
     */
    private JsonObject findPassword(JsonObject body) {
        Account account = find(body);
        if (account == null) {
            return unknown(body);
        }

        String password = text(body, "Password");
        if (password == null || password.isEmpty()) {
            return malformed();
        }

        System.out.println("StubServer: password of " + text(body, "PhoneNumber") + " sent to " + text(object(account.config, "Manager"), "Email"));
        return success();
    }

    private JsonObject getConfig(JsonObject body) {
        Account account = find(body);
        if (account == null) {
            return unknown(body);
        }

        JsonObject answer = account.config.deepCopy();
        answer.addProperty("Result", "Success");
        return answer;
    }

    private JsonObject setConfig(JsonObject body) {
        Account account = find(body);
        if (account == null) {
            return unknown(body);
        }

        JsonObject manager = object(body, "Manager");
        if (body.has("Manager") && manager == null) {
            return malformed();
        }

        JsonObject changes = new JsonObject();
        for (String key : BLOCK_KEYS) {
            if (body.has(key)) {
                if (!isSwitch(text(body, key))) {
                    return malformed();
                }
                changes.addProperty(key, text(body, key));
            }
        }

        JsonObject managerChanges = new JsonObject();
        if (manager != null) {
            for (String key : MANAGER_SWITCH_KEYS) {
                if (manager.has(key)) {
                    if (!isSwitch(text(manager, key))) {
                        return malformed();
                    }
                    managerChanges.addProperty(key, text(manager, key));
                }
            }

            for (String key : new String[] {"Email", "PhoneNumber"}) {
                if (manager.has(key)) {
                    String value = text(manager, key);
                    if (value == null || value.isEmpty()) {
                        return malformed();
                    }
                    managerChanges.addProperty(key, value);
                }
            }
        }

        if (changes.entrySet().isEmpty() && managerChanges.entrySet().isEmpty()) {
            return malformed();
        }

        for (Map.Entry<String, JsonElement> entry : changes.entrySet()) {
            account.config.add(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, JsonElement> entry : managerChanges.entrySet()) {
            object(account.config, "Manager").add(entry.getKey(), entry.getValue());
        }
        return success();
    }

    private JsonObject forMobile(JsonObject body) {
        String type = text(body, "Type");
        boolean adult = false;
        JsonArray found = new JsonArray();
        if ("App".equals(type) || "Movie".equals(type)) {
            if (!(body.get("Hash") instanceof JsonArray)) {
                return malformed();
            }

            Set<String> hashes = "App".equals(type) ? appHashes : videoHashes;
            for (JsonElement hash : body.getAsJsonArray("Hash")) {
                if (hash.isJsonPrimitive() && hashes.contains(hash.getAsString())) {
                    found.add(hash);
                }
            }
            adult = found.size() > 0;
        } else if ("UCC".equals(type)) {
            JsonObject ucc = object(body, "UCC");
            if (ucc == null || text(ucc, "Source") == null || text(ucc, "Host") == null) {
                return malformed();
            }

            adult = uccEntries.contains(text(ucc, "Source") + "|" + text(ucc, "Host"));
        } else {
            return malformed();
        }

        JsonObject answer = success();
        answer.addProperty("Adult", adult ? "True" : "False");
        answer.add("Hash", found);
        return answer;
    }

    /**
     * The bearer is verified the way XUccMan signs it: HS256 with base36(CRC32(request body)) as
     * the key, issuer "xkGuard", not expired. A bad bearer gets 401, a malformed body 400.
     */
    private void checkSite(HttpExchange exchange) throws IOException {
        byte[] raw = readBody(exchange);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        CRC32 checksum = new CRC32();
        checksum.update(raw, 0, raw.length);
        String key = Long.toString(checksum.getValue(), 36);
        try {
            if (auth == null || !auth.startsWith("Bearer ")) {
                throw new JwtException("no bearer");
            }
            Jwts.parser().requireIssuer("xkGuard").setSigningKey(key.getBytes()).parseClaimsJws(auth.substring(7));
        } catch (JwtException | IllegalArgumentException e) {
            send(exchange, 401, fail(e.getMessage()));
            return;
        }

        JsonObject body = parse(raw);
        JsonObject hashes = body == null ? null : object(body, "hash");
        if (hashes == null || text(body, "url") == null) {
            send(exchange, 400, malformed());
            return;
        }

        JsonObject answer = new JsonObject();
        answer.addProperty("adult", false);
        for (String name : SITE_HASH_KEYS) {
            String hash = text(hashes, name);
            if (hash != null && siteHashes.contains(hash)) {
                answer.addProperty("hash", hash);
                answer.addProperty("adult", true);
                break;
            }
        }
        send(exchange, 200, answer);
    }

    private Account find(JsonObject body) {
        Account account = accounts.get(text(body, "PhoneNumber"));
        if (account == null || !account.product.equals(text(body, "Product"))) {
            return null;
        }
        return account;
    }

    private JsonObject unknown(JsonObject body) {
        if (text(body, "PhoneNumber") == null || text(body, "Product") == null) {
            return malformed();
        }
        return fail("등록되지 않은 사용자입니다.");
    }

    private void route(String path, Function<JsonObject, JsonObject> handler) {
        server.createContext(path, exchange -> {
            JsonObject body = parse(readBody(exchange));
            send(exchange, 200, body == null ? malformed() : handler.apply(body));
        });
    }

    private JsonObject parse(byte[] raw) {
        try {
            return gson.fromJson(new String(raw, StandardCharsets.UTF_8), JsonObject.class);
        } catch (JsonParseException | ClassCastException e) {
            return null;
        }
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value instanceof JsonPrimitive ? value.getAsString() : null;
    }

    private static JsonObject object(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value instanceof JsonObject ? (JsonObject) value : null;
    }

    private static boolean isSwitch(String value) {
        return "ON".equals(value) || "OFF".equals(value);
    }

    private static JsonObject success() {
        JsonObject answer = new JsonObject();
        answer.addProperty("Result", "Success");
        return answer;
    }

    private static JsonObject fail(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("Result", "Fail");
        answer.addProperty("Message", message);
        return answer;
    }

    private static JsonObject malformed() {
        return fail("잘못된 요청입니다.");
    }

    private static List<String[]> readData(Path file) throws IOException {
        List<String[]> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                lines.add(line.trim().split("\\|"));
            }
        }
        return lines;
    }

    /**
     * XUccMan hashes "http://host:80" and then the path onto that hash: a "host/path" entry is
     * hashed in two steps.
     */
    private static String siteHash(String entry) {
        int slash = entry.indexOf('/');
        if (slash < 0) {
            return md5Hex(String.format("http://%s:80", entry));
        }
        return md5Hex(md5Hex(String.format("http://%s:80", entry.substring(0, slash))) + entry.substring(slash));
    }

    private static String md5Hex(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes());
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
