/*
 * Starts one Equinox framework for the whole class from every jar in the bundles directory plus
 * the packaged plug-in, each marked to start, and then reaches the plug-in only by reflection on
 * classes its bundle loads, so the tests use the same class instances that the framework runs.
 * startEquinox has to run first because it fills the shared framework context and plug-in bundle
 * that every test reads, and stopEquinox shuts the framework down after the last test. The tests
 * follow the activator's shared instance through stop and start, round-trip secure strings, and
 * check that an encrypted put with no password logs an error and reads back empty.
 */
package com.ca.devtest.vse.manager.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.equinox.log.ExtendedLogEntry;
import org.eclipse.osgi.framework.log.FrameworkLogEntry;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogLevel;
import org.osgi.service.log.LogReaderService;

/**
 * Runs the packaged plug-in in Equinox beside the Eclipse bundles it requires, and calls it through its bundle.
 */
public class ClientHelperIT {
    private static final String PLUGIN_ID = "com.ca.devtest.vse.manager.client";

    private static BundleContext framework;
    private static Bundle plugin;

    @BeforeClass
    public static void startEquinox() throws Exception {
        String area = new File("target/equinox").getAbsolutePath();
        StringBuilder bundles = new StringBuilder();
        for (File jar : new File(System.getProperty("bundles.dir")).listFiles()) {
            // The framework jar is left out of the list because EclipseStarter runs it as the
            // system bundle rather than installing it as a bundle.
            if (!jar.getName().startsWith("org.eclipse.osgi-")) {
                // The reference:file: form installs each jar where it lies, and @start starts it;
                // entries are separated by commas, which is why the final entry at the next append
                // has none.
                bundles.append("reference:file:").append(jar.getAbsolutePath()).append("@start,");
            }
        }
        bundles.append("reference:file:").append(new File(System.getProperty("plugin.jar")).getAbsolutePath()).append("@start");
        Map<String, String> properties = new HashMap<>();
        properties.put("osgi.bundles", bundles.toString());
        properties.put("osgi.configuration.area", area + "/configuration");
        properties.put("osgi.instance.area", area + "/workspace");
        properties.put("osgi.user.area", area + "/user");
        // Throws away cached framework state in the configuration area, so each run installs the
        // bundles afresh.
        properties.put("osgi.clean", "true");
        EclipseStarter.setInitialProperties(properties);
        // Points secure storage at a file under target/equinox, so the tests do not use the
        // default keyring; startup returns the system bundle's context.
        framework = EclipseStarter.startup(new String[] { "-eclipse.keyring", area + "/secure_storage" }, null);
        for (Bundle bundle : framework.getBundles()) {
            // If no bundle has this symbolic name, plugin stays null and the first call through it
            // fails with a NullPointerException.
            if (PLUGIN_ID.equals(bundle.getSymbolicName())) {
                plugin = bundle;
            }
        }
    }

    @AfterClass
    public static void stopEquinox() throws Exception {
        EclipseStarter.shutdown();
    }

    /** Calls a static method of the plug-in's class as the bundle loads it. */
    private static Object call(String className, String methodName, Object... args) throws Exception {
        // Loads the class through the bundle's class loader and invokes the first public method
        // with a matching name, whatever its parameters, so overloads are not told apart; invoke
        // with a null target works only for static methods.
        for (Method method : plugin.loadClass(PLUGIN_ID + "." + className).getMethods()) {
            if (method.getName().equals(methodName)) {
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(methodName);
    }

    private static Bundle runningPlugin() throws Exception {
        Object instance = call("internal.ClientPlugin", "getDefault");
        // getBundle is called reflectively because the activator's class comes from the bundle's
        // loader, not the test's; a null instance means the bundle is stopped, since
        // ClientPlugin.stop clears it.
        return instance == null ? null : (Bundle) instance.getClass().getMethod("getBundle").invoke(instance);
    }

    @Test
    public void hostStartsAndStopsThePlugin() throws Exception {
        assertEquals(Bundle.ACTIVE, plugin.getState());
        assertSame(plugin, runningPlugin());
        // Stopping clears the activator's shared instance, and starting sets it again to an
        // activator whose bundle is this same one.
        plugin.stop();
        assertNull(runningPlugin());
        plugin.start();
        assertSame(plugin, runningPlugin());
    }

    @Test
    public void secureStringsRoundTrip() throws Exception {
        // Both keys live under one node path, so reading each back also shows that one value does
        // not overwrite the other.
        call("ClientHelper", "putSecureString", "vse/server", "user", "admin", false);
        call("ClientHelper", "putSecureString", "vse/server", "url", "http://localhost:1505", false);
        assertEquals("admin", call("ClientHelper", "getSecureString", "vse/server", "user"));
        assertEquals("http://localhost:1505", call("ClientHelper", "getSecureString", "vse/server", "url"));
    }

    @Test
    public void encryptingWithoutAPasswordIsLoggedAndStoresNothing() throws Exception {
        BlockingQueue<LogEntry> entries = new LinkedBlockingQueue<>();
        // The listener is added before the put so that the error entry cannot be missed, and a
        // blocking queue is used because log entries are delivered asynchronously.
        framework.getService(framework.getServiceReference(LogReaderService.class)).addLogListener(entries::add);

        call("ClientHelper", "putSecureString", "vse/secret", "password", "s3cret", true);

        LogEntry entry;
        do {
            // Lower-level entries from other bundles are skipped until an ERROR arrives; if none
            // comes within 10 seconds, poll returns null and the test fails with a
            // NullPointerException.
            entry = entries.poll(10, TimeUnit.SECONDS);
        } while (entry.getLogLevel() != LogLevel.ERROR);
        assertEquals("Error saving the value to the secure storage.", entry.getMessage());
        // In Equinox, the context of an extended log entry is the FrameworkLogEntry, whose entry
        // holds the name of the bundle that logged, so this checks that the error came from the
        // plug-in.
        assertEquals(PLUGIN_ID, ((FrameworkLogEntry) ((ExtendedLogEntry) entry).getContext()).getEntry());
        // A key that was never stored reads back as an empty string, not null.
        assertEquals("", call("ClientHelper", "getSecureString", "vse/secret", "password"));
    }
}
