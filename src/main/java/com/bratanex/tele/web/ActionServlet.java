/*
 * Runs an embedded HTTP server with one route, /action.go, that maps to this controller, and
 * answers device-management requests according to a funcId parameter. startWebServer sets the port
 * and the route and starts the Launcher. Each request then reaches index, which accepts only POST,
 * logs the parameters and dispatches on the first funcId value. Most branches call a static
 * WebManager method and send its string, or a small JSON reply built here, as text. Export and
 * record branches instead send a file and return early, and record downloads are limited by
 * isRecordFile.
 */
package com.bratanex.tele.web;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvaro.server.core.Launcher;
import com.pelvaro.http.server.config.Settings2;
import com.pelvaro.http.server.mvc.Controller;
import com.pelvaro.http.server.request.Request;
import com.pelvaro.http.util.ServerPaths;
import com.bratanex.dialer.ui.setup.SetupOptions;
import com.bratanex.util.LogUtil;
import com.bratanex.util.TimeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;

public class ActionServlet extends Controller {
    /**
     * Log tag for most lines; the null-map error and the parameter dump use the request's
     * formatted time as their tag instead.
     */
    private static final String TAG = "ZiWeb.ActionServlet";

    /**
     * 读取流
     */
    private String convertStreamToString(InputStream is) {
        // Reads the stream line by line with the platform default charset and joins the lines
        // without separators, because readLine drops line terminators: a body of "a\nb" comes back
        // as "ab". Returns null when reading fails. The finally block closes the caller's stream
        // in every case.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;

        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Only files inside a recordings folder (internal storage or the card) may be downloaded
     */
    private static boolean isRecordFile(File file) {
        // Resolves the file and both allowed directories to canonical paths, so ".." segments and
        // symbolic links are resolved before comparing. The separator appended to each directory
        // stops a sibling whose name only starts the same way from matching. For directory /d/rec
        // the prefix is /d/rec/, so /d/recX/f is refused, and so is the directory itself. Any
        // IOException while resolving counts as not allowed.
        try {
            String path = file.getCanonicalPath();
            return path.startsWith(new File(SetupOptions.getDirectory(5)).getCanonicalPath() + File.separator)
                    || path.startsWith(new File(SetupOptions.getDirectory(3)).getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sets the server's data and base directories, listens on port 8080 and routes /action.go to
     * this class, so requests to that path reach index.
     */
    public static void startWebServer() {
        ServerPaths.setDataDir("/sdcard/IR2CO");
        ServerPaths.setBaseDir("/system/etc");
        final Settings2 settings2 = new Settings2();

        settings2.setPort(8080);
        settings2.getRouter().addRoute("/action.go", ActionServlet.class);
        // the Builder builds the server
        Launcher.Builder builder = new Launcher.Builder();
        builder.setSettings(settings2);

        Launcher horizontHttpServer = builder.build();
        horizontHttpServer.start2();
    }

    /**
     * Handles one request, with checks in this order: a non-POST method is refused, then a null
     * parameter map, each with return -1. Nothing after that is refused. A missing or unknown
     * funcId sends an empty text body, because result starts as an empty string.
     */
    public void index() {

        // 获取request
        Request request = getRequest();
        String timeTag = TimeUtils.formatDateLabel(request.getRequestTime());
        String funcId = "";
        String result = "";

        String method = request.getMethod().name();
        LogUtil.logError(TAG, method + " " + request.getUri());

        if (!"POST".equalsIgnoreCase(method)) {
            getResponse().sendText("{\"return\":-1,\"error\":\"POST method only\"}");
            return;
        }

        // 获取paramsMap
        Map<String, String[]> paramsMap = request.getParams();

        if (paramsMap == null) {
            LogUtil.logError(timeTag, "paramsMap is null!");
            getResponse().sendText("{\"return\":-1,\"error\":\"No parameter\"}");
            return;
        }

        // 获取请求体
        request.parseBody();
        // Only the body size is logged here; branches that use the payload read it from
        // getInputStream instead.
        ByteBuffer byteBuffer = request.getBody();
        if (byteBuffer != null) {
            LogUtil.logDebug(TAG, "body: " + byteBuffer.array().length + " bytes");
        }

        Set<String> keySet = paramsMap.keySet();
        for (String key : keySet) {
            // The value of the pwd key is masked in the log; every other key logs only its first
            // value.
            String value = "pwd".equals(key) ? "******" : paramsMap.get(key)[0];
            LogUtil.logDebug(timeTag, "key=" + key + ": " + value);
        }

        // Only the first funcId value is used, and any further values are ignored.
        String[] funcIds = paramsMap.get("funcId");
        if (funcIds != null) {
            LogUtil.logDebug(TAG, funcIds[0]);
            funcId = funcIds[0];
            if ("getLang".equals(funcId)) {
                result = WebManager.getSystemLanguage();
            } else if ("getModel".equals(funcId)) {
                result = WebManager.getModel();
            } else if ("getPstnParam".equals(funcId)) {
                WebManager.getConnectInfo();
                result = WebManager.getPstnCfg();
            } else if ("getSipAccounts".equals(funcId)) {
                result = WebManager.getSipConfig();
            } else if ("getHarassParams".equals(funcId)) {
                result = WebManager.getHarasCfg();
            } else if ("getHarassBlacklist".equals(funcId)) {
                // Lists are chosen by number: every blacklist branch passes 1 and every whitelist
                // branch passes 2, here and in the import and export branches below.
                result = WebManager.getBWList(1);
            } else if ("getHarassWhitelist".equals(funcId)) {
                result = WebManager.getBWList(2);
            } else if ("getRecordData".equals(funcId)) {
                // The same WebManager call serves both lists, and the string argument picks which
                // one.
                result = WebManager.getVoiceRecord("record");
            } else if ("getLeaveWordsData".equals(funcId)) {
                result = WebManager.getVoiceRecord("vomail");
            } else if ("getCommonSetting".equals(funcId)) {
                result = WebManager.getCommonSetting();
            } else if ("keySettingCommit".equals(funcId)) {
                // The request body is read as text and passed to setDssKey. The reply is a fixed
                // success message with return 1 that does not depend on setDssKey.
                InputStream is = request.getInputStream();
                WebManager.setDssKey(convertStreamToString(is));
                LogUtil.logDebug(TAG, funcId + ":" + convertStreamToString(is));
                result = "{\"return\":1,\"result\":\"提交成功\"}";
            } else if ("getSipLabel".equals(funcId)) {
                // The body text goes to getSipLabel, and the returned label is placed inside the
                // quoted result field of the reply.
                result = "{\"return\":1,\"result\":\"" + WebManager.getSipLabel(convertStreamToString(request.getInputStream())) + "\"}";
            } else if ("getKeySettings".equals(funcId)) {
                result = WebManager.getDSSData();
            } else if ("uploadContacts".equals(funcId)) {
                // getFilePath gives the location of the uploaded part named file. The null check
                // only guards the log line, so importAddressbook receives the value even when it
                // is null.
                String file = request.getFilePath("file");
                if (file != null) {
                    LogUtil.logDebug(TAG, "file=" + file);
                }
                WebManager.importAddressbook(file);
                result = "{\"return\":1,\"result\":\"上传成功\"}";
            } else if ("exportXMLContacts".equals(funcId)) {

                // The XML and CSV exports send the generated file and leave it in place, while the
                // VCF and list exports below delete it after sending.
                String filePath = WebManager.getAddressbook("xml");
                getResponse().sendFile(new File(filePath));
                return;
            } else if ("exportCSVContacts".equals(funcId)) {
                String filePath = WebManager.getAddressbook("csv");
                getResponse().sendFile(new File(filePath));
                return;
            } else if ("exportVCFContacts".equals(funcId)) {
                String filePath = WebManager.getAddressbook("vcf");
                getResponse().sendFile(new File(filePath));
                // The file is deleted only after sendFile returns.
                WebManager.deleteFile(filePath);
                return;
            } else if ("downRecordFile".equals(funcId)) {
                InputStream is = request.getInputStream();
                String filePath = convertStreamToString(is);
                LogUtil.logError(TAG, "filePath" + filePath + "2" + convertStreamToString(is));
                // The body carries the path to download. Double quotes are stripped, so a JSON
                // string body such as "\"a/b\"" becomes a/b.
                File file = new File(filePath.replace("\"", ""));
                // Paths outside the allowed directories get return -1 instead of the file.
                if (!isRecordFile(file)) {
                    getResponse().sendText("{\"return\":-1,\"error\":\"Not a record file\"}");
                    return;
                }
                getResponse().sendFile(file);
                return;
            } else if ("publishAddressbook".equals(funcId)) {
                String file = request.getFilePath("file");
                if (file != null) {
                    LogUtil.logDebug(TAG, "file=" + file);
                }
                // The password parameter is optional; when it is absent, null is passed.
                String[] pwds = paramsMap.get("pwd");
                String r = WebManager.publishCompanyAddressbook(file, pwds == null ? null : pwds[0]);
                // A reply of 200 OK from publishCompanyAddressbook becomes a fixed success
                // message. Any other reply is passed back as the result text, still with return 1.
                if (r.equals("200 OK")) {
                    result = "{\"return\":1,\"result\":\"发布成功\"}";
                } else {
                    result = "{\"return\":1,\"result\":\"" + r + "\"}";
                }
            } else if ("userdbImport".equals(funcId)) {
                String file = request.getFilePath("file");
                // Unlike the other upload branches, the import runs before the file path is
                // logged.
                WebManager.importClientMember(file);
                if (file != null) {
                    LogUtil.logDebug(TAG, "file=" + file);
                }
                result = "{\"return\":1,\"result\":\"导入成功\"}";
            } else if ("pstnCommit".equals(funcId)) {
                WebManager.setPstnCfg(convertStreamToString(request.getInputStream()));
                result = "{\"return\":1}";
            } else if ("ImportBlacklist".equals(funcId)) {
                String file = request.getFilePath("file");
                if (file != null) {
                    LogUtil.logDebug(TAG, "file=" + file);
                }
                WebManager.importBWlist(file, 1);
                result = "{\"return\":1,\"result\":\"导入成功\"}";
            } else if ("ExportBlacklist".equals(funcId)) {
                String filePath = WebManager.exportBWlist(1);
                getResponse().sendFile(new File(filePath));
                WebManager.deleteFile(filePath);
                return;
            } else if ("ImportWhitelist".equals(funcId)) {
                String file = request.getFilePath("file");
                if (file != null) {
                    LogUtil.logDebug(TAG, "file=" + file);
                }
                WebManager.importBWlist(file, 2);
                result = "{\"return\":1,\"result\":\"导入成功\"}";
            } else if ("ExportWhitelist".equals(funcId)) {
                String filePath = WebManager.exportBWlist(2);
                getResponse().sendFile(new File(filePath));
                WebManager.deleteFile(filePath);
                return;
            } else if ("setLang".equals(funcId)) {
                // setLang changes nothing on the server and sends an empty body.
                result = "";
            } else if ("SipAccountCommit".equals(funcId)) {
                WebManager.setSipConfig(convertStreamToString(request.getInputStream()));
                result = "{\"return\":1}";
            } else if ("harassCommit".equals(funcId)) {
                WebManager.setHarasCfg(convertStreamToString(request.getInputStream()));
                result = "{\"return\":1}";
            } else if ("commitSipCodecs".equals(funcId)) {
                // The codec body is only logged and no setting is changed, yet return 1 is sent.
                LogUtil.logDebug(TAG, funcId + ":" + convertStreamToString(request.getInputStream()));
                result = "{\"return\":1}";
            } else if ("getSipCodecs".equals(funcId)) {
                result = WebManager.getSipAudioCodecs();
            } else if ("commonCommit".equals(funcId)) {
                InputStream is = request.getInputStream();
                WebManager.setCommonSetting(convertStreamToString(is));
                LogUtil.logDebug(TAG, funcId + ":" + convertStreamToString(is));
                result = "{\"return\":1,\"result\":\"提交成功\"}";
            } else if ("getMachineInfo".equals(funcId)) {
                result = WebManager.getMachine();
                WebManager.getSystemRingtong();
                WebManager.getSystemLanguage();
                WebManager.getModel();
            } else if ("loginCommit".equals(funcId)) {
                // The body is parsed as a JSON object of strings. A null map, which Gson returns
                // for null input, leaves account and pwd null, so the check fails. Login gives
                // return 1 only for account admin with a password that WebManager.getPwd accepts,
                // and return 0 otherwise.
                String login = convertStreamToString(request.getInputStream());
                Gson gson = new Gson();
                Map<String, String> map = gson.fromJson(login, new TypeToken<Map<String, String>>() {
                }.getType());
                String account = map != null ? map.get("account") : null;
                String psw = map != null ? map.get("pwd") : null;
                if ("admin".equals(account) && WebManager.getPwd(psw)) {
                    result = "{\"return\":1}";
                } else {
                    result = "{\"return\":0}";
                }
            } else if ("getCallHistory".equals(funcId)) {
                result = WebManager.getSessionRecords();
            } else if ("postDialRequest".equals(funcId)) {
                // The reply is set before dialing, but it is sent only after dialWith returns,
                // because sending happens at the end of index.
                result = "{\"return\":1}";
                WebManager.dialWith(convertStreamToString(request.getInputStream()));
            } else if ("authorYinBao".equals(funcId)) {
                // The value from the verify call is inserted unquoted as the return number.
                result = "{\"return\":" + WebManager.yinbaoVerify(convertStreamToString(request.getInputStream())) + "}";
            } else if ("getContactList".equals(funcId)) {
                result = WebManager.readContacts();
            } else if ("getAbelLine".equals(funcId)) {
                result = WebManager.getAbleLine();
            } else if ("deleteContact".equals(funcId)) {
                // Boolean WebManager results map to return 1 for true and 0 for false, as in the
                // save and clear branches below.
                if (WebManager.deleteContact(convertStreamToString(request.getInputStream()))) {
                    result = "{\"return\":1}";
                } else {
                    result = "{\"return\":0}";
                }
            } else if ("getTimeOutExit".equals(funcId)) {
                // The timeout is a fixed value here and is not read from WebManager.
                result = "{\"return\":1,\"timeout\":600000}";
            } else if ("postNewContact".equals(funcId)) {
                if (WebManager.SaveContact(convertStreamToString(request.getInputStream()))) {
                    result = "{\"return\":1}";
                } else {
                    result = "{\"return\":0}";
                }
            } else if ("getSipCount".equals(funcId)) {
                // The count is inserted unquoted, so it appears as a JSON number.
                result = "{\"return\":1,\"sipCount\":" + WebManager.getSipCount() + "}";
            } else if ("getVMData".equals(funcId)) {
                result = WebManager.getAudioMessage();
            } else if ("postVMData".equals(funcId)) {
                result = "{\"return\":1}";
                WebManager.setAudioMessage(convertStreamToString(request.getInputStream()));
            } else if ("getMacConnnectInfo".equals(funcId)) {
                result = WebManager.getConnectInfo();
            } else if ("getAttribution".equals(funcId)) {
                result = "{\"return\":1 ,\"attribution\":\"" + WebManager.getLocalArea(convertStreamToString(request.getInputStream())) + "\"}";
            }
            else if ("clearBWList".equals(funcId)) {
                if (WebManager.clearBWList(convertStreamToString(request.getInputStream()))) {
                    result = "{\"return\":1}";
                } else {
                    result = "{\"return\":0}";
                }
            } else if ("clearContacts".equals(funcId)) {
                if (WebManager.clearContacts()) {
                    result = "{\"return\":1}";
                } else {
                    result = "{\"return\":0}";
                }
            } else if ("clearKHHYK".equals(funcId)) {
                if (WebManager.clearUserDB()) {
                    result = "{\"return\":1}";
                } else {
                    result = "{\"return\":0}";
                }
            }
        }

        // Every branch that did not return early ends here, and the text is sent as is. It is
        // empty for an unknown funcId, for setLang and when funcId is missing.
        LogUtil.logDebug(TAG, result);
        getResponse().sendText(result);
    }
}
