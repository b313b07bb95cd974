// Stand-in for the Pospal open-API SDK's PospalApiSerivce: posts the request as JSON to the URL
// the caller built from the app's settings, signed with the app key (MD5 of key + body, upper-case
// hex, in the data-signature header), and returns the server's answer.
package cn.miberio.pospal.openapi.sdk;

import cn.miberio.pospal.common.utils.JsonConvertor;
import cn.miberio.pospal.common.utils.MD5Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PospalApiSerivce {
	private static final int TIMEOUT_MS = 15000;

	public static PospalApiResponse sendRequestData(String url, PosaplOpenApiRequestData requestData,
			UserCertificate certificate) throws IOException {
		requestData.appId = certificate.appId;
		String body = JsonConvertor.toJson(requestData);
		byte[] bytes = body.getBytes("UTF-8");

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("User-Agent", "openApi");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			conn.setRequestProperty("time-stamp", String.valueOf(System.currentTimeMillis()));
			conn.setRequestProperty("data-signature", MD5Util.encryptToMd5String(body, certificate.appKey));
			conn.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();

			int status = conn.getResponseCode();
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in == null)
				return new PospalApiResponse(null);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			for (int n; (n = in.read(chunk)) > 0; )
				buf.write(chunk, 0, n);
			in.close();
			return new PospalApiResponse(buf.toString("UTF-8"));
		} finally {
			conn.disconnect();
		}
	}
}
