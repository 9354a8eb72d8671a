package com.ca.devtest.vse.manager.client.internal;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle.
 */
public class ClientPlugin extends Plugin {

    // The shared instance
    private static ClientPlugin plugin;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Set only after super.start returns, so getDefault never exposes a plug-in whose start
        // failed.
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Cleared before super.stop, so getDefault returns null as soon as stopping begins.
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance.
     * @return the shared instance
     */
    public static ClientPlugin getDefault() {
        return plugin;
    }
}
