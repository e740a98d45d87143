package com.melvaren.lib.modcore;

import static org.junit.Assert.assertNotNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * Every store is opened through BaseServiceManager, whose static block falls back to
 * NativeLibraryExtractor when System.loadLibrary can't find libmodcore. The two tests run in two
 * sandboxes (the second config differs), so the library is loaded by two class loaders in one JVM:
 * the store must open in both.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NativeCoreLoadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private void openStore() {
        String path = new File(folder.getRoot(), "jinchuhuobook.bdb").getAbsolutePath();
        ServiceManager manager = ServiceManager.openServiceManager(path, 0);
        assertNotNull(manager);
        manager.closeDatabaseConnection();
    }

    @Test
    public void storeOpensInFirstClassLoader() {
        openStore();
    }

    @Test
    @Config(instrumentedPackages = "com.melvaren.lib.modcore.utils")
    public void storeOpensInSecondClassLoader() {
        openStore();
    }
}
