/*
 * Talks to an OAuth 2.0 token endpoint with form-encoded POST requests. The constructor loads the
 * settings file once and fails if it can't be read. requestToken trades an authorization code for
 * tokens plus the account address, and refreshAccessToken gets a new access token. Both go through
 * post, which appends the client id and secret and parses the JSON reply.
 */
package com.jaltatia.hipap.server.backend.trigger;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import net.sf.json.JSONObject;

/**
 * The OAuth 2.0 token exchange of the "gmail" mail authentication. The token endpoint and the
 * client registration are settings of ./conf/setting/me.properties: gmail_token_url,
 * gmail_client_id, gmail_client_secret and gmail_redirect_uri.
 */
public class Gmail {
	private static final String SETTING_FILE = "./conf/setting/me.properties";

	private final Properties setting = new Properties();

	public Gmail() throws Exception {
		try (InputStream in = new FileInputStream(SETTING_FILE)) {
			setting.load(in);
		}
	}

	/**
	 * Exchanges an authorization code for tokens.
	 * 
	 * @return access_token, refresh_token and gmail_account, the address named in the id_token
	 */
	public JSONObject requestToken(String authCode) throws Exception {
		// The redirect_uri sent here falls back to an empty string when the setting is absent, the
		// same way the client id and secret do in post.
		JSONObject reply = post("grant_type=authorization_code&code=" + encode(authCode)
				+ "&redirect_uri=" + encode(setting.getProperty("gmail_redirect_uri", "")));
		// json-lib's getString throws when a key is missing, so a reply without id_token,
		// access_token or refresh_token fails the whole call.
		String idToken = reply.getString("id_token");
		// An id_token has three dot-separated parts; the second is base64url-encoded JSON claims,
		// and only its email claim is used.
		String claims = new String(Base64.getUrlDecoder().decode(idToken.split("\\.")[1]),
				StandardCharsets.UTF_8);
		JSONObject result = new JSONObject();
		result.put("access_token", reply.getString("access_token"));
		result.put("refresh_token", reply.getString("refresh_token"));
		result.put("gmail_account", JSONObject.fromObject(claims).getString("email"));
		return result;
	}

	/**
	 * A new access token for the stored refresh token.
	 */
	public String refreshAccessToken(String refreshToken) throws Exception {
		return post("grant_type=refresh_token&refresh_token=" + encode(refreshToken))
				.getString("access_token");
	}

	private JSONObject post(String form) throws Exception {
		String tokenUrl = setting.getProperty("gmail_token_url");
		// This is checked before any connection is opened, so a missing endpoint fails with a
		// readable message rather than a URL error.
		if (tokenUrl == null) {
			throw new Exception("gmail_token_url is not set");
		}
		form += "&client_id=" + encode(setting.getProperty("gmail_client_id", ""))
				+ "&client_secret=" + encode(setting.getProperty("gmail_client_secret", ""));
		HttpURLConnection conn = (HttpURLConnection) new URL(tokenUrl).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// Any status other than 200 raises an exception before the body is read, including
		// redirects and error replies that carry JSON.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new Exception("token endpoint answered " + conn.getResponseCode());
		}
		try (InputStream in = conn.getInputStream()) {
			return JSONObject.fromObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * URLEncoder encodes with the form convention, so a space becomes "+". A null value throws,
	 * which is why the settings lookups pass "" as their default.
	 */
	private static String encode(String value) throws Exception {
		return URLEncoder.encode(value, "UTF-8");
	}
}
