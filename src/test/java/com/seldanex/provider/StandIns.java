package com.seldanex.provider;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import app.license.BaseUrlConfig;
import app.license.BaseUrlMode;
import stubs.backend.Backend;
import stubs.keystore.AndroidKeyStoreProvider;

/**
 * The stand-ins a test of the running app needs: the key store installed, and the backend started on a free loopback
 * port in a fresh folder, with the app's own base-URL setting pointed at it; the backend stops after the test.
 */
public final class StandIns extends ExternalResource {
    private final TemporaryFolder folder = new TemporaryFolder();
    public Backend backend;

    @Override
    protected void before() throws Throwable {
        AndroidKeyStoreProvider.install();
        folder.create();
        backend = new Backend(0, folder.newFolder("backend"));
        BaseUrlConfig.setBaseUrl(backend.baseUrl(), BaseUrlMode.MANUAL);
    }

    @Override
    protected void after() {
        backend.stop();
        folder.delete();
    }
}
