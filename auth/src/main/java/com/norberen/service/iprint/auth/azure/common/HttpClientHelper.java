/*
 * Sends JSON requests over HttpURLConnection and turns the replies into Jackson trees or typed
 * objects. Each public doGetJson or doPostJson call opens a connection with Authorization and
 * Accept headers, reads the body (the input stream on 200, the error stream otherwise), and closes
 * the connection in a finally block. Untyped calls return a wrapper node holding responseCode and
 * responseMsg. Typed calls map the raw body, or one named child of it, to the TypeReference. Any
 * non-200 status throws an IOException whose message is that wrapper serialised as JSON.
 */
package com.norberen.service.iprint.auth.azure.common;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.norberen.service.iprint.auth.common.util.Utils;

import jakarta.annotation.PostConstruct;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * HTTP request helper for JSON based APIs.
 */
@Component("httpClientHelper")
public class HttpClientHelper {

	private static final String HTTP_HEADER_AUTHORIZATION = "Authorization";
	private static final String HTTP_HEADER_ACCEPT = "Accept";
	private static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
	private static final String MIME_TYPE_JSON = "application/json";

	private static final String HTTP_GET = "GET";
	private static final String HTTP_POST = "POST";

	/**
	 * These names are the two fields of the wrapper built by buildResponseJson, which
	 * parseResponseJson later reads back.
	 */
	static final String NODE_RESPONSE_CODE = "responseCode";
	static final String NODE_RESPONSE_MESSAGE = "responseMsg";

	@PostConstruct
	void init() {
	}

