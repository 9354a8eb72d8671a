/*
 * Tests ServiceHelper.createService against a MockWebServer: text and JSON conversion, a Gson and
 * an OkHttpClient.Builder supplied by the caller, the checks on its arguments, and two
 * interceptors, AuthorizationInterceptor and ConsoleLogger's logging interceptor. Api is a small
 * Retrofit interface resolved against the server's root URL, and takeRequest returns the recorded
 * requests in the order they were sent.
 */
package com.ca.devtest.vse.manager.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public class ServiceHelperTest {

    /**
     * Package-private so that SelfSigningClientBuilderTest, in the same package, can reuse it.
     */
    interface Api {
        @GET("text")
        Call<String> text();

        @POST("config")
        Call<ProtocolConfig> config(@Body ProtocolConfig config);
    }

    @Rule
    public MockWebServer server = new MockWebServer();

    private String url() {
        return server.url("/").toString();
    }

    @Test
    public void createServiceConvertsTextAndJson() throws Exception {
        server.enqueue(new MockResponse().setBody("plain text"));
        // Read by the second call, whose Gson uses UPPER_CAMEL_CASE, so this key has its first
        // letter capitalised to match that policy.
        server.enqueue(new MockResponse().setBody("{\"UseOverwrite\":true}"));
        assertEquals("plain text", ServiceHelper.createService(Api.class, url()).text().execute().body());

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("X-Caller", "eclipse").build()));
        Api api = ServiceHelper.createService(Api.class, url(), null,
                new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create(), builder, (Interceptor[]) null);
        ProtocolConfig config = new ProtocolConfig();
        config.setUseDups(true);
        assertTrue(api.config(config).execute().body().getUseOverwrite());

        // Discards the text request, so the next one taken is the config POST.
        server.takeRequest();
        RecordedRequest request = server.takeRequest();
        // Only UseDups is written because Gson leaves out null fields by default.
        assertEquals("{\"UseDups\":true}", request.getBody().readUtf8());
        assertEquals("eclipse", request.getHeader("X-Caller"));
    }

    @Test
    public void createServiceRejectsMissingClassOrBaseUrl() {
        assertEquals("The service class must not be null.",
                assertThrows(IllegalArgumentException.class, () -> ServiceHelper.createService(null, url())).getMessage());
        assertEquals("The base URL must not be null or empty.",
                assertThrows(IllegalArgumentException.class, () -> ServiceHelper.createService(Api.class, " ")).getMessage());
    }

    @Test
    public void authorizationInterceptorSendsTokenAndKeepsSession() throws Exception {
        // The cookie's Path and HttpOnly attributes are not sent back; only the name and value
        // come back in the next request's Cookie header.
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "JSESSIONID=abc; Path=/; HttpOnly"));
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "JSESSIONID=def"));
        server.enqueue(new MockResponse());
        Api api = ServiceHelper.createService(Api.class, url(), null, null, null, new AuthorizationInterceptor("Bearer t0ken"));
        for (int i = 0; i < 3; i++) {
            api.text().execute();
        }

        RecordedRequest first = server.takeRequest();
        assertEquals("Bearer t0ken", first.getHeader("Authorization"));
        // The first request carries no cookie, because the server has not set one yet.
        assertNull(first.getHeader("Cookie"));
        assertEquals("JSESSIONID=abc;", server.takeRequest().getHeader("Cookie"));
        // The second response's Set-Cookie replaces the first value, so the third request sends
        // def, not abc.
        assertEquals("JSESSIONID=def;", server.takeRequest().getHeader("Cookie"));
    }

    @Test
    public void consoleLoggerHandsTrafficToAdapterOnlyWhileEnabled() throws Exception {
        List<String> lines = new ArrayList<>();
        // ConsoleLogger is a shared instance, so the adapter and the enabled flag set here stay
        // set beyond this test.
        ConsoleLogger logger = ConsoleLogger.getInstance();
        logger.setLoggingAdapter(lines::add);
        Api api = ServiceHelper.createService(Api.class, url(), null, null, null, logger.getLoggingInterceptor());
        server.enqueue(new MockResponse().setBody("logged"));
        server.enqueue(new MockResponse().setBody("quiet"));

        logger.setLoggingEnabled(true);
        api.text().execute();
        logger.setLoggingEnabled(false);
        // The count is taken after logging is switched off and before the second call, so the size
        // check at the end shows that the second call added no lines and that the flag is read on
        // every request.
        int logged = lines.size();
        api.text().execute();

        // The first line handed over is the request line: the arrow, the method and the full URL.
        assertEquals("--> GET " + url() + "text", lines.get(0));
        // Matched by prefix, since more text can follow the status and URL on the response line.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("<-- 200 OK " + url() + "text")));
        // The response body is passed to the adapter as a line of its own.
        assertTrue(lines.contains("logged"));
        assertEquals(logged, lines.size());
    }
}
