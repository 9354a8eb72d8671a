/*
 * Builds the TLS setup for OkHttp clients from a RegistrySSLConfig. Both client entry points use
 * the nested createTrustingSSLSocketFactory, which first initializes an SSLContext with a
 * TrustAllCertsTrustManager and then initializes it again with key and trust managers built from
 * the keystore that loadKeyStore reads. The builder methods then install that factory and a
 * hostname check, and report any failure as a RuntimeException.
 */
package com.ca.devtest.vse.manager.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * Used to configure an OkHttpClient instance for use with Retrofit.
 */
public class SelfSigningClientBuilder {

    /**
     * A trust-all X509TrustManager.
     */
    public static class TrustAllCertsTrustManager implements X509TrustManager {
        /**
         * The empty body throws nothing, so every client chain passes.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

        /**
         * Likewise, every server chain passes.
         */
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Returns an empty array, not null, so callers see zero issuers.
            return new X509Certificate[0];
        }

        /**
         * @return SSLSocketFactory using the key and trust material of the configured keystore
         * @throws NoSuchAlgorithmException
         * @throws KeyManagementException
         */
        public static SSLSocketFactory createTrustingSSLSocketFactory(RegistrySSLConfig regSSLConfig)
                throws NoSuchAlgorithmException, KeyManagementException
        {
            // Fixes the protocol to TLS and passes no key managers, so key material comes only
            // from the keystore in regSSLConfig.
            TrustManager[] trustAllCerts = new TrustManager[] { new TrustAllCertsTrustManager() };
            return TrustAllCertsTrustManager.createTrustingSSLSocketFactory("TLS", regSSLConfig, null, trustAllCerts, new SecureRandom());
        }

