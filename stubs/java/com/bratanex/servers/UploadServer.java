/*
 * Stand-in for the upload receivers of logs (logs.example) and crash reports (crash-reports.example):
 * POST /rcvteld.php, multipart/form-data with the part "file" (HttpClient.uploadFile). The file is
 * stored in dir under its given name (only its last path part, unsafe characters made '_') and the
 * answer is an empty 200, to which HttpClient adds the count it sent (what PostLogsActivity checks);
 * a request without a file part gets 400.
 */
package com.bratanex.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class UploadServer implements HttpHandler {
    private final File dir;

    public UploadServer(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public File getDir() {
        return dir;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().endsWith("/rcvteld.php") || b < 0) {
            ExampleHosts.sendText(ex, 400, "multipart upload expected");
            return;
        }
        String boundary = "--" + type.substring(b + 9).replace("\"", "").trim();
        byte[] body = ExampleHosts.readBody(ex);
        // ISO-8859-1 keeps one char per byte, so text positions are byte positions
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int at = 0;
        while ((at = text.indexOf(boundary, at)) >= 0) {
            int head = at + boundary.length() + 2;
            int headEnd = text.indexOf("\r\n\r\n", head);
            if (headEnd < 0) {
                break;
            }
            String headers = text.substring(head, headEnd);
            int dataEnd = text.indexOf("\r\n" + boundary, headEnd + 4);
            if (dataEnd < 0) {
                break;
            }
            String name = param(headers, "filename");
            if ("file".equals(param(headers, "name")) && name != null) {
                name = new String(name.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1)
                        .replaceAll("[^A-Za-z0-9._()+-]", "_");
                if (name.isEmpty() || name.startsWith(".")) {
                    name = "upload_" + System.currentTimeMillis();
                }
                Files.write(new File(dir, name).toPath(), Arrays.copyOfRange(body, headEnd + 4, dataEnd));
                ExampleHosts.send(ex, 200, "text/plain", new byte[0]);
                return;
            }
            at = dataEnd + 2;
        }
        ExampleHosts.sendText(ex, 400, "no file part");
    }

    private static String param(String headers, String key) {
        String lower = headers.toLowerCase();
        int i = -1;
        while ((i = lower.indexOf(key + "=\"", i + 1)) >= 0) {
            // "name=" must not be the tail of "filename="
            if (i == 0 || !Character.isLetter(lower.charAt(i - 1))) {
                int end = headers.indexOf('"', i + key.length() + 2);
                return end < 0 ? null : headers.substring(i + key.length() + 2, end);
            }
        }
        return null;
    }
}
