/*
 * Makes JSON-over-HTTP calls with optional Basic authentication and a fixed User-Agent, and
 * returns each reply body as a Jackson tree. httpSendGetJson and httpSendPostJson both open their
 * connection through httpConnect, which applies the GET or POST setup, adds the headers and
 * connects. They then require status 200, parse the body, and on every path close the stream and
 * disconnect. HTTPS connections get the instance's LdapAdminSSLSocketFactory. A self-contained
 * Base64 encoder builds the Authorization header value.
 */
package com.norberen.service.iprint.auth.admin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class RestHelper {
	private static final String HTTP_POST = "POST";
	private static final String HTTP_GET = "GET";
	
	private static final String REQUEST_HEADER_ACCEPT = "Accept";
	private static final String REQUEST_HEADER_CONTENT_TYPE = "Content-type";
	
	/**
	 * One factory per RestHelper instance, created at construction and reused for every HTTPS
	 * connection the instance opens.
	 */
	private SSLSocketFactory sslSocketFactory = new LdapAdminSSLSocketFactory();
	private String userAgent;
	
	public RestHelper(String agent) {
		userAgent = agent;
	}
	
	public void initCertificate() {
	}

	/*
	 * Returns a HttpURLConnection object.
	 */
	private HttpURLConnection getHttpConnection(URL url) {
		HttpURLConnection connection = null;
		try {
			// GET or POST is set later.
			connection = (HttpURLConnection) url.openConnection();

			// Only an https URL is cast to HttpsURLConnection. For http, the default connection is
			// used as is.
			if (url.getProtocol().equalsIgnoreCase("https")) {
				((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
			}
			return connection;
		} catch (IOException ioe) {
			// Throw all the exceptions in a runtime exception
			throw new RuntimeException("Exception: " + ioe.getMessage());
		}
	}

	private HttpURLConnection getHttpPostConnection(URL url) throws Exception {
		try {
			HttpURLConnection connection = getHttpConnection(url);

			connection.setRequestMethod("POST");
			connection.setRequestProperty(REQUEST_HEADER_ACCEPT, "application/json");
			connection.setRequestProperty(REQUEST_HEADER_CONTENT_TYPE, "application/json; utf-8");
			connection.setDoOutput(true);
			// A chunk length of 0 makes HttpURLConnection use its default chunk size, so the body
			// is streamed without a Content-Length header.
			connection.setChunkedStreamingMode(0);

			return connection;
			
		} catch (java.lang.Exception ex) {
			//Throw all the exceptions again
			throw ex;
		}

	}

	private HttpURLConnection getHttpGetConnection(URL url) throws Exception {
		try {
			HttpURLConnection connection = getHttpConnection(url);

			// Accept header type is needed
			connection.setRequestMethod("GET");
			connection.setRequestProperty(REQUEST_HEADER_ACCEPT, "application/json");
			// A GET carries no body, so output stays disabled and only the Accept header is set.
			connection.setDoOutput(false);

			return connection;

		} catch (IOException ioe) {
			//Throw all the exceptions again
			throw ioe;
		}
	}

	public HttpURLConnection httpConnect(String httpMethod, String strUrl, String username, String password) throws Exception, IOException {

		URL url = new URL(strUrl);

		HttpURLConnection connection = null;

		// The method match is exact and case-sensitive: only "POST" and "GET" select a setup.
		if (httpMethod.equals(HTTP_POST)) {
			connection = getHttpPostConnection(url);
		} else if (httpMethod.equals(HTTP_GET)) {
			connection = getHttpGetConnection(url);
		}

		/***
		 * Add the Basic Authentication if username/password are not null.
		 */

		if (username != null && password != null) {
			// The header is added only when both credentials are non-null. For username a and
			// password b, the text "a:b" has the bytes 97, 58, 98 and encodes to "YTpi".
			connection.setRequestProperty("Authorization", "Basic " + base64Encode(username + ":" + password));
		}

		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}

		try {
			// connect opens the link. The status is read later through getResponseCode, which
			// completes the exchange.
			connection.connect();
			return connection;
			
		} catch (java.lang.Exception ex) {
			//throw all the exceptions again.
			throw ex;
		}
	}

	public void closeConnection(HttpURLConnection connection) {
		if (connection != null) {
			connection.disconnect();
		}
	}

	public JsonNode httpSendPostJson(String url, JsonNode reqJson, String username, String password) throws Exception {
		HttpURLConnection connection = null;
		InputStream inputStream = null;

		try {
			// Create a connection
			initCertificate();
			connection = httpConnect(HTTP_POST, url, username, password);

			OutputStreamWriter wr = null;
			try {
				// The JsonNode is written as UTF-8 text. The writer is closed before the response
				// code is read, which ends the chunked upload.
				wr = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
				wr.write(reqJson.toString());
				wr.flush();
			} catch (IOException ioe) {
				//throw the exception again;
				throw ioe;
			} finally {
				if (wr != null)
					wr.close();
			}

			// Create a new ObjectMapper
			ObjectMapper objectMapper = new ObjectMapper();

			// Any status other than 200, including other 2xx codes, becomes an Exception whose
			// message carries the error body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {

				// received an error
				String errString = getResponseStringFromConn(connection);
				throw new Exception("Error executing POST call: " + errString);
			}

			// Create a JsonNode from the reply
			inputStream = connection.getInputStream();
			return objectMapper.readTree(inputStream);

		} catch (java.lang.Exception ex) {
			//throw the exception again.
			throw ex;
		} finally {
			// Errors on close are swallowed, so they cannot replace the returned tree or an
			// exception already in flight. The connection is then disconnected.
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (java.lang.Exception e) { }
			closeConnection(connection);
		}
	}

	public JsonNode httpSendGetJson(String url, String username, String password) throws java.lang.Exception {
		HttpURLConnection connection = null;

		InputStream inputStream = null;

		// Unlike the POST variant, every failure here, including a non-200 status, is rethrown as
		// a new plain Exception. It holds only a fixed GET prefix plus the original message, so
		// callers cannot tell the failure types apart.
		try {
			// Create a connection
			initCertificate();
			connection = httpConnect(HTTP_GET, url, username, password);

			// Create a new ObjectMapper
			ObjectMapper objectMapper = new ObjectMapper();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {

				// received an error
				String errString = getResponseStringFromConn(connection);
				throw new Exception("Error executing GET call: " + errString);
			}

			// Create a JsonNode from the reply
			inputStream = connection.getInputStream();
			return objectMapper.readTree(inputStream);

		} catch (java.lang.Exception ex) {
			// wrap and throw the exception
			throw new Exception("Exception wile doing GET: " + ex.getMessage());
		} finally {
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (java.lang.Exception e) { }
			closeConnection(connection);
		}
	}

	String getResponseStringFromConn(HttpURLConnection conn) throws IOException {

		InputStream inputStream = null;
		try {
			BufferedReader reader = null;

			// Reads the normal stream on 200 and the error stream otherwise. A missing error
			// stream yields "", and lines are joined without line breaks.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inputStream = conn.getInputStream();
				reader = new BufferedReader(new InputStreamReader(inputStream));
			} else {
				inputStream = conn.getErrorStream();
				if (inputStream == null)
					return "";
				reader = new BufferedReader(new InputStreamReader(inputStream));
			}
			StringBuilder stringBuilder = new StringBuilder();

			String line;
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
			}

			return stringBuilder.toString();
		} finally {
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (java.lang.Exception e) {
				}
		}
	}

	public static byte[] base64Encode(byte[] input) {
		if (input == null) {
			return null;
		}
		// The output holds 4 characters per started 3-byte group: 1 byte gives 4, 3 give 4 and 4
		// give 8.
		byte[] encodedDataBytes = new byte[((input.length + 2) / 3) * 4]; // return value
		int i; // input position
		byte b1, b2, b3;
		int len = input.length;
		int j = 0;
		for (i = 0; i < len;) {
			b1 = input[i];
			// Missing bytes in the last group are read as 0. Their output slots are overwritten
			// with '=' after the loop.
			b2 = i + 1 < len ? input[i + 1] : 0;
			b3 = i + 2 < len ? input[i + 2] : 0;
			// The masks strip the sign extension of Java's signed bytes, so each slot holds a
			// value from 0 to 63. For "Man" (77, 97, 110) the slots are 19, 22, 5 and 46.
			encodedDataBytes[j] = (byte) ((b1 >> 2) & 0x3F);
			encodedDataBytes[j + 1] = (byte) (((b1 << 4) & 0x30) | ((b2 >> 4) & 0xF));
			encodedDataBytes[j + 2] = (byte) ((b2 << 2 & 0x3C) | ((b3 >> 6) & 0x3));
			encodedDataBytes[j + 3] = (byte) (b3 & 0x3F);

			// Map each 6-bit value to its Base64 character
			int tmp = j;
			for (; tmp < j + 4; tmp++) {
				// Values 0–25 map to 'A'–'Z', 26–51 to 'a'–'z', 52–61 to '0'–'9', 62 to '+' and 63
				// to '/'. The example above becomes "TWFu".
				if (encodedDataBytes[tmp] < 26) {
					encodedDataBytes[tmp] += 65;
				} else if (encodedDataBytes[tmp] < 52) {
					encodedDataBytes[tmp] += 71;
				} else if (encodedDataBytes[tmp] < 62) {
					encodedDataBytes[tmp] -= 4;
				} else if (encodedDataBytes[tmp] == 62) {
					encodedDataBytes[tmp] = 43;
				} else {
					encodedDataBytes[tmp] = 47;
				}
			}
			i += 3;
			j += 4;
		}

		// Pad the tail with '='
		for (i = (len * 4) / 3 + 1; i < encodedDataBytes.length; i++) {
			encodedDataBytes[i] = '=';
		}

		return encodedDataBytes;
	}

	public static String base64Encode(String input) throws Exception {
		if (input == null) {
			return null;
		}

		byte[] dataBytes;
		try {
			// Input is encoded from its UTF-8 bytes. The encoder emits only ASCII, so reading its
			// result back as UTF-8 yields the same characters.
			dataBytes = input.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			throw new Exception("Unable to Base64 Encode string: invalid UTF8 string.");
		}

		try {
			return new String(base64Encode(dataBytes), "UTF8");
		} catch (UnsupportedEncodingException e) {
			throw new Exception("Unable to Base64 Encode string: Base64 Encoded String not valid UTF8.");
		}
	}
}
