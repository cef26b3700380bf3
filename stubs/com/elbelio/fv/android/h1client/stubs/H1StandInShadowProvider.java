/*
 * Part of the H-1 device's stand-in: Robolectric runs @Resetter methods only through a ShadowProvider,
 * so this one clears ShadowH1UsbDeviceConnection's static state between tests.
 * Registered in stubs/META-INF/services/org.robolectric.internal.ShadowProvider.
 */
package com.elbelio.fv.android.h1client.stubs;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class H1StandInShadowProvider implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        ShadowH1UsbDeviceConnection.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
