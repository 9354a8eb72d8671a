package com.ca.devtest.vse.manager.client;

import java.io.IOException;
import java.util.List;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor that will be registered with the okHttp client that will add the authorization token and maintain and use the JSESSIONID cookie.
 *
 */
public class AuthorizationInterceptor implements Interceptor {
    /**
     * The names are matched exactly as written: "JSESSIONID=" must begin the Set-Cookie value.
     */
    private static final String AUTHORIZATION = "Authorization";
    private static final String JSESSIONID = "JSESSIONID";
    private static final String JSESSIONID_VALUE_PREFIX = JSESSIONID + "=";
    private static final String COOKIE = "Cookie";
    private static final String SET_COOKIE = "Set-Cookie";

    private String authToken;
    /**
     * Holds only the last session pair seen, e.g. "JSESSIONID=abc123; ". It stays null until a
     * response sets one.
     */
    private String cookies;

    /**
     * Default Constructor.
     */
    public AuthorizationInterceptor(){
        this(null);
    }

    /**
     * Constructor.
     * @param authToken The authorization token that will be used on the requests.
     */
    public AuthorizationInterceptor(String authToken){
        this.authToken = authToken;
    }

    /**
     * Get the authorization token that will be used on the requests.
     * @return The authorization token that is used on the requests.
     */
    public String getAuthToken() {
        return authToken;
    }

    /**
     * Set the authorization token that will be used on the requests.
     * @param authToken The authorization token that is to be used.
     */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * Called when a request is triggered to add in the authorisation token and session Id details.
     * @param chain The chain of requests that are occurring.
     * @return The provided response.
     * @throws IOException
     */
    public Response intercept(Chain chain) throws IOException {

        // Get the current request and add in the authorisation token if it is available.
        Request originalRequest = chain.request();
        // header() below replaces any Authorization or Cookie value the caller already put on the
        // request.
        Request.Builder builder = originalRequest.newBuilder();
        if (this.authToken != null){
            // The token is sent as given, so any scheme prefix must already be part of it.
            builder.header(AUTHORIZATION, this.authToken);
        }

        // Add the current session Id to the request
        if (this.cookies != null){
            builder.header(COOKIE, this.cookies);
        }

        // Apply the updated details to the request.
        Request request = builder.build();
        Response response = chain.proceed(request);

        // Check to see if the session Id has been updated.
        this.updateSessionIdCookie(response);

        return response;
    }

    /**
     * Check to see if the session has been updated and store the result if one was provided.
     * @param response The response that came back from the server
     */
    private void updateSessionIdCookie(Response response){
        // Check for the existence of the header details.
        Headers headers = response.headers();
        List<String> values = headers.values(SET_COOKIE);
       // Check the values in the header for the session Id
        for(String value : values){
            // Only the first JSESSIONID Set-Cookie is used, and no other cookies are ever stored.
            if (value != null && value.startsWith(JSESSIONID_VALUE_PREFIX)){
                int endIndex = value.indexOf(";", JSESSIONID_VALUE_PREFIX.length());
                // A cookie without attributes has no trailing ';'
                if (endIndex < 0){
                    endIndex = value.length();
                }
                // For "JSESSIONID=abc123; Path=/; HttpOnly" this takes "abc123", and attributes
                // such as Path are dropped.
                String sessionId = value.substring(JSESSIONID_VALUE_PREFIX.length(), endIndex);
                this.cookies = JSESSIONID_VALUE_PREFIX + sessionId + "; ";
                break;
            }
        }
    }
}
