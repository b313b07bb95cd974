/*
 * Serves a request in three stages. First it serves classpath resources under configured static
 * prefixes. If no prefix matches, it invokes a routed controller method. If no route exists, it
 * serves a file under the request root path. The boolean result is true when a static prefix
 * matched or a controller ran, and false for the file, redirect and not-found outcomes.
 */
package com.pelvaro.http.server.mvc;

import com.util.io.AppLogger;
import com.pelvaro.http.server.core.Handler2;
import com.pelvaro.http.server.request.Request;
import com.pelvaro.http.server.core.Response;
import com.pelvaro.http.util.MimeTypes;
import com.bratanex.util.LogUtil;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestDispatcher implements Handler2 {
	private static final Logger logger = AppLogger.getLogger(RequestDispatcher.class);	
	
	@Override
	public boolean handle(final Request request, final Response response) throws IllegalAccessException, InstantiationException, InvocationTargetException {
		boolean result=true;
		// Stays true only while no static prefix has matched, so it picks routing rather than
		// meaning the response is a 404.
		boolean is404=true;
		
		//根据配置文件中的路由节点进行遍历静态文件查找
		for (Map.Entry<String,String> entry:request.getConfig().getStaticMappings().entrySet()) {
			// The first matching prefix wins because of the break below; for example, mapping "/s"
			// -> "/assets" with path "/s/a.css" gives resource "/a.css", loaded from
			// "/assets/a.css".
			if (request.getPath().startsWith(entry.getKey())) {
				is404=false;
				String resource = request.getPath().substring(entry.getKey().length());
				// A directory-style path such as "/s/" gets the welcome file appended before
				// lookup.
				if (request.getPath().endsWith("/")) {
					resource += request.getConfig().getWelcomeFile();
				}
				
				InputStream input = RequestDispatcher.class.getResourceAsStream(entry.getValue() + resource);
				if (input != null) {
					// Content-Type is set only when the resource has a dot, using the text after
					// the last dot as the extension.
					if (resource.indexOf(".") > -1) {
						response.setHeader("Content-Type", MimeTypes.getMimeType(resource.substring(resource.lastIndexOf(".")+1)));
					}
					response.sendStream(input);
				}else {
					// A matched prefix with a missing resource still returns true and skips
					// routing entirely.
					response.setStatus(404);
				}
				break;
			}
		}
		
		if (is404) {
			//如果静态文件都没找到,路由到文件或应用程序
			Router router = request.getContext().getRouter();
			
			Method method = router.findMethod(request.getPath());
			// Falls back to the part before the first hyphen, so "/user-42" looks up "/user".
			if (method == null && request.getPath().contains("-")) {
				method = router.findMethod(request.getPath().substring(0, request.getPath().indexOf("-")));
			}
			if (method == null){
				//查找 server local
				String path = request.getPath();
				// The leading slash is dropped so the path joins directly onto the root path.
				path = path.startsWith("/") ? path.substring(1) : path;
				// A ".." segment, split on either slash, ends with 404 before the file system is
				// touched.
				if (hasParentSegment(path)) {
					response.setStatus(404);
					return false;
				}
				String localFileName = request.getRootPath() + path;
				// A missing file is only logged here; the branches below still decide the
				// response.
				if(!new File(localFileName).exists()) {
					String errorMsg = request.getMethod().name() + ".open";
					String errorDetail = "File not found! " + localFileName;
					LogUtil.logError(errorMsg, errorDetail);
				}
				
				File file = new File(localFileName);
				// A missing file or a directory is still passed to sendFile when the path contains
				// a dot; otherwise control falls through to redirect or 404.
				if (!file.exists() || file.isDirectory()) {
					if (request.getPath().contains(".")) {
						response.sendFile(file);
						return false;
					}
				}else {
					response.sendFile(file);
					return false;
				}
				
				// An extensionless path ending in "/" redirects to its welcome file; any other
				// path gets 404.
				if (request.getPath().endsWith("/")) {
					response.redirect(request.getPath() + request.getConfig().getWelcomeFile());
				}else {
					response.setStatus(404);
				}
				result = false;
			}else {
				//应用程序访问走这里
				boolean defaultConstructor = false;
				Controller controller = null;
				// Scans the public constructors, matching the (Request, Response) signature by
				// class name and noting whether a no-argument constructor exists.
				for (@SuppressWarnings("rawtypes") Constructor constructor : method.getDeclaringClass().getConstructors()) {
					if (constructor.getParameterTypes().length == 2 &&
							constructor.getParameterTypes()[0].getName().equals(Request.class.getName()) &&
							constructor.getParameterTypes()[1].getName().equals(Response.class.getName())) {
						
						controller = (Controller) constructor.newInstance(request,response);
					}
					
					if (constructor.getParameterTypes().length == 0) {
						defaultConstructor = true;
					}
				}

				// Without the two-argument constructor, the no-argument one is used and the
				// protected fields are filled directly, which works because both classes share a
				// package.
				if (controller == null) {
					if (defaultConstructor) {
						controller = (Controller) method.getDeclaringClass().newInstance();
						controller.request = request;
						controller.response = response;
					}else {
						logger.log(Level.WARNING, method.getDeclaringClass().getSimpleName() + " not find default constructor");
						return false;
					}
				}

				// Calls the routed method with no arguments; any exception it throws surfaces as
				// InvocationTargetException to the caller.
				method.invoke(controller);
			}
		}
		
		return result;
	}

	private static boolean hasParentSegment(String path) {
		for (String segment : path.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return true;
			}
		}
		return false;
	}
}
