/*
 * Sets, clears, tests and mirrors single bits in bytes, shorts and ints; bit positions count from
 * the least significant bit, and every mask is built as an int.
 */
package com.obronex.eco2.util;

public class BitHelper {
    public static byte clearBit(byte b, int num) {
        return (byte)(b & ~(1 << num));
    }

    public static short clearBit(short b, int num) {
        return (short)(b & ~(1 << num));
    }

    public static int clearBit(int b, int num) { return b & ~(1 << num); }

    public static byte setBit(byte b, int num) { return (byte)(b | (1 << num)); }

    public static short setBit(short b, int num) {
        return (short)(b | (1 << num));
    }

    public static int setBit(int b, int num) {
        return b | (1 << num);
    }

    public static byte setBitEnabled(byte b, int num, boolean value) {
        return value ? setBit(b, num) : clearBit(b, num);
    }

    public static short setBitEnabled(short b, int num, boolean value) { return value ? setBit(b, num) : clearBit(b, num); }

    public static int setBitEnabled(int b, int num, boolean value) { return value ? setBit(b, num) : clearBit(b, num); }

    /**
     * Byte arguments widen with sign extension, which leaves bits 0 to 7 unchanged.
     */
    public static boolean isBitSet(int value, int bit){
        int mask = 1 << bit;
        return (value & mask) !=0;
    }

    /**
     * Moves input bit i to output bit 7-i; for example, 0x01 becomes 0x80, which as a byte is
     * -128.
     */
    public static byte reverseBits(byte input) {
        byte output = 0;
        for (int i = 0; i < 8; ++i) {
            output <<= 1;
            output |= (input >> i) & 1;
        }
        return output;
    }
}
