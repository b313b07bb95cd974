/*
 * Stand-in for the desk device's system daemon, which does file work the app may not do itself
 * (folders and copies on a removable volume). It listens on TCP 127.0.0.1:16921, where the app's
 * SysController connects; one request per connection, a flat JSON object of strings:
 * {"cmd":"mkdir","dir":…} answers {"ret":0} when the folder exists or was made, else {"ret":-1};
 * {"cmd":"copy","from":…,"to":…} answers {"ret":<bytes copied>}, or {"ret":-1} when the copy fails.
 * The answer is followed by closing the connection, which ends the app's read.
 */
package com.bratanex.desk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemDaemon {
    public static final int PORT = 16921;
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final ServerSocket server;

    public SystemDaemon() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try (Socket s = server.accept()) {
                        s.setSoTimeout(3000);
                        Map<String, String> req = parse(readObject(s.getInputStream()));
                        OutputStream out = s.getOutputStream();
                        out.write(("{\"ret\":" + handle(req) + "}").getBytes("UTF-8"));
                        out.flush();
                    } catch (IOException e) {
                        // closed, or the client went away
                    }
                }
            }
        }, "desk-sysd");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static long handle(Map<String, String> req) {
        String cmd = req.get("cmd");
        if ("mkdir".equals(cmd) && req.get("dir") != null) {
            File dir = new File(req.get("dir"));
            return dir.isDirectory() || dir.mkdirs() ? 0 : -1;
        }
        if ("copy".equals(cmd) && req.get("from") != null && req.get("to") != null) {
            try {
                File to = new File(req.get("to"));
                Files.copy(new File(req.get("from")).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return to.length();
            } catch (IOException e) {
                return -1;
            }
        }
        return -1;
    }

    /** Reads until the braces of the request's object balance (the client keeps its side open). */
    private static String readObject(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int depth = 0;
        boolean quoted = false, escaped = false;
        for (int c; (c = in.read()) != -1; ) {
            data.write(c);
            if (escaped) escaped = false;
            else if (quoted) {
                if (c == '\\') escaped = true;
                else if (c == '"') quoted = false;
            } else if (c == '"') quoted = true;
            else if (c == '{') depth++;
            else if (c == '}' && --depth == 0) break;
        }
        return new String(data.toByteArray(), "UTF-8");
    }

    private static Map<String, String> parse(String json) {
        Map<String, String> fields = new HashMap<String, String>();
        Matcher m = FIELD.matcher(json);
        while (m.find()) {
            StringBuilder value = new StringBuilder();
            String raw = m.group(2);
            for (int i = 0; i < raw.length(); i++) {
                char c = raw.charAt(i);
                if (c == '\\' && i + 1 < raw.length()) {
                    char e = raw.charAt(++i);
                    if (e == 'u' && i + 4 < raw.length()) {
                        value.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
                        i += 4;
                    } else {
                        value.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
                    }
                } else {
                    value.append(c);
                }
            }
            fields.put(m.group(1), value.toString());
        }
        return fields;
    }
}
