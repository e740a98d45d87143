package com.melvaren.app.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

/**
 * A receipt's QR code is sent as the store-data command GS ( k pL pH 31 50 30 followed by the
 * text; pL/pH carry the text length plus 3 in base 256.
 */
public class PrinterCommandsTest {

    @Test
    public void qrCommandCarriesTextLengthPlusThree() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            text.append('a');
        }
        byte[] command = PrinterCommands.buildQrCommand(text.toString()).getBytes();

        assertArrayEquals(new byte[]{0x1D, 0x28, 0x6B, (byte) (303 % 256), 1, 0x31, 0x50, 0x30},
                Arrays.copyOfRange(command, 0, 8));
        assertEquals(8 + 300, command.length);
    }
}
