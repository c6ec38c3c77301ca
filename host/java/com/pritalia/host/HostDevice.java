package com.pritalia.host;

import android.provider.Settings;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The host's part of the device under Robolectric: a device has an ANDROID_ID before any app
 * starts (the app reads it in onCreate), Robolectric's settings have none, so one is set here.
 */
public class HostDevice implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5f3c9a1e7b2d4c60");
    }
}