	/**
	 * openConnection does not contact the server yet, so headers set here still go out with the
	 * request that getResponseCode or getOutputStream triggers. authHeader is sent exactly as
	 * given.
	 */
	private HttpURLConnection getHttpConnection(String reqUrl, String authHeader) throws Exception {
		URL url = new URL(reqUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		conn.setRequestProperty(HTTP_HEADER_AUTHORIZATION, authHeader);
		conn.setRequestProperty(HTTP_HEADER_ACCEPT, MIME_TYPE_JSON);

		return conn;
	}

	/**
	 * Exceptions are swallowed so that a close failure inside a caller's finally block cannot
	 * replace the exception from the request itself. The null check covers callers whose
	 * connection was never opened.
	 */
	private void closeHttpConnection(HttpURLConnection connection) {
		if (connection != null) {
			try {
				InputStream errorStream = connection.getErrorStream();
				if(errorStream != null) {
					try {
						errorStream.close();
					} catch(Exception ex) {
						// Ignore - close quietly
					}
				}
				
				connection.disconnect();
			} catch(Exception ex) {
				// Ignore - close quietly
			}
		}
	}

	private HttpURLConnection getHttpConnectionGet(String reqUrl, String authHeader) throws Exception {

		HttpURLConnection conn = getHttpConnection(reqUrl, authHeader);
		conn.setRequestMethod(HTTP_GET);

		return conn;
	}

	/**
	 * Only POST declares a JSON Content-Type, since only POST sends a body.
	 */
	private HttpURLConnection getHttpConnectionPost(String reqUrl, String authHeader) throws Exception {

		HttpURLConnection conn = getHttpConnection(reqUrl, authHeader);
		conn.setRequestMethod(HTTP_POST);
		conn.setRequestProperty(HTTP_HEADER_CONTENT_TYPE, MIME_TYPE_JSON);
		
		return conn;
	}

	/**
	 * The wrapper is returned even on success, e.g. {"responseCode":200,"responseMsg":{...}}. A
	 * 404 with no error body throws with the message {"responseCode":404,"responseMsg":""}.
	 */
	private JsonNode httpExecuteJson(HttpURLConnection conn) throws Exception {
		JsonNode httpResponse = getHttpResponseJson(conn);

		// getHttpResponseJson already read the status, and HttpURLConnection caches it, so this
		// call does not resend the request.
		int responseCode = conn.getResponseCode();
		JsonNode response = buildResponseJson(responseCode, httpResponse);

		if (responseCode != HttpURLConnection.HTTP_OK) {
			throw new IOException(response.toString());
		}

		return response;
	}

	/**
	 * Unlike the untyped overload, a successful reply is mapped from the raw body rather than from
	 * the wrapper.
	 */
	private <T> T httpExecuteJson(HttpURLConnection conn,
			String valuePath,
			TypeReference<T> toValueTypeRef) throws Exception {
		JsonNode httpResponse = getHttpResponseJson(conn);

		int responseCode = conn.getResponseCode();
		if (responseCode != HttpURLConnection.HTTP_OK) {
			
			JsonNode errorJson = buildResponseJson(responseCode, httpResponse);
			
			throw new IOException(errorJson.toString());
		}

		return parseJson(httpResponse, valuePath, toValueTypeRef);
	}

	private <T> T parseJson(JsonNode fromValue,
			String valuePath,
			TypeReference<T> toValueTypeRef) {
		
		// Unknown properties are ignored, so target types need only declare the fields they use.
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		DeserializationConfig newDeserializationConfig = objectMapper.getDeserializationConfig()
				.with(MapperFeature.USE_BASE_TYPE_AS_DEFAULT_IMPL, true);
		objectMapper.setConfig(newDeserializationConfig);
		
		SerializationConfig newSerializationConfig = objectMapper.getSerializationConfig()
				.with(MapperFeature.USE_BASE_TYPE_AS_DEFAULT_IMPL, true);
		objectMapper.setConfig(newSerializationConfig);

		JsonNode jsonNode = fromValue;
		// valuePath names one top-level field, not a nested path. When that field is absent, path
		// returns a missing node rather than null.
		if(StringUtils.isNotEmpty(valuePath)) {
			jsonNode = jsonNode.path(valuePath);
		}

		return objectMapper.convertValue(jsonNode, toValueTypeRef);
	}

	public <T> T parseResponseJson(JsonNode fromValue,
			String valuePath,
			TypeReference<T> toValueTypeRef) {
		
		// fromValue is expected to be a wrapper from an untyped call. For example,
		// {"responseCode":200,"responseMsg":{"value":[...]}} with valuePath "value" converts the
		// array.
		JsonNode jsonNode = fromValue.path(NODE_RESPONSE_MESSAGE);
		return parseJson(jsonNode, valuePath, toValueTypeRef);
	}

	public <T> T parseResponseJson(JsonNode fromValue, TypeReference<T> toValueTypeRef) {
		return parseResponseJson(fromValue, null, toValueTypeRef);
	}

	public JsonNode doGetJson(String reqUrl, String authHeader) throws Exception {
		HttpURLConnection conn = null;
		try {
			conn = getHttpConnectionGet(reqUrl, authHeader);
			return httpExecuteJson(conn);
		} finally {
			closeHttpConnection(conn);
		}
	}

	public <T> T doGetJson(String reqUrl,
			String authHeader,
			TypeReference<T> toValueTypeRef) throws Exception {
		HttpURLConnection conn = null;
		try {
			conn = getHttpConnectionGet(reqUrl, authHeader);
			return httpExecuteJson(conn, null, toValueTypeRef);
		} finally {
			closeHttpConnection(conn);
		}
	}

	public <T> T doGetJson(String reqUrl,
			String authHeader,
			String valuePath,
			TypeReference<T> toValueTypeRef) throws Exception {
		HttpURLConnection conn = null;
		try {
			conn = getHttpConnectionGet(reqUrl, authHeader);
			return httpExecuteJson(conn, valuePath, toValueTypeRef);
		} finally {
			closeHttpConnection(conn);
		}
	}

	/**
	 * Writes the JSON body as UTF-8 bytes. The connection is returned open for the caller to read
	 * the response and close it; it is closed here only when writing fails.
	 */
	private HttpURLConnection doHttpPost(String reqUrl,
			String authHeader,
			JsonNode jsonPostBody) throws Exception {
		
		HttpURLConnection conn = null;
		try {
			conn = getHttpConnectionPost(reqUrl, authHeader);
			conn.setDoOutput(true);

			// Try-with-resources closes the output stream once the body is written. The reply is
			// read later, through the same connection.
			try(OutputStream os = conn.getOutputStream()) {
				String jsonInputString = jsonPostBody.toString();

				// The charset is named explicitly so the bytes match the UTF-8 JSON body
				// regardless of the platform default.
				byte[] input = jsonInputString.getBytes("utf-8");
				os.write(input, 0, input.length);           
				os.flush();
			}
			
			return conn;
		} catch (Exception ex) {
			// The connection is closed here only on failure. On success, ownership passes to the
			// caller, which closes it after reading the response.
			closeHttpConnection(conn);
			throw ex;
		}
	}

	public JsonNode doPostJson(String reqUrl,
			String authHeader,
			JsonNode jsonPostBody) throws Exception {
		HttpURLConnection conn = null;
		try {
			// If doHttpPost throws, conn stays null here and doHttpPost has already closed its own
			// connection.
			conn = doHttpPost(reqUrl, authHeader, jsonPostBody);			
			return httpExecuteJson(conn);
		} finally {
			closeHttpConnection(conn);
		}
	}

	public <T> T doPostJson(String reqUrl,
			String authHeader,
			JsonNode jsonPostBody,
			String valuePath,
			TypeReference<T> toValueTypeRef) throws Exception {
		HttpURLConnection conn = null;
		try {
			conn = doHttpPost(reqUrl, authHeader, jsonPostBody);
			return httpExecuteJson(conn, valuePath, toValueTypeRef);
		} finally {
			closeHttpConnection(conn);
		}
	}

	private JsonNode getHttpResponseJson(HttpURLConnection conn) throws Exception {

		ObjectMapper objectMapper = new ObjectMapper();
		InputStream inputStream = null;
		
		try {
			JsonNode response;
			// getResponseCode sends the request and picks the stream. A non-200 reply with no
			// error stream yields null, which buildResponseJson turns into an empty string.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inputStream = conn.getInputStream();
				response = objectMapper.readTree(inputStream);
			} else {
				inputStream = conn.getErrorStream();
				response = (inputStream != null) ? objectMapper.readTree(inputStream) : null;
			}

			return response;
		} finally {
			Utils.closeIOStream(inputStream);
		}
	}

	private JsonNode buildResponseJson(int responseCode, JsonNode response) throws Exception {
		ObjectMapper objectMapper = new ObjectMapper();
		ObjectNode jsonResponse = objectMapper.createObjectNode();
		
		jsonResponse.put(NODE_RESPONSE_CODE, responseCode);

		if (response == null) {
			jsonResponse.put(NODE_RESPONSE_MESSAGE, "");
		} else {
			jsonResponse.set(NODE_RESPONSE_MESSAGE, response);
		}

		return jsonResponse;
	}

	/**
	 * Lines are joined without separators, so a body of "a\nb" becomes "ab". Bytes are decoded
	 * with the platform default charset. A non-200 reply with no error stream returns "".
	 */
	String getResponseStringFromConn(HttpURLConnection conn) throws IOException {

		InputStream inputStream = null;

		try {
			BufferedReader reader;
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
			Utils.closeIOStream(inputStream);
		}
	}
}
