/*
 * Acts as one X509 trust manager that sits in front of the trust managers built from several JKS
 * keystores. At construction it loads the Java keystore, then the appliance or OES keystore for
 * the current platform, then the local keystore, all opened with one shared password. Keystores
 * that are missing or fail to load are skipped. The accepted issuers of every delegate are
 * collected once at construction. Each check accepts a chain as soon as one delegate accepts it.
 * When the trust-all setting from AppConfigs is on, each check returns without inspecting the
 * chain.
 */
package com.norberen.service.iprint.common.ssl;

import com.norberen.service.iprint.common.GlobalSettings;
import com.norberen.service.iprint.common.application.PlatformType;
import com.norberen.service.iprint.common.config.AppConfigs;
import com.norberen.service.iprint.common.util.Utils;
import com.norberen.service.iprint.common.util.Validator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomSslTrustManager implements X509TrustManager {
	protected static Logger logger = LoggerFactory.getLogger(CustomSslTrustManager.class);

	/**
	 * The delegates are kept in load order, and the check methods try them in this order.
	 */
	private final List<X509TrustManager> m_trustManagers = new ArrayList<X509TrustManager>();
	/**
	 * This snapshot is taken once in initialize. A certificate held in several keystores appears
	 * here once for each keystore.
	 */
	List<X509Certificate> x509certificates = new ArrayList<X509Certificate>();
	private static ConcurrentHashMap<Object, X509Certificate> m_certificates = new ConcurrentHashMap<Object, X509Certificate>();
	private boolean trustAllCertificates = false;

	public CustomSslTrustManager() throws CertificateException {
		initialize();
	}

	private void initialize() throws CertificateException {
	    AppConfigs appConfigs = AppConfigs.getInstance();
		trustAllCertificates = appConfigs.isTrustAllCertificates();
		String javaKeyStorePath = GlobalSettings.getJavaKeyStoreFilePath();
        String applianceKeyStorePath = GlobalSettings.getApplianceKeyStoreFilePath();
        String oesKeyStorePath = GlobalSettings.getOesKeyStoreFilePath();
        String localKeyStorePath = GlobalSettings.getLocalKeyStorePath();
        String keyStorePasswd = GlobalSettings.getKeyStorePassword();
		try {
		    addTrustManagers(javaKeyStorePath, keyStorePasswd);
			// At most one platform keystore is added: appliance or OES, depending on the current
			// platform, and neither for any other platform type.
			if (appConfigs.getCurrentPlatform() == PlatformType.APPLIANCE)
			    addTrustManagers(applianceKeyStorePath, keyStorePasswd);
			else if (appConfigs.getCurrentPlatform() == PlatformType.OES)
                addTrustManagers(oesKeyStorePath, keyStorePasswd);
			
            addTrustManagers(localKeyStorePath, keyStorePasswd);
			for (final X509TrustManager trustManager : m_trustManagers) {
				for (final X509Certificate cert : trustManager.getAcceptedIssuers()) {
					x509certificates.add(cert);
				}
			}
		} catch (CertificateException ex) {
			logger.warn("initialize(): Exception occurred:" + ex.toString());
			// The original cause is only logged, so callers see just this generic message.
			throw new CertificateException("Certificate error: Error handling ssl");
		}
	}

	private void addTrustManagers(final String keyStorePath, final String keyStorePassword) throws CertificateException {
		// An empty path returns silently and a missing file returns with a warning, so an absent
		// keystore adds no delegates.
		if (Validator.isEmptyString(keyStorePath))
			return;

		File keystoreFile = new File(keyStorePath);
		if (!keystoreFile.exists()) {
			logger.warn("addTrustManagers(): KeyStore does not exist: " + keyStorePath);
			return;
		}

		KeyStore keyStore = null;
		FileInputStream keyStoreStream = null;
		KeyManagerFactory keyManagerFactory = null;
		TrustManagerFactory trustManagerFactory = null;
		KeyManager[] keyManager = null;
		try {
			keyStoreStream = new FileInputStream(keyStorePath);
			keyStore = KeyStore.getInstance("JKS");
			// Every keystore is opened with the same password. A null password makes toCharArray
			// throw the NullPointerException caught below.
			keyStore.load(keyStoreStream, keyStorePassword.toCharArray());
			keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The key manager factory must recover the private keys with this same password. If it
			// cannot, the resulting UnrecoverableKeyException also drops this keystore's trust
			// managers.
			keyManagerFactory.init(keyStore, keyStorePassword.toCharArray());
			keyManager = keyManagerFactory.getKeyManagers();
			trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(keyStore);
			final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

			for (final TrustManager trustManager : trustManagers) {
				// Only X509 trust managers are kept, because the checks below call X509-specific
				// methods on them.
				if (trustManager instanceof X509TrustManager) {
					m_trustManagers.add((X509TrustManager) trustManager);
				}
			}
		} catch (KeyStoreException | UnrecoverableKeyException | CertificateException | NoSuchAlgorithmException | IOException
				| NullPointerException ex) {
			// A load failure is logged and skipped so the remaining keystores still load. The
			// finally block closes the stream on every path.
			logger.warn("addTrustManagers(): Exception while adding keystore:" + keyStorePath, ex);
			return;
		} finally {
			Utils.closeIOStream(keyStoreStream);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// A new array is returned on each call, so callers cannot change the stored list through
		// it.
		return x509certificates.toArray(new X509Certificate[x509certificates.size()]);
	}

	@Override
	public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
		// A rejection from one delegate is discarded and the next delegate is tried. With no
		// delegates loaded, every chain is rejected unless trust-all is set.
		if (!trustAllCertificates) {
			for (final X509TrustManager trustManager : m_trustManagers) {
				try {
					trustManager.checkClientTrusted(chain, authType);
					// Trusted by one of the keystores
					return;
				} catch (final CertificateException e) {
				}
			}
			throw new CertificateException("Valid Certificate not found in Truststore");
		}
	}

	@Override
	public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
		// Server chains follow the same rule. For example, a chain from a CA held only in the
		// local keystore fails the Java delegate and then passes the local one.
		if (!trustAllCertificates) {
			for (final X509TrustManager trustManager : m_trustManagers) {
				try {
					trustManager.checkServerTrusted(chain, authType);
					// Trusted by one of the keystores
					return;
				} catch (final CertificateException e) {
				}
			}
			throw new CertificateException("Valid Certificate not found in Truststore");
		}
	}
}
