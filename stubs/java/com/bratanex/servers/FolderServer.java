/*
 * Stand-in for the hosts that serve files: contact avatars (images.example/img/&lt;number&gt;.png)
 * and the update service (vendor.example/hbapp_android_ver.xml and the APK that file names).
 * GET/HEAD of /a/b.ext answers the file dir/a/b.ext with its type; what is not there is 404.
 */
package com.bratanex.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FolderServer implements HttpHandler {
    private final File dir;

    public FolderServer(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public File getDir() {
        return dir;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        File file = null;
        if (path != null && !path.contains("..") && !path.contains("\\")) {
            file = new File(dir, path.startsWith("/") ? path.substring(1) : path);
        }
        if (file == null || !file.isFile()
                || !("GET".equals(ex.getRequestMethod()) || "HEAD".equals(ex.getRequestMethod()))) {
            ExampleHosts.sendText(ex, 404, "not found");
            return;
        }
        String name = file.getName().toLowerCase();
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".xml") ? "text/xml"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : "application/octet-stream";
        ExampleHosts.send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }
}
