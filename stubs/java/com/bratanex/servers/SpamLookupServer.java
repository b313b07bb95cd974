/*
 * Stand-in for the spam look-up and report service (spam-lookup.example), as PhoneSpamLookup and
 * CallsAdapter use it:
 * - POST /mark.php, form tel, type (a digit category), info (its label), user: one mark;
 * - GET /q.php?tel=n[&amp;uid=u]: {"type","info","name","count"} of the category most marked for n
 *   (count = its marks, info = the latest label given to it), type -1 for an unmarked number;
 * - GET /qbat.php?tels=a,b,...: {"return_code":0,"data":[{"number", "type", "info", "name", "count"}...]}.
 * Numbers are compared by their digits, without a +86/0086 prefix. The marks live in memory.
 */
package com.bratanex.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SpamLookupServer implements HttpHandler {

    private static class Marks {
        final Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
        final Map<Integer, String> labels = new HashMap<Integer, String>();
        final Map<Integer, Long> latest = new HashMap<Integer, Long>();
    }

    private final Map<String, Marks> marks = new HashMap<String, Marks>();
    private long seq;

    static String key(String number) {
        StringBuilder d = new StringBuilder();
        for (char c : number.toCharArray()) {
            if (c >= '0' && c <= '9') {
                d.append(c);
            }
        }
        String s = d.toString();
        if (s.startsWith("0086")) {
            s = s.substring(4);
        } else if (s.startsWith("86") && s.length() == 13) {
            s = s.substring(2);
        }
        return s;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/mark.php") && "POST".equals(ex.getRequestMethod())) {
            Map<String, String> form = ExampleHosts.params(new String(ExampleHosts.readBody(ex), "UTF-8"));
            String tel = form.get("tel") == null ? "" : key(form.get("tel"));
            int type;
            try {
                type = Integer.parseInt(form.get("type"));
            } catch (Exception e) {
                type = -1;
            }
            if (tel.length() < 3 || type < 0) {
                ExampleHosts.sendJson(ex, "{\"return_code\":1,\"msg\":\"bad tel or type\"}");
                return;
            }
            synchronized (this) {
                Marks m = marks.get(tel);
                if (m == null) {
                    marks.put(tel, m = new Marks());
                }
                Integer n = m.counts.get(type);
                m.counts.put(type, n == null ? 1 : n + 1);
                String info = form.get("info");
                if (info != null && info.trim().length() > 0) {
                    m.labels.put(type, info.trim());
                }
                m.latest.put(type, ++seq);
            }
            ExampleHosts.sendJson(ex, "{\"return_code\":0}");
        } else if (path.endsWith("/q.php")) {
            String tel = ExampleHosts.query(ex).get("tel");
            ExampleHosts.sendJson(ex, lookup(tel == null ? "" : tel).toString());
        } else if (path.endsWith("/qbat.php")) {
            String tels = ExampleHosts.query(ex).get("tels");
            JsonObject res = new JsonObject();
            res.addProperty("return_code", 0);
            JsonArray data = new JsonArray();
            if (tels != null) {
                for (String tel : tels.split(",")) {
                    if (tel.trim().length() > 0) {
                        JsonObject one = new JsonObject();
                        one.addProperty("number", tel.trim());
                        JsonObject found = lookup(tel.trim());
                        for (String k : found.keySet()) {
                            one.add(k, found.get(k));
                        }
                        data.add(one);
                    }
                }
            }
            res.add("data", data);
            ExampleHosts.sendJson(ex, res.toString());
        } else {
            ExampleHosts.sendText(ex, 404, "not found");
        }
    }

    private synchronized JsonObject lookup(String tel) {
        JsonObject o = new JsonObject();
        Marks m = marks.get(key(tel));
        int best = -1;
        if (m != null) {
            for (Map.Entry<Integer, Integer> e : m.counts.entrySet()) {
                int t = e.getKey();
                if (best < 0 || e.getValue() > m.counts.get(best)
                        || (e.getValue().equals(m.counts.get(best)) && m.latest.get(t) > m.latest.get(best))) {
                    best = t;
                }
            }
        }
        o.addProperty("type", best);
        String label = best < 0 ? null : m.labels.get(best);
        o.addProperty("info", label == null ? "" : label);
        o.addProperty("name", "");
        o.addProperty("count", best < 0 ? 0 : m.counts.get(best));
        return o;
    }
}
