package com.ca.devtest.vse.manager.client;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ServiceHelper {

    /**
     * Create a service of interface type {@code serviceClass} using the base URL {@code baseUrl}.
     * This is a convenience method for cases where default configuration will work with a Retrofit service.
     * @param serviceClass the class of the interface for which implementation is desired.
     * @return an instance of the {@code serviceClass} interface.
     */
    public static <S> S createService(Class<S> serviceClass, String baseUrl) {
        // regSSLConfig is null here, so this overload suits only base URLs without "https". The
        // SSL setup needs keystore details.
        return createService(serviceClass, baseUrl, null, null, null, null);
    }

    /**
     * Creates a service of interface type {@code serviceClass} using the given {@code baseUrl}. Optionally, user may pass a
     * custom GSON deserializer, additional interceptors for the {@code OkHttpClient}, and a builder to construct
     * the {@code OkHttpClient}.
     * @param serviceClass the class of the interface for which implementation is desired.
     * @param baseUrl the base URL for the service endpoints
     * @param gson optional, will be used as custom deserializer for JSON responses
     * @param okHttpClientBuilder optional, will be used to create the OkHttpClient for this service
     * @param interceptors optional, will be added to the OkHttpClient for this service via {@code addInterceptor}
     * @throws IllegalArgumentException if {@code baseUrl} is null or empty.
     * @return an instance of the {@code serviceClass} interface.
     */
    public static <S> S createService(Class<S> serviceClass, String baseUrl, RegistrySSLConfig regSSLConfig,
            Gson gson, OkHttpClient.Builder okHttpClientBuilder, Interceptor... interceptors) {

        // Arguments are validated before any builder is created or changed.
        if( serviceClass == null ) {
            throw new IllegalArgumentException(Messages.ServiceHelper_serviceClassNull);
        }
        else if( baseUrl == null || baseUrl.trim().equals("") ) {
            throw new IllegalArgumentException( Messages.ServiceHelper_baseUrlEmpty );
        }

        // These are cheap as long as you don't call any of the REST methods.
        // Creates a pojo from json for each response.
        GsonConverterFactory gsonConverterFactory = gson != null
                ? GsonConverterFactory.create(gson)
                : GsonConverterFactory.create();

        if( okHttpClientBuilder == null ) {
            okHttpClientBuilder = new OkHttpClient.Builder();
        }
        // This also applies to a caller's builder, overriding any write and read timeouts it set.
        // The connect timeout is left as it was.
        okHttpClientBuilder.writeTimeout(2, TimeUnit.MINUTES);
        okHttpClientBuilder.readTimeout(2, TimeUnit.MINUTES);

        // The array is null when a caller passes null explicitly for the varargs.
        if( interceptors != null && interceptors.length > 0 ) {
            for( Interceptor interceptor : interceptors ) {
                // Interceptors are added in array order, and application interceptors run in that
                // order.
                okHttpClientBuilder.addInterceptor(interceptor);
            }
        }

        // Any base URL containing "https" gets the keystore-based setup. That setup throws
        // RuntimeException unless regSSLConfig supplies a keystore file and password.
        if( baseUrl.indexOf("https") >= 0 ) {
            // Set up the SSL socket factory and hostname verifier for the connection.
            SelfSigningClientBuilder.configureOkHttpClient(okHttpClientBuilder, regSSLConfig);
        }

        OkHttpClient okHttpClient = okHttpClientBuilder.build();

        Retrofit.Builder retrofitBuilder =
            new Retrofit.Builder()
            .baseUrl( baseUrl )
            .client( okHttpClient )
            // For calls to services that return pure JSON or text
            .addConverterFactory( ScalarsConverterFactory.create() )
            // For calls to services that return POJO's as JSON
            .addConverterFactory( gsonConverterFactory );

        Retrofit retrofit = retrofitBuilder.build();

        return retrofit.create( serviceClass );
    }

}
