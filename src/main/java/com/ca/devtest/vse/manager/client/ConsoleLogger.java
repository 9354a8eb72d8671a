package com.ca.devtest.vse.manager.client;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Logger to the console, this manages the requests that are coming to the VSE Manager.
 * This uses the singleton pattern, so getInstance must be used to retrieve the logger
 */
public class ConsoleLogger implements HttpLoggingInterceptor.Logger {
    /**
     * Created when the class loads, so every client shares this one logger and its one
     * interceptor.
     */
    private static final ConsoleLogger loggerInstance = new ConsoleLogger();

    private LoggingAdapter loggingAdapter;
    private HttpLoggingInterceptor loggingInterceptor;
    private boolean loggingEnabled;

    /**
     * Constructor, this will create an HttpLoggingInterceptor and register with this logger to log any response values.
     */
    private ConsoleLogger(){
        // HttpLoggingInterceptor starts at level NONE, so nothing is emitted until
        // setLoggingEnabled(true) is called.
        this.loggingInterceptor = new HttpLoggingInterceptor(this);
    }

    /**
     * Get the instance of the ConsoleLogger.
     * @return The instance that is used for logging all the responses come from the server.
     */
    public static final ConsoleLogger getInstance(){
        return ConsoleLogger.loggerInstance;
    }

    /**
     * Whether or not the logging is currently enabled. This by default is set to false.
     * @return whether or not the logging is currently enabled.
     */
    public boolean getLoggingEnabled() {
        return loggingEnabled;
    }

    /**
     * Set whether or not the logging is to be enabled.
     * @param loggingEnabled Whether or not the logging is to be enabled.
     */
    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;

        if (this.loggingInterceptor != null){
            // BODY writes request and response lines, headers and bodies. NONE writes nothing.
            this.loggingInterceptor.setLevel(loggingEnabled ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        }
    }

    /**
     * The current logging adapter that is being used to handle the printing of the logging details.
     * @return the current logging adapter that is being used to handle the printing of the logging details.
     */
    public LoggingAdapter getLoggingAdapter() {
        return loggingAdapter;
    }

    /**
     * Set the logging adapter that is being used to print the responses to the console.
     * @param loggingAdapter The logging adapter to be used.
     */
    public void setLoggingAdapter(LoggingAdapter loggingAdapter) {
        this.loggingAdapter = loggingAdapter;
    }

    /**
     * Get the Interceptor that should be registered with the client.
     * @return The Interceptor to be registered with the client.
     */
    public HttpLoggingInterceptor getLoggingInterceptor(){
        return this.loggingInterceptor;
    }

    /**
     * Set the logging interceptor for the console logger. This will be used in order to log responses that come back
     * from the server.
     * @param loggingInterceptor The HttpLoggingInterceptor that is to be registered with the client.
     */
    public void setLoggingInterceptor(HttpLoggingInterceptor loggingInterceptor){
        // The replacement keeps its own level and its own logger. Call setLoggingEnabled again so
        // its level matches the flag. Clients already built keep the interceptor they were given.
        this.loggingInterceptor = loggingInterceptor;
    }

    /**
     * Called when the request is being logged. This passes the message to the logging adapter, as long as logging
     * is enabled and a logging adapter has been defined.
     * @param message The message that is being logged to the console.
     */
    public void log(String message) {
        // Both the flag and an adapter are needed. Otherwise messages are dropped, even when the
        // interceptor level is BODY.
        if (this.loggingEnabled &&
            this.loggingAdapter != null){
            this.loggingAdapter.log(message);
        }
    }
}
