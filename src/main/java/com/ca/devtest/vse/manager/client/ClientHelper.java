package com.ca.devtest.vse.manager.client;

import com.ca.devtest.vse.manager.client.internal.ClientPlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

/**
 * Helper to aid in the handling of the client.
 *
 */
public class ClientHelper {

    /**
     * Gets the string value of the secure preferences.
     * @param preferenceNode The preference node value to get.
     * @param preferenceName The name of the preference.
     * @return The value of the preference.
     */
    public static String getSecureString(String preferenceNode, String preferenceName)
    {
        // Stays null only when the store throws. A missing key gives "" instead.
        String value = null;
        ISecurePreferences prefs = SecurePreferencesFactory.getDefault();
        ISecurePreferences node  = prefs.node(preferenceNode);
        try {
            value = node.get(preferenceName, "");
        } catch (StorageException e) {
            // Load failures are logged, not thrown, so callers must expect a null result.
            String msg = Messages.ClientHelper_errorLoadingSecureStorage;
            IStatus status = new Status(IStatus.ERROR, "com.ca.devtest.vse.manager.client", msg, e);
            ClientPlugin.getDefault().getLog().log(status);
        }

        return value;
    }

    /**
     * Sets the string data into the secure preferences.
     * @param preferenceNode The preference node to set.
     * @param preferenceName The name of the value to set.
     * @param text The text that is being set.
     * @param encrypt Whether or not to encrypt the values.
     */
    public static void putSecureString(String preferenceNode, String preferenceName, String text, boolean encrypt)
    {
        ISecurePreferences prefs = SecurePreferencesFactory.getDefault();
        ISecurePreferences node  = prefs.node(preferenceNode);
        try {
            // With encrypt false the value is stored without encryption.
            node.put(preferenceName, text, encrypt);
        } catch (StorageException e) {
            // A failed save is only logged, and the caller gets no signal that the value was not
            // stored.
            String msg = Messages.ClientHelper_errorSavingSecureStorage;
            IStatus status = new Status(IStatus.ERROR, "com.ca.devtest.vse.manager.client", msg, e);
            ClientPlugin.getDefault().getLog().log(status);
        }
    }

}
