/*
 * Checks how Cyacd parses a firmware file and how it builds bootloader packets. parse reads a
 * header of silicon id, revision and checksum type, then rows of array id, row number, length,
 * data and checksum, and throws IOException on malformed input. responseData returns a reply's
 * data, or null when the reply does not check.
 */
package com.obnefen.cypressotaupdate.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

public class CyacdTest {

    @Test
    public void parsesHeaderAndRowsAndRejectsBadRows() throws IOException {
        // The header splits as 04A61193, 01 and 00, and the first row as array 00, row 0010,
        // length 0004, four data bytes and checksum B4.
        Cyacd file = Cyacd.parse(new StringReader("04A611930100\r\n:0000100004DEADBEEFB4\r\n:01001F0001AA35\r\n"));
        assertEquals(0x04A61193, file.siliconId);
        assertEquals(1, file.siliconRev);
        assertEquals(0, file.checksumType);
        assertEquals(2, file.rows.size());
        Cyacd.Row row = file.rows.get(0);
        assertEquals(0x0010, row.rowNum);
        // The four data bytes sum to 0x338, and 0x100 minus the low byte 0x38 gives the 0xC8
        // checked next.
        assertArrayEquals(new byte[]{(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF}, row.data);
        // Verify Row answers the 2's complement of the data's sum.
        assertEquals(0xC8, row.dataChecksum());
        assertEquals(1, file.rows.get(1).arrayId);
        assertEquals(0x1F, file.rows.get(1).rowNum);

        // The three inputs are a length field of 5 over four data bytes, a header with no rows,
        // and a header that is not hex.
        for (String bad : new String[]{"04A611930100\n:0000100005DEADBEEFB4\n", "04A611930100\n", "XYZ\n:00001000010011\n"}) {
            try {
                Cyacd.parse(new StringReader(bad));
                fail(bad);
            } catch (IOException expected) {
            }
        }
    }

    /**
     * In the first packet the bytes 01 38 00 00 sum to 0x39, and 0x10000 minus 0x39 gives FFC7,
     * which is sent low byte first.
     */
    @Test
    public void buildsAndChecksPackets() {
        // Enter Bootloader with the summing checksum, as in the Cypress protocol description.
        assertArrayEquals(new byte[]{0x01, 0x38, 0x00, 0x00, (byte) 0xC7, (byte) 0xFF, 0x17}, Cyacd.packet(0x38, new byte[0], 0));
        // CRC-16 check value of "123456789" is 0x906E; the bootloader swaps its bytes.
        assertEquals(0x6E90, Cyacd.checksum("123456789".getBytes(), 9, 1));

        byte[] data = {0x05, 0x00, (byte) 0xFF, 0x01};
        byte[] response = Cyacd.packet(0x00, data, 1);
        assertArrayEquals(data, Cyacd.responseData(response, 1));
        // Index 5 is the second data byte, so the checksum no longer matches.
        response[5]++;
        assertNull(Cyacd.responseData(response, 1));
        // A reply with 0x03 in place of 0x00 gives null even though its checksum matches.
        assertNull(Cyacd.responseData(Cyacd.packet(0x03, data, 0), 0));
    }
}
