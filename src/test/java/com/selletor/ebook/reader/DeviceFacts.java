package com.selletor.ebook.reader;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The host's part: before the Application is created, presents the device facts that a device
 * has and Robolectric lacks, through Robolectric's own API (ReflectionHelpers):
 * <ul>
 * <li>a device serial ({@code Build.SERIAL});</li>
 * <li>a data folder of its own ({@code Environment.getDataDirectory()}), which holds the app's
 *     {@code /data/data/<package>}: the host's {@code /data} is shared by every run on the machine;</li>
 * <li>the app's lib folder as the install fills it (the font the app ships as a library);</li>
 * <li>the app's folder at the device's fixed path {@code /data/data/<package>}, which a device has
 *     from the app's install on (the ad code writes there by that path);</li>
 * <li>free storage: 512 MiB of 1 GiB free on every volume (Robolectric's StatFs reads 0);</li>
 * <li>the system setting of auto-rotation ({@code Settings.System.ACCELEROMETER_ROTATION}, on),
 *     which every device has and Robolectric lacks;</li>
 * <li>no SDK runtime: the platform's check for SDK-sandbox activities is off, as on a device
 *     without it, so that an ActivityGroup's LocalActivityManager can launch its activities
 *     (Robolectric's package manager cannot answer that check).</li>
 * </ul>
 * Robolectric's running-process list already holds this process under the package name.
 * The plugin itself is loaded outside the sandbox, so the sandbox's classes are reached
 * through the sandbox's class loader.
 */
public class DeviceFacts implements TestEnvironmentLifecyclePlugin {
    /** The serial number this host presents as the device's. */
    public static final String SERIAL = "RBHOST0001";
    /** The data folder ({@code /data}) of this run's device: the host's is shared by every run. */
    private static final File DATA;
    static {
        try {
            DATA = Files.createTempDirectory("device-data").toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The app's folder at the fixed path of a device's install. */
    private static final File INSTALLED = new File("/data/data/com.selletor.ebook.reader");

    @Override
    public void onSetupApplicationState() {
        if (!INSTALLED.isDirectory() && !INSTALLED.mkdirs()) {
            throw new IllegalStateException("cannot make " + INSTALLED + ": the host runs as root");
        }
        try {
            ClassLoader sandbox = Thread.currentThread().getContextClassLoader();
            Class<?> helpers = Class.forName("org.robolectric.util.ReflectionHelpers", true, sandbox);
            java.lang.reflect.Method setStaticField =
                    helpers.getMethod("setStaticField", Class.class, String.class, Object.class);
            setStaticField.invoke(null, Class.forName("android.os.Build", true, sandbox), "SERIAL", SERIAL);
            setStaticField.invoke(null, Class.forName("android.os.Environment", true, sandbox), "DIR_ANDROID_DATA", DATA);

            Class.forName("org.robolectric.shadows.ShadowStatFs", true, sandbox)
                    .getMethod("registerStats", String.class, int.class, int.class, int.class)
                    .invoke(null, "/", 1 << 18, 1 << 17, 1 << 17);
            Class.forName("android.provider.Settings$System", true, sandbox)
                    .getMethod("putString", Class.forName("android.content.ContentResolver", true, sandbox), String.class, String.class)
                    .invoke(null, null, "accelerometer_rotation", "1");

            String flags = "com.android.sdksandbox.flags.";
            Class<?> featureFlags = Class.forName(flags + "FeatureFlags", true, sandbox);
            Object fake = Class.forName(flags + "FakeFeatureFlagsImpl", true, sandbox)
                    .getConstructor(featureFlags)
                    .newInstance(Class.forName(flags + "FeatureFlagsImpl", true, sandbox).getConstructor().newInstance());
            fake.getClass().getMethod("setFlag", String.class, boolean.class)
                    .invoke(fake, flags + "sandbox_activity_sdk_based_context", false);
            setStaticField.invoke(null, Class.forName(flags + "Flags", true, sandbox), "FEATURE_FLAGS", fake);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot present the device facts", e);
        }
        installLibraries();
    }

    /**
     * The app's lib folder as an install fills it, at both paths of the app's folder: the serif
     * font that the app ships among its libraries ({@code libMOTORyumin.so}, made by the build
     * beside the native libraries).
     */
    private static void installLibraries() {
        File font = new File(System.getProperty("java.library.path"), "libMOTORyumin.so");
        for (File lib : new File[] {new File(DATA, "data/com.selletor.ebook.reader/lib"), new File(INSTALLED, "lib")}) {
            File installed = new File(lib, font.getName());
            try {
                if (font.isFile() && installed.length() != font.length()) {
                    Files.createDirectories(lib.toPath());
                    Files.copy(font.toPath(), installed.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
