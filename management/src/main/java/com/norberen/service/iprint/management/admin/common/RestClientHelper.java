/*
 * Builds a Spring RestClient backed by an Apache HttpClient whose TLS connections use an SSL
 * context built from the global settings. Each call creates a new context, connection pool and
 * client, and nothing is cached or shared between calls.
 */
package com.norberen.service.iprint.management.admin.common;

import com.norberen.service.iprint.common.GlobalSettings;
import com.norberen.service.iprint.common.ssl.CustomSslTrustManager;
import com.norberen.service.iprint.management.security.AuthenticationService;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.DefaultHostnameVerifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestClient;

/*
 * RestClientHelper sets up a RestClient object with its protocol set to TLS and custom SSL Trust Manager.
 */
public class RestClientHelper {

	protected static Logger logger = LoggerFactory.getLogger(AuthenticationService.class);

	public static RestClient getRestClient() throws Exception {
		
		try {
			// The context's protocol name, and on the next lines the list of enabled protocols,
			// both come from GlobalSettings. Server certificates are judged by
			// CustomSslTrustManager, and null is passed for key managers.
			SSLContext sslContext = SSLContext.getInstance(GlobalSettings.getTlsVersion());
			sslContext.init(null, new TrustManager[] {new CustomSslTrustManager()}, new SecureRandom());
	
			// DefaultHostnameVerifier checks that the host name the client connects to matches the
			// server's certificate.
			DefaultClientTlsStrategy tlsSocketStrategy = new DefaultClientTlsStrategy(sslContext, GlobalSettings.getTlsProtocolsEnabled(), null,
	         null, new DefaultHostnameVerifier());
	
			HttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerBuilder.create().setTlsSocketStrategy(tlsSocketStrategy).build();
		    CloseableHttpClient httpClient = HttpClients.custom().setConnectionManager(connectionManager)
		         .build();
	
		    HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
		    requestFactory.setHttpClient(httpClient);
	
		    return RestClient.builder().requestFactory(requestFactory).build();
		}
		catch (Exception ex) {
			logger.error("RestClientHelper::getRestClient: Couldn't get RestClient object.", ex);
			throw ex;
		}
	}

}
