package com.melvaren.app.hal;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.melvaren.app.device.NetPrinterConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Saving a network printer connects it only when PrinterManager holds none at its address and
 * port: the lookup matches both.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PrinterManagerTest {

    @After
    public void tearDown() {
        PrinterManager.getInstance().release();
    }

    @Test
    public void netPrinterIsFoundByAddressAndPort() {
        NetPrinterConnection first = new NetPrinterConnection(RuntimeEnvironment.getApplication(), "p1", "kitchen", "127.0.0.1", 9100);
        NetPrinterConnection second = new NetPrinterConnection(RuntimeEnvironment.getApplication(), "p2", "bar", "127.0.0.1", 9101);
        PrinterManager.getInstance().register(first);
        PrinterManager.getInstance().register(second);

        assertSame(second, PrinterManager.getInstance().getPrinter("127.0.0.1", 9101));
        assertSame(first, PrinterManager.getInstance().getPrinter("127.0.0.1", 9100));
        assertNull(PrinterManager.getInstance().getPrinter("127.0.0.1", 9102));
    }
}
