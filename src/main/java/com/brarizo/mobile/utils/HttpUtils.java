/*
 * Builds request URLs and performs one blocking HttpURLConnection exchange per call. request picks
 * http or https depending on whether a certificate file name is given, then appends the
 * URL-encoded query. send GETs, or POSTs when there is a JSON body. It returns the body of a 200
 * answer and null on any failure. With a certificate name, only that certificate from the app's
 * assets is trusted.
 */
package com.brarizo.mobile.utils;

import android.content.Context;

import com.brarizo.mobile.BfdAgent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * 网络请求：配置、事件上报、推荐
 */
public class HttpUtils {

	/**
	 * Used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 10 * 1000;

	/**
	 * GET可视化埋点配置，失败时返回null
	 */
	public static String getMarsConfigContent(String url) {
		// No context and no certificate name, so the URL is used as given with the platform's
		// default trust.
		return send(null, url, null, null);
	}

	/**
	 * 有证书文件名时走https并只信任assets中的该证书，否则走http。body为null时GET，否则POST JSON。
	 * 返回200的响应内容，失败时返回null
	 */
	public static String request(Context context, String host, String path, Map<String, String> query,
			String body, String cerFileName) {
		StringBuilder url = new StringBuilder(BFDUtils.isEmpty(cerFileName) ? BfdAgent.HTTP : BfdAgent.HTTPS)
				.append("://").append(host).append(path);
		try {
			if (query != null) {
				url.append(path.endsWith("?") ? "" : "?");
				for (Map.Entry<String, String> entry : query.entrySet()) {
					if (entry.getValue() != null) {
						url.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
								.append(URLEncoder.encode(entry.getValue(), "UTF-8")).append('&');
					}
				}
			}
		} catch (Exception e) {
			return null;
		}
		return send(context, url.toString(), body, cerFileName);
	}

	private static String send(Context context, String url, String body, String cerFileName) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Default trust applies whenever no certificate name is given.
			if (conn instanceof HttpsURLConnection && !BFDUtils.isEmpty(cerFileName)) {
				((HttpsURLConnection) conn).setSSLSocketFactory(trust(context, cerFileName));
			}
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			// Any other status, including other 2xx codes, counts as failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				BFDLog.e("%s answered %d", url, conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			BFDLog.developLog(e, "request %s failed", url);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The key store holds only this certificate, so a server whose chain does not lead to it fails
	 * the handshake. A missing asset throws, and send then returns null.
	 */
	private static SSLSocketFactory trust(Context context, String cerFileName) throws Exception {
		InputStream in = context.getAssets().open(cerFileName);
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		keyStore.setCertificateEntry("cer", CertificateFactory.getInstance("X.509").generateCertificate(in));
		in.close();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, tmf.getTrustManagers(), null);
		return sslContext.getSocketFactory();
	}
}
