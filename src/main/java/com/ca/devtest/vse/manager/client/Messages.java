/*
 * Message texts for the client helpers, which NLS.initializeMessages fills into the public static
 * fields by matching field names to bundle keys when the class loads.
 */
package com.ca.devtest.vse.manager.client;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	private static final String BUNDLE_NAME = "com.ca.lisa.vse.manager.client.messages"; //$NON-NLS-1$

	public static String ClientHelper_errorLoadingSecureStorage;
	public static String ClientHelper_errorSavingSecureStorage;
	public static String ServiceHelper_serviceClassNull;
	public static String ServiceHelper_baseUrlEmpty;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
