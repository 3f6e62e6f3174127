/*
 * Stand-in for the building's server (the real one signs people in and commands doors, and
 * cannot be had here). A small HTTP server on this machine answering the endpoints the app calls,
 * from memory seeded by stubs/building.json: users, access and refresh tokens (an access token
 * expires, so a 401 happens), e-mail verification (no e-mail is sent: verifyEmail() is the
 * link), password recovery codes, SIP extensions, guest keys, directory opt-ins, the event log
 * and push tokens. Refusals carry the codes of the app's helper/ErrorCodes as
 * {"error_code": ...} with a 4xx status.
 */
package com.daldaro.buildingserver;

import com.daldaro.smartaccess.helper.ErrorCodes;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class BuildingServer {

    private static final ObjectMapper JSON = new ObjectMapper();

    public final Map<String, Object> data;
    private final String baseUrl;
    private final HttpServer http;
    private long accessTokenLifetimeMs = 3600_000L;

    public final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    public final List<String> verified = new ArrayList<>();
    /** access token -> [email, expiry ms]. */
    public final Map<String, Object[]> accessTokens = new HashMap<>();
    public final Map<String, String> refreshTokens = new HashMap<>();
    public final Map<String, String> recoveryCodes = new HashMap<>();
    public final Map<String, Map<String, Object>> keys = new LinkedHashMap<>();
    public final Map<String, Boolean> optIns = new HashMap<>();
    public final List<Map<String, Object>> eventLog = new ArrayList<>();
    public final Map<String, String> pushTokens = new HashMap<>();
    public final List<String> requests = new ArrayList<>();
    private int nextExtension = 300;
    private int recoveryRequests;

    @SuppressWarnings("unchecked")
    public BuildingServer(File dataFile, int port) throws IOException {
        data = JSON.readValue(dataFile, Map.class);
        verified.addAll((List<String>) data.get("verified"));
        for (Map<String, Object> user : (List<Map<String, Object>>) data.get("users")) {
            users.put((String) user.get("email"), new HashMap<>(user));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        http.createContext("/", this::handle);
    }

    public BuildingServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The link of the verification e-mail, followed. */
    public void verifyEmail(String email) {
        verified.add(email);
    }

    /** Every access token issued so far is past its lifetime. */
    public void expireAccessTokens() {
        for (Object[] token : accessTokens.values()) {
            token[1] = 0L;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] raw = exchange.getRequestBody().readAllBytes();
        @SuppressWarnings("unchecked")
        Map<String, Object> body = raw.length == 0 ? new HashMap<>() : JSON.readValue(raw, Map.class);
        synchronized (this) {
            requests.add(method + " " + path);
        }
        Object[] answer;
        try {
            synchronized (this) {
                answer = route(method, path.split("/"), query, body, bearer(exchange));
            }
        } catch (Refusal refusal) {
            answer = new Object[]{refusal.status, map("error_code", refusal.code)};
        }
        byte[] out = JSON.writeValueAsBytes(answer[1]);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders((Integer) answer[0], out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    @SuppressWarnings("unchecked")
    private Object[] route(String method, String[] path, Map<String, String> query, Map<String, Object> body, String token) throws Refusal {
        // api/v2/<endpoint>[/id] or api/v1|v2/<namespace>/<endpoint>[/id]
        if (path.length < 3 || !path[0].equals("api")) {
            throw new Refusal(404, 4000);
        }
        int at = path[2].equals(data.get("namespace")) ? 3 : 2;
        String endpoint = path.length > at ? path[at] : "";
        String id = path.length > at + 1 ? path[at + 1] : "";
        switch (method + " " + endpoint) {
            case "GET error_codes":
                Map<String, String> table = new LinkedHashMap<>();
                ErrorCodes.codes.forEach((code, text) -> table.put(String.valueOf(code), text));
                return ok(table);
            case "POST email_verification": {
                client(body);
                String email = email((String) body.get("email"));
                boolean tenant = ((List<String>) data.get("tenants")).contains(email);
                return ok(map("skip_verification", verified.contains(email), "user_type", tenant ? "tenant" : "visitor",
                        "supported", data.get("supported"), "social", data.get("social")));
            }
            case "POST check_email_status":
                client(body);
                return ok(map("verified", verified.contains(email((String) body.get("email")))));
            case "POST friendly_register":
            case "POST guest_registration": {
                client(body);
                Map<String, Object> user = (Map<String, Object>) body.get("user");
                String email = email((String) user.get("email"));
                Map<String, Object> known = users.get(email);
                // A visitor comes back in by registering again with its password.
                if (known != null && endpoint.equals("guest_registration") && "visitor".equals(known.get("type"))) {
                    if (!known.get("password").equals(user.get("password"))) {
                        throw new Refusal(400, 4004);
                    }
                    return ok(signIn(email));
                }
                if (known != null) {
                    throw new Refusal(409, 4002);
                }
                users.put(email, new HashMap<>(map("email", email, "password", user.get("password"),
                        "type", endpoint.equals("friendly_register") ? "tenant" : "visitor")));
                return ok(signIn(email));
            }
            case "POST friendly_login": {
                client(body);
                Map<String, Object> user = users.get(body.get("username"));
                if (user == null || !user.get("password").equals(body.get("password")) || !"tenant".equals(user.get("type"))) {
                    throw new Refusal(400, 4004);
                }
                return ok(signIn((String) body.get("username")));
            }
            case "POST password_recovery": {
                client(body);
                if (!users.containsKey(body.get("username"))) {
                    throw new Refusal(404, 5000);
                }
                String code = String.valueOf(100000 + recoveryRequests++ * 7919 % 900000);
                recoveryCodes.put(code, (String) body.get("username"));
                return ok(map("message", "We sent you a code to set a new password."));
            }
            case "POST renew_password": {
                client(body);
                String email = recoveryCodes.remove(body.get("code"));
                if (email == null) {
                    throw new Refusal(400, 4001);
                }
                users.get(email).put("password", body.get("password"));
                return ok(map("message", "Your password was changed."));
            }
            case "POST first_time_login": {
                client(body);
                Map<String, Object> user = users.get(body.get("username"));
                if (user == null || !user.get("password").equals(body.get("password"))) {
                    throw new Refusal(400, 4004);
                }
                return ok(signIn((String) body.get("username")));
            }
            case "POST social_login":
            case "POST social_register":
                // No social network can be reached from here.
                throw new Refusal(400, 4006);
            case "PUT refresh_token": {
                client(body);
                // A refresh token stays good when used: requests refused at once each refresh with it.
                String email = refreshTokens.get(body.get("refresh_token"));
                if (email == null) {
                    throw new Refusal(400, 4009);
                }
                return ok(signIn(email));
            }
        }

        String email = user(token);
        Map<String, Object> user = users.get(email);
        switch (method + " " + endpoint) {
            case "GET app_config":
                return ok(map("project_name", data.get("building_name"), "doors", data.get("doors"),
                        "tabs", data.get("tabs")));
            case "POST app_sip_extension":
            case "POST guest_app_sip_extension": {
                String extension = String.valueOf(nextExtension++);
                user.put("sip_id", "sip-" + extension);
                user.put("extension", extension);
                return ok(map("username", extension, "sip_id", "sip-" + extension, "extension", extension,
                        "secret", UUID.randomUUID().toString(), "domain", "localhost", "domain_v6", data.get("sip_domain_v6")));
            }
            case "GET app_sip_extension":
                return ok(map("display_code", data.get("display_code"), "intercom_code", data.get("intercom_code")));
            case "GET directory_regions":
                return ok(map("regions", data.get("doors")));
            case "GET access_codes": {
                List<Object> codes = new ArrayList<>();
                keys.values().stream().filter(key -> key.get("host").equals(email)).forEach(codes::add);
                return ok(map("access_codes", codes));
            }
            case "GET tenant_doors":
                return ok(map("doors", data.get("doors")));
            case "GET directory":
                return ok(map("directory", data.get("directory"), "doors", data.get("doors")));
            case "GET directory_image":
            case "GET call_image": {
                // The caller is named by its SIP user name: a resident's extension or a door's.
                String name = query.getOrDefault("peer_user_name", "");
                for (Map<String, Object> entry : (List<Map<String, Object>>) data.get("directory")) {
                    if (entry.get("extension").equals(name) || entry.get("email").equals(query.get("email"))) {
                        name = (String) entry.get("first_name");
                    }
                }
                for (Map<String, Object> door : (List<Map<String, Object>>) data.get("doors")) {
                    name = door.get("door_extension").equals(name) ? "Intercom " + door.get("name") : name;
                }
                return ok(map("first_name", name, "image", PICTURE));
            }
            case "GET directory_opt_in":
                return ok(map("optin", optIns.getOrDefault(query.get("sip_id"), false)));
            case "PUT directory_opt_in":
            case "PUT directory_opt_out":
                optIns.put(id, endpoint.equals("directory_opt_in"));
                return ok(map("optin", optIns.get(id)));
            case "POST app_log":
                eventLog.add(map("sip_id", id, "user", email, "guest", path[2].equals("app_log"), "event", body));
                return ok(map());
            case "POST push_firebase_token":
                pushTokens.put(id, (String) body.get("token"));
                return ok(map());
            case "GET timestamped_access_voucher_api":
            case "GET access_voucher_api": {
                List<Object> tokens = new ArrayList<>();
                keys.values().stream().filter(key -> key.get("host").equals(email)).forEach(tokens::add);
                return ok(map("tokens", tokens));
            }
            case "POST timestamped_access_voucher_api":
            case "POST access_voucher_api":
            case "PUT timestamped_access_voucher_api": {
                Map<String, Object> key = method.equals("PUT") ? keys.get(id) : new LinkedHashMap<>();
                if (key == null || (method.equals("PUT") && !key.get("host").equals(email))) {
                    throw new Refusal(404, 4014);
                }
                if (method.equals("POST")) {
                    String tokenId = String.valueOf(keys.size() + 1);
                    key.putAll(map("token_id", tokenId, "host", email, "access_code", "55" + tokenId, "history", new ArrayList<>()));
                    keys.put(tokenId, key);
                }
                // An update keeps what it is not sent.
                Map<String, Object> sent = map("guest_name", body.get("guest"), "guest_email", body.get("guest_email"),
                        "valid_from", body.get("valid_from"), "valid_until", body.get("valid_until"));
                sent.values().removeIf(Objects::isNull);
                key.putAll(sent);
                return ok(key);
            }
            case "DELETE timestamped_access_voucher_api":
            case "DELETE access_voucher_api":
            case "DELETE voucher_visitor_api": {
                Map<String, Object> key = keys.get(id);
                if (key == null || !(key.get("host").equals(email) || key.get("guest_email").equals(email))) {
                    throw new Refusal(404, 4015);
                }
                keys.remove(id);
                return ok(map());
            }
            case "GET timestamped_visitor_api":
            case "GET voucher_visitor_api": {
                List<Object> tokens = new ArrayList<>();
                Map<String, String> address = (Map<String, String>) data.get("address");
                for (Map<String, Object> key : keys.values()) {
                    if (key.get("guest_email").equals(email)) {
                        Map<String, Object> host = users.get(key.get("host"));
                        tokens.add(map("token_id", key.get("token_id"), "host_name", host.getOrDefault("first_name", key.get("host")),
                                "building_name", data.get("building_name"), "state", address.get("state"), "city", address.get("city"),
                                "street", address.get("street"), "from", key.get("valid_from"), "until", key.get("valid_until"),
                                "host_exten", host.getOrDefault("extension", ""), "access_code", key.get("access_code"), "doors", data.get("doors")));
                    }
                }
                return ok(map("tokens", tokens));
            }
            case "GET users":
                return ok(user);
            case "PUT users":
                user.putAll(body);
                return ok(user);
        }
        throw new Refusal(404, 4000);
    }

    private Map<String, Object> signIn(String email) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, new Object[]{email, System.currentTimeMillis() + accessTokenLifetimeMs});
        refreshTokens.put(refresh, email);
        Map<String, Object> user = users.get(email);
        Map<String, Object> answer = map("access_token", access, "refresh_token", refresh, "resource_url", baseUrl, "namespace", data.get("namespace"));
        if (user.containsKey("first_name")) {
            answer.put("first_name", user.get("first_name"));
            answer.put("last_name", user.get("last_name"));
        }
        return answer;
    }

    private String user(String token) throws Refusal {
        Object[] access = accessTokens.get(token);
        if (access == null) {
            throw new Refusal(401, 4009);
        }
        if ((Long) access[1] < System.currentTimeMillis()) {
            throw new Refusal(401, 4010);
        }
        return (String) access[0];
    }

    @SuppressWarnings("unchecked")
    private void client(Map<String, Object> body) throws Refusal {
        Object secret = ((Map<String, Object>) data.get("clients")).get(body.get("client_id"));
        if (secret == null || !secret.equals(body.get("client_secret"))) {
            throw new Refusal(400, 4008);
        }
    }

    private static String email(String email) throws Refusal {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[a-zA-Z]{2,}")) {
            throw new Refusal(400, 4003);
        }
        return email;
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static Object[] ok(Object body) {
        return new Object[]{200, body};
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** A one-pixel grey PNG: every picture the directory and the intercom show. */
    private static final String PICTURE = Base64.getEncoder().encodeToString(new byte[]{
            (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 1, 0, 0, 0, 1, 8, 0, 0, 0, 0,
            0x3a, 0x7e, (byte) 0x9b, 0x55, 0, 0, 0, 10, 'I', 'D', 'A', 'T', 0x78, (byte) 0x9c, 0x63, 0x68, 0, 0, 0, (byte) 0x82, 0, (byte) 0x81,
            0x4c, 0x17, (byte) 0xd7, (byte) 0xdf, 0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xae, 0x42, 0x60, (byte) 0x82});

    private static class Refusal extends Exception {
        final int status;
        final int code;

        Refusal(int status, int code) {
            this.status = status;
            this.code = code;
        }
    }
}
