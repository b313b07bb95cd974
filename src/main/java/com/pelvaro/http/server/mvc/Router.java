/*
 * Maps request paths to the public no-argument index method of a Controller subclass. addRoute
 * registers an entry, and findMethod returns the mapped Method, or null when the path is not
 * registered.
 */
package com.pelvaro.http.server.mvc;

import com.bratanex.util.LogUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class Router {
    private Map<String,Method> routes=new HashMap<String,Method>();

    /**
     * Despite the parameter name, the key is the route path passed to addRoute.
     */
    public Method findMethod(String className) {
        return getRoutes().get(className);
    }

    public Map<String, Method> getRoutes() {
        return routes;
    }

    /**
     * 添加路由
     * @param uri
     * @param clzz
     */
    public void addRoute(String uri,Class<? extends Controller> clzz) {
        // The root route is stored under the empty key, so it is found only by looking up "".
        if (uri.equals("/")) {
            uri = "";
        }

        try {
            // getMethod finds only a public, possibly inherited index(); if none exists, the error
            // is logged and no route is added.
            getRoutes().put(uri, clzz.getMethod("index"));
        } catch (NoSuchMethodException | SecurityException e) {
            LogUtil.logException("Router", e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The header and footer lines appear only when at least one route exists, so an empty
        // router prints nothing.
        if (routes.size() > 0) {
            sb.append("\r\n=========== Router Info ===========");
        }
        for (Map.Entry<String, Method> entry: routes.entrySet()) {
            sb.append("\r\n" + entry.getKey() + " -> " + entry.getValue());
        }
        if (routes.size() > 0) {
            sb.append("\r\n===================================");
        }

        return sb.toString();
    }
}
