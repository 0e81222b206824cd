package com.selletor.ebook.reader;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowBuild;

/**
 * The host's part: before the Application is created, presents the device facts that a device
 * has and Robolectric lacks, through Robolectric's own API. Robolectric's running-process list
 * already holds this process under the package name.
 */
public class DeviceFacts implements TestEnvironmentLifecyclePlugin {
    /** The serial number this host presents as the device's. */
    public static final String SERIAL = "RBHOST0001";

    @Override
    public void onSetupApplicationState() {
        ShadowBuild.setSerial(SERIAL);
    }
}
