package com.obnefen.cypressotaupdate.ota;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * A parsed .cyacd file and the Cypress bootloader packets.
 * Header line: silicon ID (4 bytes), silicon revision (1), checksum type (1; 0 = sum, 1 = CRC-16), as hex.
 * Row lines: ':' array ID (1), row number (2), data length (2), data, checksum (1), as hex, big-endian.
 * Packet: 0x01, command, data length (2, LE), data, checksum (2, LE), 0x17.
 */
class Cyacd {

    static final int SOP = 0x01;
    static final int EOP = 0x17;

    static class Row {
        final int arrayId;
        final int rowNum;
        final byte[] data;
        final int checksum;

        Row(int arrayId, int rowNum, byte[] data, int checksum) {
            this.arrayId = arrayId;
            this.rowNum = rowNum;
            this.data = data;
            this.checksum = checksum;
        }

        /** The checksum Verify Row answers: the line's checksum plus the row's header bytes. */
        int dataChecksum() {
            return (checksum + arrayId + rowNum + (rowNum >> 8) + data.length + (data.length >> 8)) & 0xFF;
        }
    }

    final int siliconId;
    final int siliconRev;
    final int checksumType;
    final List<Row> rows = new ArrayList<>();

    private Cyacd(int siliconId, int siliconRev, int checksumType) {
        this.siliconId = siliconId;
        this.siliconRev = siliconRev;
        this.checksumType = checksumType;
    }

    /**
     * Throws IOException for a file that is not a .cyacd file with at least one row.
     */
    static Cyacd parse(Reader reader) throws IOException {
        BufferedReader lines = new BufferedReader(reader);
        String line = lines.readLine();
        byte[] header = line == null ? null : hex(line.trim());
        if (header == null || header.length < 5) {
            throw new IOException("Bad .cyacd header");
        }
        Cyacd file = new Cyacd(((header[0] & 0xFF) << 24) | ((header[1] & 0xFF) << 16) | ((header[2] & 0xFF) << 8) | (header[3] & 0xFF),
                header[4] & 0xFF, header.length > 5 ? header[5] & 0xFF : 0);
        while ((line = lines.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            byte[] row = line.charAt(0) == ':' ? hex(line.substring(1)) : null;
            if (row == null || row.length < 6 || row.length != 6 + (((row[3] & 0xFF) << 8) | (row[4] & 0xFF))) {
                throw new IOException("Bad .cyacd row: " + line);
            }
            byte[] data = new byte[row.length - 6];
            System.arraycopy(row, 5, data, 0, data.length);
            file.rows.add(new Row(row[0] & 0xFF, ((row[1] & 0xFF) << 8) | (row[2] & 0xFF), data, row[row.length - 1] & 0xFF));
        }
        if (file.rows.isEmpty()) {
            throw new IOException("No rows in .cyacd file");
        }
        return file;
    }

    /** Null for an odd length or a character that is not hex. */
    private static byte[] hex(String s) {
        if (s.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(s.charAt(2 * i), 16);
            int low = Character.digit(s.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    static byte[] packet(int command, byte[] data, int checksumType) {
        byte[] packet = new byte[data.length + 7];
        packet[0] = SOP;
        packet[1] = (byte) command;
        packet[2] = (byte) data.length;
        packet[3] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, packet, 4, data.length);
        int checksum = checksum(packet, data.length + 4, checksumType);
        packet[data.length + 4] = (byte) checksum;
        packet[data.length + 5] = (byte) (checksum >> 8);
        packet[data.length + 6] = EOP;
        return packet;
    }

    /**
     * The data of a response with status 0x00 (success), or null for a bad status or a malformed
     * packet (framing, length or checksum).
     */
    static byte[] responseData(byte[] response, int checksumType) {
        if (response == null || response.length < 7 || response[0] != SOP || response[response.length - 1] != EOP) {
            return null;
        }
        int length = (response[2] & 0xFF) | ((response[3] & 0xFF) << 8);
        if (length + 7 != response.length || response[1] != 0
                || checksum(response, length + 4, checksumType) != ((response[length + 4] & 0xFF) | ((response[length + 5] & 0xFF) << 8))) {
            return null;
        }
        byte[] data = new byte[length];
        System.arraycopy(response, 4, data, 0, length);
        return data;
    }

    /**
     * Type 0: the 2's complement of the byte sum. Type 1: CRC-16-CCITT as the Cypress bootloader
     * computes it (reflected 0x8408, start 0xFFFF, inverted, then the two bytes swapped).
     */
    static int checksum(byte[] buffer, int length, int checksumType) {
        if (checksumType == 0) {
            int sum = 0;
            for (int i = 0; i < length; i++) {
                sum += buffer[i] & 0xFF;
            }
            return (-sum) & 0xFFFF;
        }
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            int b = buffer[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++, b >>= 1) {
                crc = ((crc ^ b) & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
            }
        }
        crc = ~crc & 0xFFFF;
        return ((crc << 8) | (crc >> 8)) & 0xFFFF;
    }
}
