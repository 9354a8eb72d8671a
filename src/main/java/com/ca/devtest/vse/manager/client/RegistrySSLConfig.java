package com.ca.devtest.vse.manager.client;

/**
 * The keystore that SelfSigningClientBuilder uses for the TLS connection to the registry.
 */
public class RegistrySSLConfig {

	String keystoreFile;

	String keystorePassword;

	/**
	 * Both values are kept as given; an empty file name and password end in "Invalid Keystore
	 * details." when the client is built.
	 */
	public RegistrySSLConfig(String keystoreFile, String keystorePassword) {
		this.keystoreFile = keystoreFile;
		this.keystorePassword = keystorePassword;
	}

	public String getKeystoreFile() {
		return keystoreFile;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}
}