        /**
         * @param protocol
         * @param regSSLConfig
         * @param keyManagers
         * @param trustManagers
         * @param secureRandom
         * @return SSLSocketFactory created with SSLContext.getInstance(protocol), re-initialized with the key and
         *         trust managers of the configured keystore
         * @throws NoSuchAlgorithmException
         * @throws KeyManagementException
         */
        public static SSLSocketFactory createTrustingSSLSocketFactory(String protocol, RegistrySSLConfig regSSLConfig,
                KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom secureRandom)
                        throws NoSuchAlgorithmException, KeyManagementException {
            // The first init uses the caller's managers; getInstance throws
            // NoSuchAlgorithmException for an unknown protocol name.
            SSLContext sslContext = SSLContext.getInstance(protocol);
            sslContext.init(keyManagers, trustManagers, secureRandom);
            try {
                String keystoreFile     = regSSLConfig.getKeystoreFile();
                String keystorePassword = regSSLConfig.getKeystorePassword();

                // A null, empty or whitespace-only path or password stops here, before any file is
                // read.
                if( SelfSigningClientBuilder.isNullOrEmpty(keystoreFile) || SelfSigningClientBuilder.isNullOrEmpty(keystorePassword) ) {
                    throw new RuntimeException("Invalid Keystore details.");
                }

                // The same keystore feeds both factories below, so its certificates decide trust
                // and its keys supply the client credentials.
                KeyStore              keystore           = SelfSigningClientBuilder.loadKeyStore(keystoreFile, keystorePassword.toCharArray());
                String                trustAlgorithm     = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory   trustFactory       = TrustManagerFactory.getInstance(trustAlgorithm);
                trustFactory.init(keystore);

                String                algorithm          = KeyManagerFactory.getDefaultAlgorithm();
                KeyManagerFactory     keyFactory         = KeyManagerFactory.getInstance(algorithm);
                // The keystore password doubles as the key password, so a key stored under a
                // different password fails with UnrecoverableKeyException.
                keyFactory.init(keystore, keystorePassword.toCharArray());

                // Second init on the same context with the keystore's managers; the socket factory
                // is taken only after this step.
                sslContext.init(keyFactory.getKeyManagers(), trustFactory.getTrustManagers(), new SecureRandom());
            } catch (UnrecoverableKeyException | KeyStoreException e) {
                // NoSuchAlgorithmException and KeyManagementException still propagate as declared,
                // and RuntimeExceptions from loadKeyStore pass through unchanged.
                throw new RuntimeException(e.getMessage(), e);
            }
            return sslContext.getSocketFactory();
        }
    }

    /**
     * Creates an <code>OkHttpClient</code> instance.
     * @return OkHttpClient
     */
    public OkHttpClient createOkHttpClient(RegistrySSLConfig regSSLConfig) {
        // Builds a fresh client with only the SSL and hostname setup; no timeouts or interceptors
        // are set here.
        OkHttpClient okHttpClient = null;
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            SSLSocketFactory sslSocketFactory =
                    TrustAllCertsTrustManager.createTrustingSSLSocketFactory(regSSLConfig);

            // The factory is paired with a new TrustAllCertsTrustManager instance as the
            // X509TrustManager argument.
            builder.sslSocketFactory(sslSocketFactory, new TrustAllCertsTrustManager());

            // Check that the server's certificate is issued for the host name
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // Delegates to OkHttp's verifier, which matches the host name against the
                    // session's certificate.
                    return OkHostnameVerifier.INSTANCE.verify(hostname, session);
                }
            });

            okHttpClient = builder.build();
        }
        catch(Exception e) {
            // Rewraps every failure, including RuntimeExceptions from the keystore steps, so the
            // root cause may sit several cause levels down.
            throw new RuntimeException(e.getMessage(), e);
        }

        return okHttpClient;
    }

    /**
     * Configures an existing OkHttpClient builder with SSLContext and TrustManager, using TRUST-ALL for now.
     * @return Configured OkHttpClient.Builder
     */
    public static OkHttpClient.Builder configureOkHttpClient(OkHttpClient.Builder builder, RegistrySSLConfig regSSLConfig) {

        // Applies the same setup as createOkHttpClient to the caller's builder, so its timeouts
        // and interceptors are kept; ServiceHelper calls this when the base URL contains https.
        try {

            SSLSocketFactory sslSocketFactory =
                    TrustAllCertsTrustManager.createTrustingSSLSocketFactory(regSSLConfig);

            builder.sslSocketFactory(sslSocketFactory, new TrustAllCertsTrustManager());

            // Check that the server's certificate is issued for the host name
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return OkHostnameVerifier.INSTANCE.verify(hostname, session);
                }
            });
        }
        catch(Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }

        return builder;
    }

    /**
     * Loads a java KeyStore from a file
     * @param keystoreFile - The path to an existing keystore file in the local file system
     * @param keystorePassword - The password for the keystore file
     * @return the loaded KeyStore
     */
    public static KeyStore loadKeyStore(String keystoreFile, char[] keystorePassword) {
        KeyStore keystore = null;

        // Covers JKS & PKCS12.
        String[] storeTypes = new String [] { "jks", "pkcs12" };

        try {

            // Reading all bytes up front lets the data be parsed once per store type; file errors
            // surface from this call.
            byte    []   keyStoreBin  = Files.readAllBytes(Paths.get(keystoreFile));
            ByteArrayInputStream sslKeyStoreData = new ByteArrayInputStream(keyStoreBin);

            // Tries jks first, then pkcs12, and stops at the first type that loads.
            for( int i = 0; i < storeTypes.length; i++) {

                // Because mark is never called, reset rewinds to position zero, so the pkcs12
                // attempt rereads the bytes that the jks attempt consumed.
                sslKeyStoreData.reset();

                try {
                    keystore = KeyStore.getInstance(storeTypes[i]);
                    keystore.load(sslKeyStoreData, keystorePassword);
                    break;
                } catch (IOException e) {
                    // Moves on only when the exception message is a substring of one of the two
                    // listed texts; any other IOException, such as one from a wrong password, ends
                    // the search.
                    if( "Invalid keystore format".contains(e.getMessage())
                    ||  "DerInputStream.getLength(): lengthTag=109, too big.".contains(e.getMessage()) ) {
                        continue;
                    }
                    // This is thrown inside the outer try, so the catch-all below wraps it again.
                    throw new RuntimeException(e.getMessage(), e);
                }
            }

        } catch(NoSuchFileException nsfe) {
            throw new RuntimeException(nsfe.getMessage(), nsfe);
        } catch(AccessDeniedException ade) {
            throw new RuntimeException(ade.getMessage(), ade);
        } catch(Exception e) {
            // Also catches KeyStoreException from getInstance, and NoSuchAlgorithmException or
            // CertificateException from load.
            throw new RuntimeException(e.getMessage(), e);
        }
        return keystore;
    }

    /**
     * Is a string NULL/empty/blank-only string?
     * @param someString String to check
     * @return true if String is null/empty/blank only
     */
    public static boolean isNullOrEmpty(String someString) {
        // Trims first, so "  " counts as empty but " a " does not.
        return someString == null || someString.trim().isEmpty();
    }

}
