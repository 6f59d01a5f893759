/*
 * Builds an SSLContext for Apache MINA from a key store and a trust store read from fixed paths.
 * It returns null, so callers must check, when either file is missing (error logged) or any load
 * step throws (stack trace printed).
 */
package com.jaltatia.hipap.server.backend.workthread;

import java.io.File;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.mina.filter.ssl.KeyStoreFactory;
import org.apache.mina.filter.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLContextGenerator {
	Logger logger = LoggerFactory.getLogger(SSLContextGenerator.class);

	/**
	 * Relative to the process working directory, not to the code's location.
	 */
	private String fileFolderPath = "./conf/certificates/";
	private String keyStoreFilePath = fileFolderPath + "keystore.jks";
	private String trustStoreFilePath = fileFolderPath + "truststore.jks";

	public SSLContext getSslContext() {
		SSLContext sslContext = null;
		try {
			File keyStoreFile = new File(keyStoreFilePath);
			File trustStoreFile = new File(trustStoreFilePath);
			
			// Both stores are required, since the context needs server keys and trusted
			// certificates together.
			if (!keyStoreFile.exists() || !trustStoreFile.exists()) {
				logger.error("Keystore or Truststore file does not exist");
			} else {
				// initialize the keystore
				KeyStoreFactory keyStoreFactory = new KeyStoreFactory();
				keyStoreFactory.setDataFile(keyStoreFile);
				keyStoreFactory.setPassword("<keystore-password>");

				// initialize the truststore
				KeyStoreFactory trustStoreFactory = new KeyStoreFactory();
				trustStoreFactory.setDataFile(trustStoreFile);
				trustStoreFactory.setPassword("<keystore-password>");

				SslContextFactory sslContextFactory = new SslContextFactory();

				// initialize sslContextFactory
				KeyStore keyStore = keyStoreFactory.newInstance();
				// The key store feeds the key managers; the trust store feeds the trust managers.
				sslContextFactory.setKeyManagerFactoryKeyStore(keyStore);
				KeyStore trustStore = trustStoreFactory.newInstance();
				sslContextFactory.setTrustManagerFactoryKeyStore(trustStore);
				// Unlocks the private key entries; the store password alone only opens the file.
				sslContextFactory.setKeyManagerFactoryKeyStorePassword("<keystore-password>");

				sslContext = sslContextFactory.newInstance();
				logger.info("SSL provider is: " + sslContext.getProvider());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sslContext;
	}
}
