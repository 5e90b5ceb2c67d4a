package it.custom.powertool.api.android.printerio;

import java.security.SecureRandom;

/**
 * Byte helpers of the printer challenge/response check.
 */
class ByteTransform {

    private static final SecureRandom random = new SecureRandom();

    /** One byte over the data: the sum of its bytes, modulo 256. */
    static byte checksum(byte[] data) {
        int sum = 0;
        // Bytes are summed unsigned: {0xFF, 0x02} sums to 257, giving 0x01.
        for (byte b : data) sum += toUnsigned(b);
        return toByte(sum);
    }

    static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    static byte toByte(int value) {
        return (byte) value;
    }

    static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    /** The answer a genuine printer gives: each challenge byte XOR the key, plus its position. */
    static byte[] transform(byte[] data, byte key) {
        byte[] out = new byte[data.length];
        // E.g. byte 0x10 at index 2 with key 0x01 gives 0x11 + 2 = 0x13; results wrap past 255.
        for (int i = 0; i < data.length; i++) out[i] = toByte((toUnsigned(data[i]) ^ toUnsigned(key)) + i);
        return out;
    }
}
