/*
 * Checks SelfSigningClientBuilder and ServiceHelper.createService against a MockWebServer that
 * serves TLS with a newly made certificate, trusted only through a keystore file written to a
 * temporary folder under target. Each serveTls call makes a new certificate and switches the
 * server to it, so a keystore matches only the most recent call. Responses are queued before the
 * calls because MockWebServer hands them out in order. The second test pins the RuntimeException
 * messages for an empty, a missing and a wrongly protected keystore.
 */
package com.ca.devtest.vse.manager.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class SelfSigningClientBuilderTest {

    @Rule
    public MockWebServer server = new MockWebServer();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder(new File("target"));

    /** Stores the certificate as a trusted entry in a new keystore file of the given type. */
    private String keystore(HeldCertificate certificate, String type) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(type);
        // A KeyStore takes no entries until it is loaded; loading from null creates an empty one.
        keyStore.load(null, null);
        // A certificate entry has no private key, so the file serves only as a trust store for the
        // client.
        keyStore.setCertificateEntry("vse", certificate.certificate());
        File file = folder.newFile();
        try (OutputStream out = new FileOutputStream(file)) {
            // This password is the one serveTls hands to RegistrySSLConfig; the bad-details test
            // opens the same kind of file with "wrong".
            keyStore.store(out, "secret".toCharArray());
        }
        return file.getPath();
    }

    /** Serves TLS with a new certificate for the host name; the returned config's keystore of the given type trusts it. */
    private RegistrySSLConfig serveTls(String hostName, String type) throws Exception {
        // The certificate is valid only for hostName through its subject alternative name, so
        // hostname verification fails whenever the URL's host is different.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(hostName).build();
        // Replaces the server's TLS identity, so any keystore built before this call no longer
        // trusts the server.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        return new RegistrySSLConfig(keystore(certificate, type), "secret");
    }

    @Test
    public void talksTlsToTheServerThatTheKeystoreHoldsOnlyUnderItsHostName() throws Exception {
        server.enqueue(new MockResponse().setBody("over jks"));
        server.enqueue(new MockResponse().setBody("over pkcs12"));
        // Uses the server's own host name, the same host that the URL below carries, so both trust
        // and hostname checks pass.
        RegistrySSLConfig jks = serveTls(server.getHostName(), "JKS");
        String url = server.url("/").toString();
        Request request = new Request.Builder().url(url).build();
        assertEquals("over jks", ServiceHelper.createService(ServiceHelperTest.Api.class, url, jks, null, null).text().execute().body());
        RegistrySSLConfig pkcs12 = serveTls(server.getHostName(), "PKCS12");
        OkHttpClient client = new SelfSigningClientBuilder().createOkHttpClient(pkcs12);
        assertEquals("over pkcs12", client.newCall(request).execute().body().string());

        // A certificate for another host is refused; were it let through, the calls would get these responses.
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        // The keystore still trusts this certificate, so the chain is accepted and only OkHttp's
        // hostname check fails, which it reports as SSLPeerUnverifiedException.
        RegistrySSLConfig otherJks = serveTls("vse.example", "JKS");
        assertThrows(SSLPeerUnverifiedException.class,
                () -> ServiceHelper.createService(ServiceHelperTest.Api.class, url, otherJks, null, null).text().execute());
        RegistrySSLConfig otherPkcs12 = serveTls("vse.example", "PKCS12");
        assertThrows(SSLPeerUnverifiedException.class,
                () -> new SelfSigningClientBuilder().createOkHttpClient(otherPkcs12).newCall(request).execute());
    }

    @Test
    public void badKeystoreDetailsEndInRuntimeException() throws Exception {
        SelfSigningClientBuilder builder = new SelfSigningClientBuilder();
        assertEquals("Invalid Keystore details.", assertThrows(RuntimeException.class,
                () -> builder.createOkHttpClient(new RegistrySSLConfig("", ""))).getMessage());

        // The path lies inside the temporary folder but is never created.
        String missing = new File(folder.getRoot(), "missing.jks").getPath();
        // The exception's message is exactly the missing path.
        assertEquals(missing, assertThrows(RuntimeException.class,
                () -> builder.createOkHttpClient(new RegistrySSLConfig(missing, "secret"))).getMessage());

        // The file is stored with "secret", so opening it with "wrong" fails the keystore's
        // integrity check, and the JDK's wording shows up inside the message.
        String file = keystore(new HeldCertificate.Builder().build(), "JKS");
        assertTrue(assertThrows(RuntimeException.class,
                () -> builder.createOkHttpClient(new RegistrySSLConfig(file, "wrong"))).getMessage().contains("password was incorrect"));
    }
}
