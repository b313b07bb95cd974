/*
 * Stand-in for the Pospal open API, the member look-up the app makes (PospalApi.queryCustomer):
 * POST …/pospal-api2/openapi/v1/customerOpenApi/queryBytel, JSON {"customerTel", "appId"}, header
 * data-signature = upper-case hex MD5 of (app key + body), both trimmed (as the SDK stand-in signs).
 * The apps (id → key) and each app's store of members (JSON objects with the fields the API
 * answers: number, phone, name, categoryName, balance, point, discount, enable, onAccount,
 * createStoreAppIdOrAccount, createdDate, ...) are kept in memory. Answers
 * {"status":"success","data":[members whose phone is customerTel]} or {"status":"error","messages":[..]}.
 */
package com.bratanex.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PospalServer implements HttpHandler {
    private final Map<String, String> appKeys = new HashMap<String, String>();
    private final Map<String, List<JsonObject>> stores = new HashMap<String, List<JsonObject>>();

    public synchronized PospalServer addApp(String appId, String appKey) {
        appKeys.put(appId, appKey);
        if (!stores.containsKey(appId)) {
            stores.put(appId, new ArrayList<JsonObject>());
        }
        return this;
    }

    /** Adds a member (its JSON text) to the app's store. */
    public synchronized PospalServer addMember(String appId, String memberJson) {
        stores.get(appId).add(JsonParser.parseString(memberJson).getAsJsonObject());
        return this;
    }

    static String md5Upper(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032X", new BigInteger(1, d));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!"POST".equals(ex.getRequestMethod()) || !path.endsWith("/pospal-api2/openapi/v1/customerOpenApi/queryBytel")) {
            ExampleHosts.sendText(ex, 404, "not found");
            return;
        }
        String body = new String(ExampleHosts.readBody(ex), StandardCharsets.UTF_8);
        String signature = ex.getRequestHeaders().getFirst("data-signature");
        JsonObject req;
        try {
            req = JsonParser.parseString(body).getAsJsonObject();
        } catch (Exception e) {
            ExampleHosts.sendJson(ex, error("bad request body"));
            return;
        }
        String appId = req.has("appId") ? req.get("appId").getAsString() : null;
        String tel = req.has("customerTel") ? req.get("customerTel").getAsString() : null;
        JsonArray data = new JsonArray();
        synchronized (this) {
            String key = appId == null ? null : appKeys.get(appId);
            if (key == null) {
                ExampleHosts.sendJson(ex, error("unknown appId"));
                return;
            }
            try {
                if (signature == null || !signature.equalsIgnoreCase(md5Upper(key.trim() + body.trim()))) {
                    ExampleHosts.sendJson(ex, error("data-signature mismatch"));
                    return;
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
            if (tel == null || tel.isEmpty()) {
                ExampleHosts.sendJson(ex, error("customerTel is required"));
                return;
            }
            for (JsonObject m : stores.get(appId)) {
                JsonElement phone = m.get("phone");
                if (phone != null && tel.equals(phone.getAsString())) {
                    data.add(m.deepCopy());
                }
            }
        }
        JsonObject res = new JsonObject();
        res.addProperty("status", "success");
        res.add("messages", new JsonArray());
        res.add("data", data);
        ExampleHosts.sendJson(ex, res.toString());
    }

    private static String error(String message) {
        JsonObject res = new JsonObject();
        res.addProperty("status", "error");
        JsonArray msgs = new JsonArray();
        msgs.add(message);
        res.add("messages", msgs);
        return res.toString();
    }
}
