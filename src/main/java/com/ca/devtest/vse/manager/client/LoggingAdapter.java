package com.ca.devtest.vse.manager.client;

/**
 * Interface to handle the formatting to the screen of the console logging of the communication with the VSE Manager Server.
 */
public interface LoggingAdapter {

    /**
     * When called this should handle the logging of the provided message amd log to the console using the platform specific API.
     * @param message The message that is to be logged to the console.
     */
    public void log(String message);
}
