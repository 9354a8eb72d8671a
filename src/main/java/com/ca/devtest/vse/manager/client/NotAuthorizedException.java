package com.ca.devtest.vse.manager.client;

import retrofit2.Response;

/**
 * Unchecked, so service methods need not declare it.
 */
public class NotAuthorizedException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	/**
	 * Null when built with the message and throwable constructor. Check it before reading the
	 * status or body.
	 */
	private Response<?> response;

	/**
	 * @param message
	 * @param throwable
	 */
	public NotAuthorizedException(String message, Throwable throwable) {
		this (message, throwable, null);
	}

	/**
	 * @param message
	 * @param response
	 */
	public NotAuthorizedException(String message, Response<?> response) {
		this (message, null, response);
	}

	/**
	 * @param message
	 * @param throwable
	 * @param response
	 */
	public NotAuthorizedException(String message, Throwable throwable, Response<?> response) {
		super(message, throwable);
		this.response = response;
	}

	/**
	 * @return the response
	 */
	public Response<?> getResponse() {
		return response;
	}

	/**
	 * @param response the response to set
	 */
	public void setResponse(Response<?> response) {
		this.response = response;
	}
}
